/*
 * Robolectric tests that drive the app against a local station server and check the rules its jobs
 * rely on: how a title splits into song and artist, that the history list changes only on the main
 * thread, when large artwork is shown, that a recycled row shows only its own image, what a
 * station outage or a lost stream does, how the sleep timer is rebuilt and cancelled, and that
 * harmless broadcasts keep playback going. Each test changes settings, swaps the playlist or
 * re-fetches history through the three helpers.
 */
package com.melnetor.mea6bdedd9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/** The rules and branches that the jobs rest on. */
public class RulesTest extends AppTest {

    /** Changes a setting as settings.xml would, once the app has read them. */
    private static void setting(String name, Object value) throws Exception {
        // Reflection writes the private field straight onto the singleton, skipping the settings
        // file; a misspelt name throws NoSuchFieldException.
        Field field = ConfigSingleton.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(ConfigSingleton.getInstance(), value);
    }

    private void restartStation(List<String> playlist) throws IOException {
        // The running server is stopped before the new one is started, so later requests get only
        // the given order.
        station.stop();
        startStation(playlist);
    }

    private void reloadHistory() {
        // A pause and resume cycle makes the activity fetch the history again.
        device.activity.pause().resume();
    }

    @Test
    public void titleSplitsIntoArtistAndSong() throws Exception {
        // Maps a station title to the expected "title | text": a bare title has an empty artist,
        // and "Artist C - " gives an empty song with "Artist C" as the text.
        Map<String, String> shown = Map.of("Plain Title", "Plain Title | ",
                "Artist B - Song B", "Song B | Artist B", "Artist C - ", " | Artist C");
        play();
        // Each order has two tracks, so the server's history holds just the other one, at index 1
        // - track.
        for (List<String> order : Arrays.asList(Arrays.asList("Plain Title", "Artist B - Song B"),
                Arrays.asList("Artist B - Song B", "Plain Title"), Arrays.asList("Artist C - ", "Artist C - "))) {
            restartStation(order);
            reloadHistory();
            device.advance(5);
            // The track depends on the clock, so it is read only after the device time has moved
            // on.
            int track = station.currentTrack();
            assertTrue(device.await(() -> shown.get(order.get(track)).equals(device.title() + " | " + device.text())));
            assertTrue(device.await(() -> device.rows().equals(Arrays.asList(shown.get(order.get(1 - track))))));
        }
    }

    @Test
    public void historyChangesTheListOnlyOnTheUiThread() throws Exception {
        assertTrue(device.await(() -> device.rows().size() == 2));
        restartStation(Arrays.asList("Artist A - Song A", "Artist B - Song B"));
        reloadHistory();
        // The fetch finishes off the main thread, but the list's count must still match its
        // adapter until the looper runs.
        Thread.sleep(1000); // the history comes, but the main thread has not idled since
        ListView list = device.list();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        device.settle();
        // A two-track playlist gives a history with one row.
        assertEquals(1, list.getCount());
    }

    @Test
    public void trackArtworkOnlyWhenLiveAndArtworkNotNone() throws Exception {
        play();
        setting("artwork", "none");
        device.advance(5);
        // With artwork set to none, the notification shows the grey logo even for a live track.
        assertTrue(device.await(() -> device.largeIconColour() == StationServer.LOGO_COLOUR.getRGB()));
        setting("artwork", "large");
        device.advance(5);
        assertTrue(device.await(() -> device.largeIconColour() == StationServer.trackColour(station.currentTrack()).getRGB()));
        // Turning live off brings the logo back, although artwork is still large.
        setting("live", false);
        device.advance(5);
        assertTrue(device.await(() -> device.largeIconColour() == StationServer.LOGO_COLOUR.getRGB()));

        reloadHistory();
        device.settle();
        ImageView thumbnail = device.thumbnail(0);
        device.settle();
        // The history thumbnail falls back to the avatar resource.
        assertEquals(R.drawable.avatar, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledRowKeepsOnlyTheImageItAsksFor() throws Exception {
        int track = station.currentTrack();
        assertTrue(device.await(() -> device.rows().size() == 2));
        ListView list = device.list();
        SongHistoryListAdapter adapter = (SongHistoryListAdapter) list.getAdapter();
        // Clearing the cache makes the next images load over HTTP, so their arrival is delayed.
        adapter.imageLoader.clearCache();
        ImageView other = device.thumbnail(1);
        assertTrue(device.await(() -> other.getDrawable() instanceof BitmapDrawable));
        // A fresh row for position 0 starts that row's image load, and the row is then reused for
        // position 1 before that image is posted.
        View row = adapter.getView(0, null, list);
        Thread.sleep(500); // row 0's image comes, but is not shown before the main thread idles
        adapter.getView(1, row, list);
        device.settle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getBitmap();
        // The pixel at 10, 10 lies inside both the 48 and 96 pixel images, and its colour must
        // match row 1's track, not row 0's.
        assertEquals(StationServer.trackColour((track + 1) % PLAYLIST.size()).getRGB(), shown.getPixel(10, 10));
    }

    @Test
    public void stationDownChangesNothing() {
        play();
        device.advance(5);
        int track = station.currentTrack();
        assertTrue(device.await(() -> song(track).equals(device.title() + " | " + device.text())));
        List<String> rows = device.rows();
        // With the server gone, the last title, the history rows and the Pause label must all
        // stay.
        station.stop();
        device.advance(5);
        reloadHistory();
        device.settle();
        assertEquals(song(track), device.title() + " | " + device.text());
        assertEquals(rows, device.rows());
        assertEquals("Pause", device.button());
    }

    @Test
    public void reconnectGivesUpAfterFiveTries() {
        // ShadowMediaPlayer takes a duration of 3000 ms and a preparation delay of 1000 ms for the
        // stream.
        ShadowMediaPlayer.addMediaInfo(device.stream, new ShadowMediaPlayer.MediaInfo(3000, 1000));
        play();
        // From here on every prepare of the stream fails, so each reconnect attempt fails too.
        ShadowMediaPlayer.addException(device.stream, new IOException("unreachable"));
        device.advance(30);
        assertEquals("Buffering...", device.button());
        device.advance(3);
        assertEquals("Play", device.button());
        assertEquals("Stopped", device.info());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
    }

    @Test
    public void sleepTimerShowsAgainFromWhatRemainsAndStopCancelsIt() throws Exception {
        play();
        startSleepTimer();
        device.advance(10);
        device.press("Alarm");
        View rebuilt = device.fragment().getView();
        // The pattern allows 49 or 50 seconds because time passes while the fragment is rebuilt.
        assertTrue(((TextView) rebuilt.findViewById(R.id.sleepTimerView)).getText().toString().matches("00:00:(49|50)"));
        assertEquals(View.INVISIBLE, rebuilt.findViewById(R.id.minutePicker).getVisibility());
        Button button = rebuilt.findViewById(R.id.sleepTimerBtn);
        button.performClick();
        assertEquals("Start", button.getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // Moving well past where the cancelled timer would have fired must leave playback running.
        device.advance(55);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void callIdleAndConnectedNetworkKeepPlaying() {
        play();
        device.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }
}
