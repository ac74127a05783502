/*
 * Drives the form for creating or editing one alarm: an active switch, a time button that opens a
 * time picker, seven weekday toggles, a cast-device picker dialog, a vibrate switch and a save
 * button. Everything being edited lives in two fields, the alarm entity and the dayValues list.
 * Each view listener writes straight into them. Save packs the days into a string, inserts or
 * updates the alarm through the DAO, schedules or cancels it with AlarmScheduler, and sends a
 * local "alarm-saved" broadcast. The editing flag must be set before bindAlarm runs, because it
 * chooses between copying the alarm into the views and resetting to defaults. The alarm
 * round-trips through a Bundle in onSaveInstanceState and onCreate.
 */
package com.torrira.dashboardcast.alarms;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Alarm;
import com.torrira.dashboardcast.database.AlarmDao;
import com.torrira.dashboardcast.dialogs.CastDeviceDialog;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.CastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mirko.android.datetimepicker.time.TimePickerDialog;

public final class EditAlarmFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Chooses update over insert on save, and decides whether bindAlarm and onCreateView show the
     * alarm's stored values or fresh defaults.
     */
    boolean editing;
    /**
     * The entity every listener writes into. Save, the time picker and onSaveInstanceState read it
     * directly, so it must be bound before any of them runs.
     */
    Alarm alarm;
    Button timeButton;
    // One entry per weekday, stored in the alarm as seven ';'-separated booleans
    private ArrayList<Boolean> dayValues;
    private LinearLayout dayTogglesContainer;
    private SwitchCompat activeToggle;
    private Button selectCastButton;
    private Button castInfoButton;
    private SwitchCompat vibrateToggle;
    private Button saveButton;
    private AlarmDao alarmDao;
    private CastManager castManager;
    /**
     * Passed to the cast dialog as its target request code, so that onActivityResult can recognise
     * the dialog's result.
     */
    private final int castDeviceRequestCode = 1000;
    /**
     * Only written in bindAlarm's new-alarm branch, which resets it to 0.
     */
    int selectionState = 0;
    
    public EditAlarmFragment() {
        // Starts empty and is filled to seven entries by bindAlarm. Save and onSaveInstanceState
        // read indexes 0 to 6, so it must hold seven entries by then.
        this.dayValues = new ArrayList<>();
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state only comes from onSaveInstanceState, which writes the id only for a
        // stored alarm, so restoring means editing mode exactly when the id is there.
        if (savedInstanceState != null) {
            this.editing = savedInstanceState.containsKey("extra-alarm-id");
            this.alarm = new Alarm();
            this.alarm.setId(this.editing ? savedInstanceState.getLong("extra-alarm-id") : null);
            this.alarm.setActive(savedInstanceState.getBoolean("extra-alarm-active"));
            this.alarm.setName(savedInstanceState.getString("extra-alarm-name"));
            this.alarm.setActive(savedInstanceState.getBoolean("extra-alarm-active"));
            this.alarm.setHour(savedInstanceState.getInt("extra-alarm-hour"));
            this.alarm.setMinute(savedInstanceState.getInt("extra-alarm-minute"));
            this.alarm.setDays(savedInstanceState.getString("extra-alarm-days"));
            this.alarm.setCastDeviceId(savedInstanceState.getString("extra-alarm-cast-device-id"));
            this.alarm.setCastDeviceName(savedInstanceState.getString("extra-alarm-cast-device-name"));
            this.alarm.setVibrate(savedInstanceState.getBoolean("extra-alarm-vibrate"));
            // This runs before onCreateView, while every view field is still null. bindAlarm
            // therefore only fills the alarm and dayValues here, and onCreateView applies them to
            // the new views.
            this.bindAlarm(this.alarm);
        }
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.edit_alarm_fragment, container, false);
        // Keeps the soft keyboard hidden when the form opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final String[] dayLetters = this.getResources().getStringArray(R.array.weekday_letter_array);
        this.activeToggle = (SwitchCompat)rootView.findViewById(R.id.alarm_active_toggle);
        this.timeButton = (Button)rootView.findViewById(R.id.edit_alarm_time);
        this.dayTogglesContainer = (LinearLayout)rootView.findViewById(R.id.day_toggles_container);
        // Builds the seven day toggles. Each toggle's tag holds its index, which onClick uses to
        // flip the matching dayValues entry.
        for (int i = 0; i < 7; ++i) {
            final ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.day_button, this.dayTogglesContainer, false);
            final ToggleButton toggleButton = (ToggleButton)viewGroup.getChildAt(0);
            toggleButton.setText(dayLetters[i]);
            toggleButton.setTextOn(dayLetters[i]);
            toggleButton.setTextOff(dayLetters[i]);
            toggleButton.setTag(i);
            toggleButton.setOnClickListener(this);
            // If bindAlarm already ran, as on restore, the toggle takes the stored state. While
            // the list is still empty, the toggle keeps its layout default.
            if (this.dayValues != null && this.dayValues.size() > i) {
                toggleButton.setChecked(this.dayValues.get(i));
            }
            this.dayTogglesContainer.addView(viewGroup);
        }
        this.selectCastButton = (Button)rootView.findViewById(R.id.select_chromecast);
        this.castInfoButton = (Button)rootView.findViewById(R.id.selected_chromecast_info);
        this.vibrateToggle = (SwitchCompat)rootView.findViewById(R.id.alarm_vibrate_toggle);
        this.saveButton = (Button)rootView.findViewById(R.id.save_alarm_button);
        this.alarmDao = DashboardCastApplication.getDaoSession().getAlarmDao();
        this.castManager = CastManager.getInstance();
        // The listeners are attached before the initial setChecked calls below, so any change of
        // state made there also reaches onCheckedChanged.
        this.activeToggle.setOnCheckedChangeListener(this);
        this.selectCastButton.setOnClickListener(this);
        this.castInfoButton.setOnClickListener(this);
        this.timeButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.vibrateToggle.setOnCheckedChangeListener(this);
        if (this.editing) {
            if (this.alarm != null) {
                if (this.alarm.getCastDeviceName() != null && !this.alarm.getCastDeviceName().equals("")) {
                    this.castInfoButton.setText(this.alarm.getCastDeviceName());
                }
                if (this.activeToggle != null) {
                    this.activeToggle.setChecked(this.alarm.getActive());
                    // Called directly because setChecked only fires the listener when the state
                    // actually changes.
                    this.setAlarmActive(this.alarm.getActive());
                }
                final Calendar time = Calendar.getInstance();
                // Only the hour and minute change, so the date and seconds stay as of now.
                time.set(Calendar.HOUR_OF_DAY, this.alarm.getHour());
                time.set(Calendar.MINUTE, this.alarm.getMinute());
                this.timeButton.setText(AdsState.formatTime(this.getActivity(), time));
                this.vibrateToggle.setChecked(this.alarm.getVibrate());
            }
        }
        else {
            // A new alarm shows as active and labels the time as now. Its hour and minute are only
            // set once the time picker reports a time.
            this.activeToggle.setChecked(true);
            this.timeButton.setText(AdsState.formatTime(this.getActivity(), Calendar.getInstance()));
        }
        return rootView;
    }
    
    /**
     * Stores the alarm and syncs whichever views already exist. Each view is null-checked because
     * this can run before onCreateView, as it does from onCreate.
     */
    public final void bindAlarm(final Alarm alarm) {
        this.alarm = alarm;
        if (this.editing) {
            if (this.activeToggle != null) {
                this.activeToggle.setChecked(alarm.getActive());
                this.setAlarmActive(alarm.getActive());
            }
            if (this.timeButton != null) {
                final Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                time.set(Calendar.MINUTE, alarm.getMinute());
                this.timeButton.setText(AdsState.formatTime(this.getActivity(), time));
            }
            this.dayValues.clear();
            this.dayValues = new ArrayList<Boolean>();
            // Days are stored as ';'-separated booleans, for example
            // "false;true;false;false;false;false;true". Entry i fills dayValues[i] and the toggle
            // tagged i. Boolean.parseBoolean yields true only for "true", ignoring case, so any
            // other text reads as off.
            final String[] storedDays = alarm.getDays().split(";");
            for (int i = 0; i < storedDays.length; ++i) {
                final boolean dayOn = Boolean.parseBoolean(storedDays[i]);
                this.dayValues.add(i, dayOn);
                if (this.dayTogglesContainer != null) {
                    // ViewGroup.getChildAt returns null for an index past the last child, which
                    // the check below guards.
                    final ViewGroup viewGroup = (ViewGroup)this.dayTogglesContainer.getChildAt(i);
                    if (viewGroup != null) {
                        ((ToggleButton)viewGroup.getChildAt(0)).setChecked(dayOn);
                    }
                }
            }
            if (alarm.getCastDeviceName() != null && !alarm.getCastDeviceName().equals("") && this.castInfoButton != null) {
                this.castInfoButton.setText(alarm.getCastDeviceName());
            }
            if (this.vibrateToggle != null) {
                this.vibrateToggle.setChecked(alarm.getVibrate());
            }
        }
        else {
            // New-alarm defaults are written into the alarm itself, not only into the switches, so
            // a save without touching them stores active and vibrate as true.
            alarm.setActive(true);
            if (this.activeToggle != null) {
                this.activeToggle.setChecked(true);
            }
            if (this.castInfoButton != null) {
                this.castInfoButton.setText(R.string.alarm_edit_cast_device_not_selected);
            }
            this.selectionState = 0;
            if (this.timeButton != null) {
                this.timeButton.setText(AdsState.formatTime(this.getActivity(), Calendar.getInstance()));
            }
            this.dayValues.clear();
            this.dayValues = new ArrayList<Boolean>();
            // Resets to exactly seven false entries, matching the seven toggles and the seven
            // values that save reads.
            for (int n = 0; n < 7; ++n) {
                this.dayValues.add(false);
                if (this.dayTogglesContainer != null) {
                    final ViewGroup viewGroup2 = (ViewGroup)this.dayTogglesContainer.getChildAt(n);
                    if (viewGroup2 != null) {
                        ((ToggleButton)viewGroup2.getChildAt(0)).setChecked(false);
                    }
                }
            }
            alarm.setVibrate(true);
            if (this.vibrateToggle != null) {
                this.vibrateToggle.setChecked(true);
            }
        }
    }
    
    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Home finishes the host activity. Both branches still pass the item to the superclass.
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case android.R.id.home: {
                this.getActivity().finish();
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }
    
    @Override
    public final void onClick(final View view) {
        boolean checked = true;
        // Both the select button and the info button open the same device dialog.
        if (view.getId() == R.id.select_chromecast || view.getId() == R.id.selected_chromecast_info) {
            final CastDeviceDialog castDeviceDialog = new CastDeviceDialog();
            // The request code is checked again in onActivityResult.
            castDeviceDialog.setTargetFragment(this, castDeviceRequestCode);
            castDeviceDialog.show(this.getFragmentManager(), "Cast device selection dialog");
        }
        else if (view.getId() == R.id.edit_alarm_time) {
            // The picker starts at the stored hour and minute when editing, otherwise at the
            // current time. The last argument is the negation of AdsState.isPreferredTimeFormat.
            final Calendar time = Calendar.getInstance(Locale.US);
            TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public final void onTimeSet(final int hour, final int minute) {
                    final Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hour);
                    time.set(Calendar.MINUTE, minute);
                    EditAlarmFragment.this.timeButton.setText(AdsState.formatTime(EditAlarmFragment.this.getActivity(), time));
                    EditAlarmFragment.this.alarm.setHour(hour);
                    EditAlarmFragment.this.alarm.setMinute(minute);
                }
            }, this.editing ? this.alarm.getHour() : time.get(Calendar.HOUR_OF_DAY), this.editing ? this.alarm.getMinute() : time.get(Calendar.MINUTE), !AdsState.isPreferredTimeFormat(this.getActivity())).show(this.getFragmentManager(), "");
        }
        else if (view.getId() == R.id.save_alarm_button) {
            // Packs the seven days into the stored format and sets daySelected to 1 if any day is
            // on. Example: with only index 2 on, this gives
            // "false;false;true;false;false;false;false" and daySelected 1.
            String daysText = "";
            int daySelected = 0;
            for (int i = 0; i < 7; ++i) {
                if (this.dayValues.get(i)) {
                    daySelected = 1;
                }
                daysText = daysText + String.valueOf(this.dayValues.get(i));
                if (i < 6) {
                    daysText += ";";
                }
            }
            // Days are validated before the cast device. On either failure a Snackbar anchored to
            // the active switch is shown, and nothing is saved or broadcast.
            if (daySelected == 0) {
                Snackbar.make(this.activeToggle, R.string.alarm_no_days_selected_error, Snackbar.LENGTH_SHORT).show();
            }
            else if (this.alarm.getCastDeviceId() == null) {
                Snackbar.make(this.activeToggle, R.string.alarm_no_cast_device_selected_error, Snackbar.LENGTH_SHORT).show();
            }
            else {
                // The name is always stored as empty.
                this.alarm.setName("");
                this.alarm.setDays(daysText);
                if (this.editing) {
                    this.alarmDao.update(this.alarm);
                }
                else {
                    this.alarmDao.insert(this.alarm);
                }
                // The broadcast is sent after every successful save. It carries a "toast-message"
                // extra only for an active alarm, holding whatever scheduleAlarm returned; an
                // inactive alarm is cancelled instead.
                final Intent intent = new Intent("alarm-saved");
                if (this.alarm.getActive()) {
                    intent.putExtra("toast-message", AlarmScheduler.scheduleAlarm(this.getActivity(), this.alarm));
                }
                else {
                    AlarmScheduler.cancelAlarm(this.getActivity(), this.alarm);
                }
                LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).sendBroadcast(intent);
            }
        }
        else if (view instanceof ToggleButton) {
            // The day's value becomes the opposite of its stored value. For example, if index 3
            // was false, checked stays true and index 3 is set to true. The list is the source of
            // truth, not the toggle's own checked state.
            final int dayIndex = (Integer)view.getTag();
            final boolean wasOn = this.dayValues.get(dayIndex);
            ArrayList<Boolean> days = this.dayValues;
            if (wasOn) {
                checked = false;
            }
            days.set(dayIndex, checked);
        }
    }
    
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The intent is used without a null check. Any result with this code is assumed to carry
        // the dialog's extras. The "no device" flag leaves the current selection unchanged.
        if (requestCode == castDeviceRequestCode && !intent.getBooleanExtra("extra-no-selected-cast-device", false)) {
            // Both the id and the name come from the dialog's extras, and the name is also shown
            // on the info button.
            this.alarm.setCastDeviceId(intent.getStringExtra("extra-selected-cast-device-id"));
            final String deviceName = intent.getStringExtra("extra-selected-cast-device-name");
            this.alarm.setCastDeviceName(deviceName);
            this.castInfoButton.setText(deviceName);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The active switch goes through setAlarmActive. The vibrate switch is only applied once
        // an alarm is bound.
        if (compoundButton.getId() == R.id.alarm_active_toggle) {
            this.setAlarmActive(isChecked);
        }
        else if (compoundButton.getId() == R.id.alarm_vibrate_toggle && this.alarm != null) {
            this.alarm.setVibrate(isChecked);
        }
    }
    
    /**
     * The guard matters because the switches can fire before any alarm is bound.
     */
    private void setAlarmActive(final boolean active) {
        if (this.alarm != null) {
            this.alarm.setActive(active);
        }
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Uses the same seven-entry format as save, so onCreate can hand it back to bindAlarm for
        // parsing.
        String daysText = "";
        for (int i = 0; i < 7; ++i) {
            daysText = daysText + String.valueOf(this.dayValues.get(i));
            if (i < 6) {
                daysText += ";";
            }
        }
        // A new alarm that was never inserted has no id yet.
        if (this.alarm.getId() != null) {
            bundle.putLong("extra-alarm-id", this.alarm.getId());
        }
        bundle.putString("extra-alarm-name", this.alarm.getName());
        bundle.putBoolean("extra-alarm-active", this.alarm.getActive());
        bundle.putInt("extra-alarm-hour", this.alarm.getHour());
        bundle.putInt("extra-alarm-minute", this.alarm.getMinute());
        bundle.putString("extra-alarm-days", daysText);
        bundle.putString("extra-alarm-cast-device-id", this.alarm.getCastDeviceId());
        bundle.putString("extra-alarm-cast-device-name", this.alarm.getCastDeviceName());
        bundle.putBoolean("extra-alarm-vibrate", this.alarm.getVibrate());
        super.onSaveInstanceState(bundle);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // castManager is only assigned in onCreateView and stays null before it, hence the checks
        // in each of these lifecycle methods.
        if (this.castManager != null) {
            this.castManager.addCallback();
        }
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        if (this.castManager != null) {
            this.castManager.removeCallback();
        }
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        if (this.castManager != null) {
            this.castManager.addCallback();
        }
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        if (this.castManager != null) {
            this.castManager.removeCallback();
        }
    }
}
