/*
 * Hosts EditAlarmFragment for creating or editing one alarm. onCreate builds an Alarm from the
 * launching intent's extras when "is_edit" is true, or with the current hour and minute otherwise,
 * and hands it to the fragment. The activity closes itself on either the "alarm-saved" or the
 * "alarm-dissmissed" local broadcast. It adds an ad when a sticky purchase event reports that ads
 * are not removed.
 */
package com.torrira.dashboardcast.alarms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.Alarm;
import com.torrira.dashboardcast.events.PurchaseEvent;
import com.torrira.dashboardcast.utils.AdsState;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditAlarmActivity extends BaseActivity {
    private LinearLayout mainLayout;
    private EditAlarmFragment alarmFragment;
    private boolean isEdit;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // setupActivityWithResId makes the super.onCreate call itself, which is why the
        // missing-super-call lint warning is suppressed.
        super.setupActivityWithResId(savedInstanceState, R.layout.edit_alarm_activity, R.string.alarm_edit_title);
        Intent intent = getIntent();

        // getBoolean defaults to false, so a launch without the key opens in new-alarm mode.
        isEdit = intent.getExtras().getBoolean("is_edit", false);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        // After recreation the FragmentManager restores the fragment, and this lookup keeps a
        // second one from being added.
        alarmFragment = (EditAlarmFragment) getFragmentManager().findFragmentById(R.id.edit_alarm_fragment);

        if (alarmFragment == null) {
            alarmFragment = new EditAlarmFragment();
            Bundle settingsBundle = new Bundle();
            getFragmentManager().beginTransaction().add(R.id.edit_alarm_fragment, alarmFragment).commit();
        }

        // The editing flag and bindAlarm are applied on every onCreate, whether the fragment was
        // found or just created.
        alarmFragment.editing = isEdit;

        final Alarm alarm = new Alarm();

        // These extra keys are the same ones AlarmScheduler writes, so one bundle layout serves
        // both.
        if (isEdit) {
            alarm.setId(intent.getExtras().getLong("extra-alarm-id"));
            alarm.setActive(intent.getExtras().getBoolean("extra-alarm-active"));
            alarm.setName(intent.getExtras().getString("extra-alarm-name"));
            alarm.setActive(intent.getExtras().getBoolean("extra-alarm-active"));
            alarm.setHour(intent.getExtras().getInt("extra-alarm-hour"));
            alarm.setMinute(intent.getExtras().getInt("extra-alarm-minute"));
            alarm.setDays(intent.getExtras().getString("extra-alarm-days"));
            alarm.setCastDeviceId(intent.getExtras().getString("extra-alarm-cast-device-id"));
            alarm.setCastDeviceName(intent.getExtras().getString("extra-alarm-cast-device-name"));
            alarm.setVibrate(intent.getExtras().getBoolean("extra-alarm-vibrate"));
        }
        else {
            // A new alarm starts at the current time; its other fields keep the Alarm defaults.
            Calendar calendar = Calendar.getInstance();
            alarm.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            alarm.setMinute(calendar.get(Calendar.MINUTE));
        }
        alarmFragment.bindAlarm(alarm);

        // One receiver is registered for two actions. The single unregister in onDestroy removes
        // both, because LocalBroadcastManager drops every filter registered for a receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter("alarm-dissmissed"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter("alarm-saved"));
    }

    /**
     * Closes the editor on either broadcast, whichever screen sent it.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Being sticky, the last posted PurchaseEvent is delivered as soon as onStart registers. MAIN
     * delivers on the UI thread, so views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPurchaseEvent(PurchaseEvent event) {
        // The adView null check keeps repeated deliveries (one per onStart) from adding another
        // ad. The second check covers showAd leaving adView unset.
        if (event.getData(AdsState.REMOVE_ADS_SKU) == Boolean.FALSE && adView == null) {
            showAd();
            if (adView != null) {
                mainLayout.addView(adView);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
    }
}
