package com.melnetor.mea6bdedd9;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Android does for the app under Robolectric: it launches MainActivity, hands the service and
 * activity intents that the app sends (itself or through its notification) to PlayerService and
 * MainActivity, plays the stream's URL in Robolectric's MediaPlayer and lets app time pass.
 */
class Device {
    static final int NOTIFICATION_ID = 1337;

    final Application app = RuntimeEnvironment.getApplication();
    final DataSource stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    private int startId;

    Device() {
        // A live stream: it has no end within any run here, and is prepared after a second.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo((int) TimeUnit.DAYS.toMillis(1), 1000));
    }

    Device launch() {
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        deliver();
        return this;
    }

    /** Hands on what the app has started; a notification's activity intent clears the task. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                || (intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null || shadowOf(service.get()).isStoppedBySelf())
                    service = Robolectric.buildService(PlayerService.class).create();
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf())
                    service.destroy(); // as Android ends a started service that stops itself
            } else {
                activity.pause().stop().destroy();
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
            }
        }
    }

    /** Presses Play/Pause on the screen. */
    void pressButton() {
        activity.get().findViewById(R.id.playButton).performClick();
        deliver();
    }

    /** Lets app time pass, a second at a time, with the app's work done in between. */
    void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Gives background threads (the network, the poller) real time to finish what is due. */
    void settle() {
        for (int i = 0; i < 10; i++)
            step();
    }

    /** Waits, in real time, for what background threads bring; false after five seconds. */
    boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            step();
        return condition.getAsBoolean();
    }

    private void step() {
        sleep(20);
        ShadowLooper.idleMainLooper();
        deliver();
    }

    String button() {
        return ((Button) activity.get().findViewById(R.id.playButton)).getText().toString();
    }

    Fragment fragment() {
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The history screen's rows, each "song | artist". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Song song = (Song) list.getAdapter().getItem(i);
            rows.add(song.title + " | " + song.artist);
        }
        return rows;
    }

    /** A new view of the history row's thumbnail. */
    ImageView thumbnail(int row) {
        return list().getAdapter().getView(row, null, list()).findViewById(R.id.songImage);
    }

    ListView list() {
        return activity.get().findViewById(R.id.lvMain);
    }

    /** The colour in the middle of the notification's large icon. */
    int largeIconColour() {
        Bitmap icon = notification().getLargeIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    String title() {
        return extra(Notification.EXTRA_TITLE);
    }

    String text() {
        return extra(Notification.EXTRA_TEXT);
    }

    String info() {
        return extra(Notification.EXTRA_INFO_TEXT);
    }

    private String extra(String name) {
        CharSequence value = notification().extras.getCharSequence(name);
        return value == null ? "" : value.toString();
    }

    List<String> actions() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification().actions)
            labels.add(action.title.toString());
        return labels;
    }

    /** Presses the notification's action with that label. */
    void press(String label) throws Exception {
        notification().actions[actions().indexOf(label)].actionIntent.send();
        deliver();
    }

    /**
     * Ends the app's looper threads (the poller, ReconnectThread), which on a phone end with the
     * process, so that none outlives its test.
     */
    static void quitBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                looper.quit();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
