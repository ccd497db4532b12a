/*
 * End-to-end checks through the launched app. Before each test, AppTest's setUp resets
 * ConfigSingleton, starts the station server with a three-track playlist and launches the device.
 * Each test drives the screen button, notification actions or system broadcasts, then advances app
 * time and inspects the button label, notification, fragment and player state. Background results
 * such as polled track titles and thumbnails are waited on with device.await, which gives up after
 * five seconds.
 */
package com.melnetor.mea6bdedd9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/** One test for each thing the app does, through the app as a user starts it. */
public class JobsTest extends AppTest {
    @Test
    public void startShowsStoppedNotificationAndHistory() {
        // Right after launch, with nothing playing, the notification offers these three actions in
        // this order.
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), device.actions());
        assertEquals("Stopped", device.info());
        // The service runs in the foreground under the notification id that Device reads.
        assertEquals(Device.NOTIFICATION_ID, shadowOf(device.service.get()).getLastForegroundNotificationId());
        assertTrue(device.fragment() instanceof SongHistoryContentFragment);
    }

    @Test
    public void playBuffersThenPlays() {
        device.pressButton();
        // Read before any time passes: Device makes the stream prepare after one second, so only
        // buffering can show yet.
        assertEquals("Buffering...", device.button());
        assertEquals("Buffering...", device.info());
        // Two seconds cover the one-second preparation, after which onPrepared has set the playing
        // state.
        device.advance(2);
        assertEquals("Pause", device.button());
        assertEquals("Now Playing", device.info());
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), device.actions());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void pauseInNotificationStops() throws Exception {
        play();
        device.press("Pause");
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), device.actions());
        assertEquals("Stopped", device.info());
        assertEquals("Play", device.button());
        device.press("Play");
        device.advance(2);
        // A second play after a pause has to bring the service back to the foreground.
        assertFalse(shadowOf(device.service.get()).isForegroundStopped());
    }

    @Test
    public void quitStopsTheService() {
        play();
        // Sent straight to the application, since neither the screen nor the notification offers
        // this action.
        device.app.startService(new Intent(device.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        device.deliver();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(device.service.get()).isForegroundStopped());
        assertTrue(shadowOf(device.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(device.app).getRegisteredReceivers().isEmpty());
        // The six seconds let any pending background work run, and the notification must not come
        // back.
        device.advance(6);
        assertNull(device.notification());
    }

    @Test
    public void swipingAwayTearsDown() {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, as the system would when the task is swiped away.
        device.service.get().onTaskRemoved(new Intent());
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(device.notification());
        assertTrue(shadowOf(device.app).getRegisteredReceivers().isEmpty());
        // A new instance shows that the teardown reset the singleton.
        assertNotSame(config, ConfigSingleton.getInstance());
        device.advance(6);
        assertNull(device.notification());
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        play();
        // Four more seconds let the now-playing poll fetch the station's current track.
        device.advance(4);
        int track = station.currentTrack();
        assertTrue(device.await(() -> song(track).equals(device.title() + " | " + device.text())));
        // The large icon shows the current track's artwork, which the station colours per track.
        assertEquals(StationServer.trackColour(track).getRGB(), device.largeIconColour());
        device.press("Pause");
        device.advance(5);
        // After a pause, the title and text are cleared and the icon falls back to the logo.
        assertTrue(device.await(() -> device.title().isEmpty() && device.text().isEmpty()
                && device.largeIconColour() == StationServer.LOGO_COLOUR.getRGB()));
    }

    @Test
    public void historyShowsEarlierTracksWithThumbnails() throws Exception {
        // Opening the timer screen first makes the Song History action prove it switches the
        // fragment back.
        device.press("Alarm");
        device.press("Song History");
        assertTrue(device.fragment() instanceof SongHistoryContentFragment);
        int track = station.currentTrack();
        // With three tracks, track+2 and track+1 wrap around to the two earlier ones, newest
        // first. For track 1, song(3) is Song A and song(2) is Song C.
        assertTrue(device.await(() -> device.rows().equals(Arrays.asList(song(track + 2), song(track + 1)))));
        ImageView thumbnail = device.thumbnail(0);
        // The modulo keeps the index inside the playlist, since track+2 can reach 4.
        int colour = StationServer.trackColour((track + 2) % PLAYLIST.size()).getRGB();
        // One pixel is enough because each track's artwork is a single colour.
        assertTrue(device.await(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10) == colour));
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        play();
        // The timer is set to one minute on the picker.
        View screen = startSleepTimer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        device.advance(1);
        // One second after setting, 59 of the 60 seconds remain.
        assertEquals("00:00:59", ((TextView) screen.findViewById(R.id.sleepTimerView)).getText().toString());
        device.advance(58);
        // Still playing at 59 seconds; by 61 the timer's finish must have stopped playback.
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        device.advance(2);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Play", device.button());
        assertEquals("Stopped", device.info());
    }

    @Test
    public void cutStreamReconnects() {
        // A 3000 ms stream completes while playing, which the app treats as a cut audio stream.
        ShadowMediaPlayer.addMediaInfo(device.stream, new ShadowMediaPlayer.MediaInfo(3000, 1000));
        play();
        // From here on, preparing the stream gives one that lasts through the rest of the test.
        ShadowMediaPlayer.addMediaInfo(device.stream, new ShadowMediaPlayer.MediaInfo(100000, 1000));
        device.advance(3);
        // Three seconds are enough to reach the completion; the cut shows as buffering, not as
        // stopped.
        assertEquals("Buffering...", device.button());
        // Time for the reconnect to prepare the stream again and resume.
        device.advance(7);
        assertEquals("Pause", device.button());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        device.advance(5);
        // Once playback is back, no reconnect thread may still be running.
        assertTrue(device.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread)));
    }

    @Test
    public void connectionErrorLeavesForeground() {
        // setDataSource throws for this stream, so startMedia's catch posts connectionError.
        ShadowMediaPlayer.addException(device.stream, new IOException("unreachable"));
        play();
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), device.actions());
        // The failed start leaves the foreground and shows Play again.
        assertTrue(shadowOf(device.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
    }

    @Test
    public void ringingCallStopsPlayback() {
        play();
        // Reaches PhoneStateReceiver, which stops on ringing while something is playing.
        device.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        device.settle();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Play", device.button());
    }

    @Test
    public void lostNetworkStopsPlayback() {
        play();
        // A null active network is the case NetworkStateReceiver treats as lost.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Play", device.button());
    }
}
