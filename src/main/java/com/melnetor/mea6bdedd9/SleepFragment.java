/*
 * Sleep timer screen: pickers choose up to 23 hours 59 minutes, Start passes the total to
 * ConfigSingleton, which holds the timer that counts, and a local CountDownTimer only shows the
 * time left. When the view is made again while ConfigSingleton still has a timer, the display
 * restarts from its remaining millis. The button's label, Start or Stop, is the state that decides
 * what a tap does.
 */
package com.melnetor.mea6bdedd9;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    /**
     * Display-only countdown; null before a start and after it finishes.
     */
    CountDownTimer countDownTimer;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;
    View rootView;
    ConfigSingleton config;
    public SleepFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // No wrapping, so the wheels stop at 0 and at the maximum instead of rolling over.
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer still held by ConfigSingleton was set from an earlier view, so the countdown is
        // shown instead of the pickers.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hidePickers sets the label to Stop and showPickers sets it to Start, so the
                // label tells which state the screen is in.
                if ("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    // Both timers are cancelled: the one in ConfigSingleton and the local display.
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();

                    // Total in millis: for example 1 h 30 min gives 3,600,000 + 1,800,000 =
                    // 5,400,000.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;


    }

    /**
     * Ticks once per second only to update the text; finishing resets the screen to the pickers
     * and does not touch ConfigSingleton.
     */
    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining millis into fields: 5,400,000 ms gives 1 hour, 90 - 60 = 30
                // minutes and 5,400 - 5,400 = 0 seconds, shown as 01:30:00.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Cleared so onDestroyView has nothing left to cancel.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        // INVISIBLE hides the views but keeps their space in the layout.
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);

    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms the start; the OK button only closes the dialog.
     */
    public void showMsg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /** The on-screen countdown ends with its view; onCreateView starts it again from what remains. */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


}
