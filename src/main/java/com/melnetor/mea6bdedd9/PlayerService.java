/*
 * Plays a stream as a foreground service and keeps a media-style notification, a
 * MediaSessionCompat and local broadcasts in step with what ConfigSingleton reports. onCreate
 * registers the network and phone receivers and builds one session and one notification builder.
 * onStartCommand dispatches on the intent action: INTENT_START goes to the foreground, starts the
 * poller thread and attaches the ConfigSingleton listeners. Those listeners rewrite the builder's
 * three buttons for each playback state and re-post it, while the poller refreshes title, artist
 * and artwork from the "NowPlaying" data every 5 seconds. Both threads edit the same builder, so
 * its editing methods are synchronized.
 */
package com.melnetor.mea6bdedd9;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Actions handled in onStartCommand. INTENT_ALARM and INTENT_HISTORY are instead put on
     * intents to MainActivity, behind the notification's Alarm and Song History buttons.
     */
    public static final String INTENT_START = "com.melnetor.mea6bdedd9.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.mea6bdedd9.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.mea6bdedd9.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.mea6bdedd9.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.mea6bdedd9.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.mea6bdedd9.player.intent.history";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them: buffering on
     * play and on audio cuts, play and stop from the ConfigSingleton listeners, and update after
     * each parsed poll.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mea6bdedd9.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mea6bdedd9.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mea6bdedd9.player.broadcast.audio.stop";
    public static final String BROADCAST_UPDATE = "com.melnetor.mea6bdedd9.player.broadcast.update";

    /**
     * Action of the intent that a tap on the notification body sends to MainActivity.
     */
    public static final String ACTION_MAIN = "com.melnetor.mea6bdedd9.player.action.main";
    /**
     * Every startForeground and notify call uses this id, so each state change replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Artwork bitmaps keyed by URL string; getBitmapFromURL checks it first, so a 5 second poll
     * showing the same track does not download the image again.
     */
    private MemoryCache cache = new MemoryCache();
    private MediaSessionCompat mSession;
    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;
    /**
     * Shared by every notification state. The state methods replace its actions and content info
     * while getUpdatedNotification sets title, text and large icon, so each kind of change keeps
     * what the other set last.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private ConfigSingleton configSingleton;
    /**
     * Poller from startUpdaterThread; it stays null until INTENT_START, which is what the null
     * checks before interrupt() guard against.
     */
    private Thread thread = null;

    /**
     * Called when the task is swiped away: stops playback, removes the notification, flags the
     * poller to end, drops the receivers, clears the shared ConfigSingleton and finally kills the
     * process. The catch keeps a failed unregister from skipping the teardown after it.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia(); //forcefully stop MediaPlayer
        notificationManager.cancel(NOTIFICATION_ID); //clean up notification
        if (thread != null)
            thread.interrupt();  //clean up Thread

        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ending the process also ends the looper threads (updater and any ReconnectThread).
        Process.killProcess(Process.myPid());
    }

    /**
     * Runs when the service stops (quit): ends the poller and releases the receivers and the
     * session. Unregistering after onTaskRemoved throws, hence the catch.
     */
    @Override
    public void onDestroy() {
        if (thread != null)
            thread.interrupt();
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mSession.release();
        super.onDestroy();
    }

    /**
     * Sets up what the start commands rely on: the receivers, the PendingIntents behind the
     * notification, the channel, the media session and the base builder. The builder gets no
     * actions here; the first getPlayNotification call on INTENT_START adds them.
     */
    @Override
    public void onCreate() {
        //INT NETWORK RECEIVER AND REGISTER ACCORDINGLY
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        //SET UP SINGLETON AND PREDEFINED VALUES
        configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All PendingIntents here use request code 0; they do not overwrite each other because
        // their actions differ, and the action is part of how PendingIntents are matched.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alIntent = new Intent(this, MainActivity.class);
        alIntent.setAction(INTENT_ALARM);
        alIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hiIntent = new Intent(this, MainActivity.class);
        hiIntent.setAction(INTENT_HISTORY);
        hiIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, hiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        String CHANNEL_ID = "media_playback_channel";
        // Notification channels exist from API 26 on and must be created before a notification on
        // them is posted; older versions ignore the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        mSession = new MediaSessionCompat(this, "MusicService");
        // These flags let the session receive media button and transport control events; its token
        // is then attached to the notification's MediaStyle.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Base notification: ongoing, not auto-cancelled, media style with a cancel button that
        // sends INTENT_QUIT. The compact view shows actions 0, 1 and 2, which every state method
        // adds in the order Alarm, Play or Pause, Song History.
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Stopped state. The action list is cleared first because addAction appends: without it each
     * state change would add three more buttons and indices 0 to 2 of the compact view would keep
     * pointing at the oldest ones. Synchronized because the poller thread edits the same builder.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(PlayerService.this, 0,
                playIntent, 0);
        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Buffering state: the same buttons as the stopped state, so the middle button still sends
     * INTENT_PLAY, with a bold "Buffering..." as content info.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(PlayerService.this, 0,
                playIntent, 0);
        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle button sends INTENT_PAUSE instead of INTENT_PLAY.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(PlayerService.this, 0,
                pauseIntent, 0);
        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Touches only title, text and large icon, so the current state's buttons and content info
     * stay. Not synchronized itself; its only caller holds the lock.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String artist, Bitmap albumArt) {
        return builder
                .setContentTitle(songTitle)
                .setContentText(artist)
                .setLargeIcon(albumArt);
    }

    /**
     * Called from the poller thread; synchronized so building cannot interleave with a listener
     * rewriting the builder's actions.
     */
    private synchronized void updateNowPlaying(String songTitle, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(songTitle, artist, bitmap).build());

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each action is compared on its own. A null intent, as on a sticky restart, or an intent
     * without action does nothing. START_STICKY asks the system to recreate the service if its
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Set on every command with an action, before any of them reaches ConfigSingleton.
            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // startForeground needs a notification, so the stopped state is built first. The
                // listeners are bound only here, so the notification follows playback only after
                // INTENT_START.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // The session shows buffering at position 0 before startMedia is called; the
                // listeners set in bindAudioEvents later move it to playing or stopped.
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0.0f).build()));
                configSingleton.startMedia();
                // Back to the foreground, which a pause or an error left.
                startForeground(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE)) {
                // No notification work here: the stop listener from bindAudioEvents switches the
                // buttons and leaves the foreground.
                configSingleton.stopMedia();
            }

            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // stopForeground(true) also removes the notification; stopSelf then leads to
                // onDestroy.
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;

    }

    /**
     * Connects ConfigSingleton's callbacks to this service: each state change re-posts the
     * notification with the matching buttons and, for stop and play, also broadcasts locally and
     * updates the session. One PlaybackState.Builder is reused; each setState overwrites the
     * previous state, always with position 0 and speed 0.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) keeps the notification on screen, now with Play, but the
                // service is no longer in the foreground.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0.0f).build()));

            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0.0f).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // Same notification change as a stop, but with no broadcast and no session update.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // The UI is told it is buffering while a new ReconnectThread retries on its own
                // Looper; each cut starts another such thread.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Starts a thread with its own Looper so the poll, which does network I/O, runs off the main
     * thread. The task first runs 5 seconds after start and then every 5 seconds while the thread
     * is not interrupted; an interrupt from another thread is only seen at the next run.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once interrupted (quit or swipe), the poller ends with its Looper.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // Polls only while ConfigSingleton says it is playing; otherwise the
                        // notification is reset to empty title and artist with the logo.
                        if (configSingleton.isPlaying) {

                            // A null result skips this tick; the task is still rescheduled below.
                            JSONObject mResult = APIManager.getDataFromServer("NowPlaying");
                            if (mResult != null) {
                                try {
                                    String songTitle;
                                    String artist;
                                    JSONObject songObject = mResult.getJSONObject("current_track");
                                    // Titles are split as "Artist - Song". For example, "A - B"
                                    // gives artist "A" and song "B". With more separators, only
                                    // the first two parts are used: "A - B - C" gives song "B".
                                    // "A - " gives artist "A" and an empty song.
                                    if (!songObject.getString("title").contains(" - ")) {
                                        songTitle = songObject.getString("title");
                                        artist = "";
                                    } else {
                                        String[] parts = songObject.getString("title").split(" - ", -1);
                                        songTitle = parts[1];
                                        artist = parts[0];
                                    }
                                    // Track artwork is used only when live and artwork is set and
                                    // not "none"; otherwise the logo. A failed download passes
                                    // null as the icon.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(songTitle, artist, getBitmapFromURL(songObject.getString("artwork_url_large")));

                                    } else {
                                        updateNowPlaying(songTitle, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    // Sent only after a parse and notification update succeed; a
                                    // null result or a JSONException sends nothing.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // An interrupt from onTaskRemoved or onDestroy stops the rescheduling and
                        // ends the Looper.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);

                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap for src, or downloads and decodes it with a blocking HTTP request
     * on the calling thread and caches the result. Any IOException, including a malformed URL,
     * returns null and caches nothing.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap bitmap = cache.get(src);
            if (bitmap != null) {
                return bitmap;
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                // In finally so the stream and connection are closed even when decoding throws.
                input.close();
                connection.disconnect();
            }
            cache.put(src, bitmap);
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
