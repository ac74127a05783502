/*
 * Full-screen alarm that wakes and unlocks the screen, shows the alarm time with shake and casting
 * animations, vibrates for up to five seconds, and counts down before starting
 * DashboardCastActivity on the chosen cast device. Alarm data arrives in intent extras.
 * remainingSeconds is the shared countdown state: countdownTask decrements it on the main Handler,
 * it is saved across recreation, and onPause stops it. The cancel button, back and home all remove
 * the countdown, release WakeLockHolder and close the screen without casting.
 */
package com.torrira.dashboardcast.alarms;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.WakeLockHolder;

import java.util.Calendar;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {
    private int alarmHour, alarmMinute;
    private String castDeviceId, castDeviceName;
    private boolean vibrateEnabled;

    /**
     * Starts at 10, but onResume posts countdownTask at once and it decrements first, so the label
     * soon reads 9 and casting begins about nine seconds after the screen resumes.
     */
    private int remainingSeconds = 10;// seconds left to cancel before casting starts
    private final Handler handler = new Handler();
    private Vibrator vibrator;
    private TextView alarmTimeText;
    private ImageView alarmClockImage, castingImage;
    private Animation shakeAnimation;
    private AnimationDrawable castingAnimation;
    private TextView countdownText;
    private Button cancelButton;
    /**
     * Vibration pattern in milliseconds, alternating off and on and starting with a 500 ms wait;
     * with repeat index 0 it loops until cancelled.
     */
    private final long[] vibratePattern = new long[]{500L, 500L, 250L, 500L, 1000L, 500L, 250L, 500L, 500L};

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_activity);
        // These flags let the alarm appear over the lock screen, turn the screen on, dismiss the
        // keyguard and keep the display awake during the countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // getExtras is not null-checked, so the activity must be started with these extras.
        Bundle extras = getIntent().getExtras();
        alarmHour = extras.getInt("extra-alarm-hour");
        alarmMinute = extras.getInt("extra-alarm-minute");
        castDeviceId = extras.getString("extra-alarm-cast-device-id");
        castDeviceName = extras.getString("extra-alarm-cast-device-name");
        vibrateEnabled = extras.getBoolean("extra-alarm-vibrate");

        alarmTimeText = (TextView) findViewById(R.id.alarm_time);
        alarmClockImage = (ImageView) findViewById(R.id.alarm_clock_image);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.alarm_shake);
        castingImage = (ImageView) findViewById(R.id.alarm_casting_image);
        castingAnimation = (AnimationDrawable) castingImage.getBackground();
        countdownText = (TextView) findViewById(R.id.cast_countdown);
        cancelButton = (Button) findViewById(R.id.cancel_alarm_auto_cast_button);

        // Wi-Fi is turned on when it is off, with a turning_on_wifi snackbar anchored to the time
        // text.
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(true);
            Snackbar.make(alarmTimeText, R.string.turning_on_wifi, Snackbar.LENGTH_SHORT).show();
        }

        // Today's date, with the alarm's hour and minute set, is passed to AdsState.formatTime for
        // the time label.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        alarmTimeText.setText(AdsState.formatTime(this, calendar));

        showCountdown(remainingSeconds);
        cancelButton.setOnClickListener(this);
        alarmClockImage.startAnimation(shakeAnimation);
        castingAnimation.start();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibration starts only when the alarm enables it, with alarm audio attributes on Lollipop
        // and newer. vibrateStopTask is scheduled either way and cancels it after 5000 ms.
        if (vibrateEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM);
                vibrator.vibrate(vibratePattern, 0, attributes.build());
            } else {
                vibrator.vibrate(vibratePattern, 0);
            }
        }
        handler.postDelayed(vibrateStopTask, 5 * 1000);
    }

    Runnable vibrateStopTask = new Runnable() {
        public void run() {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    };

    /**
     * Zero or negative values are ignored, so the label never reads 0; the last text shown is for
     * 1 second.
     */
    private void showCountdown(int seconds) {
        if (seconds > 0) {
            countdownText.setText(getResources().getString(R.string.alarm_auto_casting_in, castDeviceName, seconds));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("countdown-remaining-time", remainingSeconds);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to 10 if the bundle lacks the key; the restored value keeps counting once
        // onResume posts countdownTask again.
        remainingSeconds = savedInstanceState.getInt("countdown-remaining-time", 10);
        showCountdown(remainingSeconds);
    }

    private final Runnable countdownTask = new Runnable() {
        public void run() {
            // Decrement first, then test. From 2, this run reaches 1, reschedules itself in 1000
            // ms and shows 1; the next run hits 0 and launches the cast screen.
            remainingSeconds--;
            if (remainingSeconds <= 0) {// time to close dialog and start casting
                final Intent intent = new Intent(getApplicationContext(), DashboardCastActivity.class);
                // CLEAR_TOP reuses an existing DashboardCastActivity in the task by removing the
                // activities above it. The extras mark the launch as alarm-triggered and name the
                // device to cast to.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra-triggered-by-alarm", true);
                intent.putExtra("extra-alarm-cast-device-id", castDeviceId);
                intent.putExtra("extra-alarm-cast-device-name", castDeviceName);
                startActivity(intent);
                finish();
            } else {
                handler.postDelayed(this, 1000);
                showCountdown(remainingSeconds);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the task pauses the countdown while the screen is not in front; onResume posts
        // it again, and that run immediately takes off one more second.
        handler.removeCallbacks(countdownTask);
        vibrator.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(countdownTask);
    }

    @Override
    public void onBackPressed() {
        // Back acts like cancel: the countdown is removed before finishing, so no cast starts
        // after dismissal.
        handler.removeCallbacks(countdownTask);
        Snackbar.make(alarmTimeText, R.string.alarm_cancel_confirmation, Snackbar.LENGTH_SHORT).show();
        WakeLockHolder.release();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_alarm_auto_cast_button) {
            // Abort the auto cast process
            handler.removeCallbacks(countdownTask);
            Snackbar.make(alarmTimeText, R.string.alarm_cancel_confirmation, Snackbar.LENGTH_SHORT).show();
            WakeLockHolder.release();
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handler.removeCallbacks(countdownTask);
                Snackbar.make(alarmTimeText, R.string.alarm_cancel_confirmation, Snackbar.LENGTH_SHORT).show();
                WakeLockHolder.release();
                finish();
                break;
        }
        // Returns true for every item, home or not.
        return true;
    }
}
