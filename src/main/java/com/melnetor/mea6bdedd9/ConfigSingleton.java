/*
 * Keeps the station settings read from resources, a single lazily built MediaPlayer, the sleep
 * timer and four listener slots, all shared through one instance. setParentContext has to run
 * before startMedia or getApiUrl, since the URLs stay null until then. startMedia prepares the
 * stream; the player's prepared, error and completion callbacks update isPlaying and pass the
 * event on through the matching listener. stopMedia, forceStop and connectionError undo playback
 * at different depths: reset, release, or release plus an error report. resetInstance only drops
 * the reference, so a later getInstance starts with no settings, listeners, player or timer.
 */
package com.melnetor.mea6bdedd9;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the station's settings (res/values/settings.xml), the one MediaPlayer and the sleep timer.
 * Playback events reach PlayerService through the four listeners.
 */
public class ConfigSingleton {
    /**
     * Cleared by resetInstance without releasing its player or cancelling its timer; forceStop and
     * cancelCountDownTimer are the calls that do that.
     */
    private static ConfigSingleton instance;

    /**
     * True from onPrepared until stopMedia or connectionError. startMedia leaves it alone, so it
     * stays false while a first start is buffering and stays true while a reconnect prepares
     * again.
     */
    public boolean isPlaying;
    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * A deadline on the elapsedRealtime clock, which counts deep sleep and ignores wall-clock
     * changes; getCountDownRemains derives the remaining time from it.
     */
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    private ConfigSingleton() {
    }

    /**
     * Synchronized so that two threads asking at once cannot each build an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Reads every resource value up front, so later calls need no Context; the application context
     * passed in is not kept.
     */
    public void setParentContext(Context context) {
        Resources res = context.getResources();
        streamUrl = res.getString(R.string.stream_url);
        apiUrl = res.getString(R.string.api_url);
        logoImage = res.getString(R.string.logo_image);
        artwork = res.getString(R.string.artwork);
        live = res.getBoolean(R.bool.live);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Prepares the stream asynchronously; playback starts, and the play listener is called, once
     * it is prepared.
     */
    public synchronized void startMedia() {
        // The player and its three callbacks are built once and then reused by every later start,
        // until forceStop or connectionError release it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    isPlaying = true;
                    if (onPlayMediaListener != null)
                        onPlayMediaListener.onPlay();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // A live stream has no end, so a completion while playing means the audio was cut.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // isPlaying is false after stopMedia or an error, so a completion that follows
                    // those is not taken as a cut.
                    if (isPlaying && onAudioCutListener != null)
                        onAudioCutListener.onCompletion();
                }
            });
        }
        try {
            // reset puts a playing, prepared or still-preparing player back to idle, the only
            // state in which setDataSource is accepted.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(streamUrl);
            // Returns at once; onPrepared or onError arrives later on the player's callback
            // looper.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported after the caller's own work, as the player reports its errors.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    /**
     * Goes through the same reset and prepare path; isPlaying keeps its value meanwhile.
     */
    public void reconnectMedia() {
        startMedia();
    }

    /**
     * Stops playback and any preparation still under way; safe when nothing plays.
     */
    public synchronized void stopMedia() {
        // reset rather than release keeps the player and its callbacks for the next startMedia.
        if (mediaPlayer != null)
            mediaPlayer.reset();
        isPlaying = false;
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    /**
     * Neither changes isPlaying nor calls a listener; the next startMedia builds a new player.
     */
    public synchronized void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Releases the player rather than resetting it, so the next start begins with a freshly built
     * one.
     */
    private synchronized void connectionError() {
        forceStop();
        isPlaying = false;
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    /**
     * Asks the player itself, so it is false while preparing and once the player is gone, unlike
     * isPlaying.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Starts the sleep timer; when it runs out, playback stops through PlayerService so that the
     * notification and the screen follow.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelled first so that only one timer can ever be running.
        cancelCountDownTimer();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // onTick does nothing; remaining time comes from countDownEnd instead. Example: 60000 ms
        // set at elapsed 5000 gives an end of 65000, so at 35000 the remainder is 30000.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                // Goes through a service intent rather than stopMedia, so the stop takes the same
                // path as the notification's Pause.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // The max pins the result to 0 once the deadline has passed; before any timer is set,
        // countDownEnd is 0, which also gives 0.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        // The null check makes repeat cancels and cancels with no timer harmless.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
