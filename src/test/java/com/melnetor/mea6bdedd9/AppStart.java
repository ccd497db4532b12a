package com.melnetor.mea6bdedd9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * The start command (README): the app started as a user starts it, with Robolectric as its host,
 * against the station stand-in. The test command leaves it out: its name matches none of
 * surefire's patterns. Options: -Dplaylist=FILE (one track a line), -DtrackSeconds=N (how long
 * the station plays a track), -Dseconds=N (app time to let pass after Play).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(8000,
                StationServer.readPlaylist(System.getProperty("playlist", "stubs/station/playlist.txt")),
                Integer.getInteger("trackSeconds", 180)).start();
        try {
            Device device = new Device().launch();
            device.pressButton();
            device.advance(Integer.getInteger("seconds", 12));

            System.out.println("Screen");
            System.out.println("  button: " + device.button());
            for (String row : device.rows())
                System.out.println("  history: " + row);
            System.out.println("Notification");
            System.out.println("  title: " + device.title());
            System.out.println("  text: " + device.text());
            System.out.println("  content info: " + device.info());
            System.out.println("  actions: " + String.join(", ", device.actions()));
        } finally {
            station.stop();
        }
    }
}
