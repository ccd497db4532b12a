/*
 * Entry screen that loads the settings into ConfigSingleton, starts PlayerService with
 * INTENT_START, and swaps between the sleep-timer and history fragments by intent action. The play
 * button sends INTENT_PLAY or INTENT_PAUSE to the service, and its label follows the service's
 * local buffering, play and stop broadcasts. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.melnetor.mea6bdedd9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The start: starts PlayerService, holds the play/pause button and shows the screen that the
 * intent's action asks for (the sleep timer for INTENT_ALARM, else the song history).
 */
public class MainActivity extends AppCompatActivity {
    private Button playButton;

    /**
     * Any other action falls through all branches and leaves the label as it is.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before the service is started, because playback reads the stream URL loaded
        // here.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        playButton = findViewById(R.id.playButton);
        // Taken from isPlaying so that a recreated activity shows the state playback is already
        // in.
        playButton.setText(ConfigSingleton.getInstance().isPlaying ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPlaying is false while a first start buffers, so a press during buffering
                // sends INTENT_PLAY again.
                sendToService(ConfigSingleton.getInstance().isPlaying ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Local broadcasts reach only this process's receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        sendToService(PlayerService.INTENT_START);
        showFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, not the launch one.
        setIntent(intent);
        showFragment(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void showFragment(Intent intent) {
        Fragment fragment = PlayerService.INTENT_ALARM.equals(intent.getAction())
                ? new SleepFragment() : new SongHistoryContentFragment();
        // replace removes whichever fragment was shown before, so repeated intents never stack
        // screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    private void sendToService(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }
}
