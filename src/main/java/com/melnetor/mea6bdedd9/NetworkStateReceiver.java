/*
 * Stops playback when a connectivity broadcast finds no active network or one that is not
 * connected; otherwise it does nothing.
 */
package com.melnetor.mea6bdedd9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when no connected network is left.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // A reconnection never restarts playback; only the lost case acts, and only while
        // something is playing.
        if ((network == null || !network.isConnected()) && config.isPlaying)
            config.stopMedia();
    }
}
