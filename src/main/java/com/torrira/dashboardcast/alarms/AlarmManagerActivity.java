/*
 * Shows the alarm list and, when the layout has an edit_alarm_fragment container, an edit pane
 * beside it; otherwise editing goes to EditAlarmActivity. AlarmListFragment calls back through
 * AlarmListListener: clicks and new-alarm requests are bound into the visible pane or sent as
 * intent extras, and isSelectionActive reports whether the pane is visible. A local
 * "alarm-dissmissed" broadcast hides the pane. A sticky PurchaseEvent adds a banner ad below the
 * list when ads have not been removed.
 */
package com.torrira.dashboardcast.alarms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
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

public class AlarmManagerActivity extends BaseActivity implements AlarmListFragment.AlarmListListener {
    private AlarmListFragment listFragment;
    private EditAlarmFragment editFragment;
    private FrameLayout editFragmentContainer;
    private LinearLayout listLayout;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivityWithResId(savedInstanceState, R.layout.alarm_manager_activity, R.string.action_see_alarms);

        // Fragments are looked up first so that, after recreation, the restored instances are
        // reused instead of added a second time.
        listFragment = (AlarmListFragment) getFragmentManager().findFragmentById(R.id.alarm_list_fragment);
        if (listFragment == null) {
            listFragment = new AlarmListFragment();
            getFragmentManager().beginTransaction().add(R.id.alarm_list_fragment, listFragment).commit();
        }
        listLayout = (LinearLayout) findViewById(R.id.main_layout);
        editFragmentContainer = (FrameLayout) findViewById(R.id.edit_alarm_fragment);
        editFragment = (EditAlarmFragment) getFragmentManager().findFragmentById(R.id.edit_alarm_fragment);
        // The edit fragment is created only in layouts that contain its container; in single-pane
        // layouts editFragment stays null and all editing goes through EditAlarmActivity.
        if ((editFragment == null) && (findViewById(R.id.edit_alarm_fragment) != null)) {
            editFragment = new EditAlarmFragment();
            getFragmentManager().beginTransaction().add(R.id.edit_alarm_fragment, editFragment).commit();
            // When listFragment.editable is true, the newly added pane starts hidden and fully
            // transparent.
            if (listFragment.editable) {
                hideEditFragment();
            }
        }
        // Registered with the application context's LocalBroadcastManager; onDestroy unregisters
        // with that same instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dismissReceiver, new IntentFilter("alarm-dissmissed"));
    }

    BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Hide the edit pane once an alarm was dismissed
            if ((editFragment != null) && (editFragment.isVisible())) {
                hideEditFragment();
            }
        }
    };

    @Override
    public final void onNewAlarmRequested() {
        // A new alarm in the pane is prefilled with the current time, so at 07:45 it starts as
        // 7:45, and editing is set false, unlike onAlarmClicked, which sets it true.
        if (editFragment != null && editFragment.isVisible()) {
            showEditFragment();
            editFragment.editing = false;
            Calendar calendar = Calendar.getInstance();
            Alarm alarm = new Alarm();
            alarm.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            alarm.setMinute(calendar.get(Calendar.MINUTE));
            editFragment.bindAlarm(alarm);
        } else {
            Intent intent = new Intent(this, EditAlarmActivity.class);
            intent.putExtra("is_edit", false);
            startActivity(intent);
        }
    }

    @Override
    public final void onAlarmClicked(Alarm alarm) {
        if (editFragment != null && editFragment.isVisible()) {
            editFragment.editing = true;
            editFragment.bindAlarm(alarm);
            showEditFragment();
        } else {
            // Without the pane, every field of the alarm is copied into extras for
            // EditAlarmActivity, along with is_edit true.
            Intent intent = new Intent(this, EditAlarmActivity.class);
            intent.putExtra("is_edit", true);
            intent.putExtra("extra-alarm-id", alarm.getId());
            intent.putExtra("extra-alarm-name", alarm.getName());
            intent.putExtra("extra-alarm-active", alarm.getActive());
            intent.putExtra("extra-alarm-hour", alarm.getHour());
            intent.putExtra("extra-alarm-minute", alarm.getMinute());
            intent.putExtra("extra-alarm-days", alarm.getDays());
            intent.putExtra("extra-alarm-cast-device-id", alarm.getCastDeviceId());
            intent.putExtra("extra-alarm-cast-device-name", alarm.getCastDeviceName());
            intent.putExtra("extra-alarm-vibrate", alarm.getVibrate());
            startActivity(intent);
        }
    }

    @Override
    public final boolean isSelectionActive() {
        return editFragment != null && editFragment.isVisible();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item and never calls BaseActivity's handler.
        return true;
    }

    private void showEditFragment() {
        editFragmentContainer.setVisibility(View.VISIBLE);
        editFragmentContainer.animate().alpha(1.0f);
    }

    private void hideEditFragment() {
        // Alpha is reset to 0 when hiding, so the next showEditFragment fades the pane in from
        // transparent to opaque.
        editFragmentContainer.setVisibility(View.GONE);
        editFragmentContainer.setAlpha(0.0f);
    }

    /**
     * sticky = true means EventBus also delivers the last posted PurchaseEvent when a subscriber
     * registers, not only later posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPurchaseEvent(PurchaseEvent event) {
        final Object adsRemoved = event.getData(AdsState.REMOVE_ADS_SKU);
        // Reference comparison with Boolean.FALSE, so null or any other value shows nothing. The
        // adView null check keeps repeated events from adding a second ad, and nothing is added
        // when showAd returns no view, as when offline.
        if (adsRemoved == Boolean.FALSE) {
            if (adView == null) {
                showAd();
                if (adView != null) {
                    listLayout.addView(adView);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the receiver stays active
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dismissReceiver);
    }
}
