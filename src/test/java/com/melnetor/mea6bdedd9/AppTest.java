package com.melnetor.mea6bdedd9;

import android.view.View;
import android.widget.NumberPicker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** The station stand-in and the device around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final List<String> PLAYLIST = Arrays.asList("Artist A - Song A", "Artist B - Song B", "Artist C - Song C");

    StationServer station;
    Device device;

    @Before
    public void setUp() throws Exception {
        ConfigSingleton.resetInstance();
        startStation(PLAYLIST);
        device = new Device().launch();
    }

    /** Starts the station stand-in on settings.xml's port, with tracks that outlast any test. */
    void startStation(List<String> playlist) throws IOException {
        station = new StationServer(8000, playlist, 100000).start();
    }

    @After
    public void tearDown() {
        Device.quitBackgroundLoopers();
        station.stop();
    }

    /** Presses Play on the screen and lets the stream be prepared. */
    void play() {
        device.pressButton();
        device.advance(2);
    }

    /** Opens the sleep timer screen from the notification and starts a one-minute timer. */
    View startSleepTimer() throws Exception {
        device.press("Alarm");
        View screen = device.fragment().getView();
        ((NumberPicker) screen.findViewById(R.id.minutePicker)).setValue(1);
        screen.findViewById(R.id.sleepTimerBtn).performClick();
        return screen;
    }

    /** The row or notification text that PLAYLIST's track shows: "song | artist". */
    static String song(int track) {
        String[] parts = PLAYLIST.get(track % PLAYLIST.size()).split(" - ");
        return parts[1] + " | " + parts[0];
    }
}
