/*
 * Retries a dropped stream on its own Looper: every 5 seconds it asks ConfigSingleton to
 * reconnect, quits once the player reports playing, and after five failed tries stops the media
 * and forces a stop.
 */
package com.melnetor.mea6bdedd9;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        // An array so the anonymous runnable can change it. Reconnects run at 5, 10, 15, 20 and 25
        // s; at 30 s the count is 5, so if still not playing it gives up.
        final int[] timesTried = {0};
        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (config.getMediaPlayerPlaying()) {

                    // The interrupt flag marks this thread as done; the check at the end then
                    // quits the Looper.
                    Thread.currentThread().interrupt();
                }
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {

                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if (!Thread.currentThread().isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                }
                // Playing again or given up: the thread ends with its Looper.
                if (Thread.currentThread().isInterrupted())
                    Looper.myLooper().quit();
            }
        }, 5000);

        Looper.loop();
    }
}
