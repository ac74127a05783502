/*
 * Shows the stored alarms in a list, lets the user switch each one on or off, open it or delete
 * it, and keeps the list current through local broadcasts. onCreateView connects the adapter to
 * the alarms field, fills it through reloadAlarms and registers two receivers that both reload;
 * onDestroyView unregisters them. Row actions write through the DAO and AlarmScheduler. A delete
 * sends "alarm-dissmissed", which comes back into alarmDismissedReceiver and reloads the list. The
 * hosting activity must implement AlarmListListener, which handles new-alarm requests and row
 * clicks and reports whether selection highlighting is on.
 */
package com.torrira.dashboardcast.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.adapter.ListAdapterUtils;
import com.torrira.dashboardcast.database.Alarm;
import com.torrira.dashboardcast.database.AlarmDao;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public final class AlarmListFragment extends Fragment implements OnClickListener {
    /**
     * Replaced as a whole by reloadAlarms; the adapter gets this initial instance in onCreateView
     * and later contents only through replaceItems.
     */
    List<Alarm> alarms = new ArrayList<>();
    private AlarmListListener listener;
    private ListView alarmsList;
    private TextView welcomeView;
    private AlarmDao alarmDao;
    AlarmAdapter adapter;
    public boolean editable = true;
    private CoordinatorLayout coordinatorLayout;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarms_list_fragment, container, false);

        // The DAO comes from the application-wide session, so this list sees the same rows that
        // AlarmScheduler and the editor read and write.
        alarmDao = DashboardCastApplication.getDaoSession().getAlarmDao();

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        FloatingActionButton newAlarmButton = (FloatingActionButton) view.findViewById(R.id.new_alarm_button);
        alarmsList = (ListView) view.findViewById(R.id.alarms_list);

        welcomeView = (TextView) view.findViewById(R.id.welcome_view);

        // The fragment itself is the click listener; onClick reacts only to this button's id.
        newAlarmButton.setOnClickListener(this);
        // The adapter must exist before reloadAlarms runs, because that method passes it to
        // replaceItems and calls notifyDataSetChanged on it.
        adapter = new AlarmAdapter(getActivity(), alarms);
        alarmsList.setAdapter(adapter);
        reloadAlarms();
        // Both receivers are registered on the application context and unregistered on the same
        // one in onDestroyView, so each view lifetime holds one registration. The action strings
        // must match the senders' exactly, including their spelling.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(alarmDismissedReceiver, new IntentFilter("alarm-dissmissed"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(alarmSavedReceiver, new IntentFilter("alarm-saved"));
        return view;
    }

    /**
     * Runs when an alarm has been saved elsewhere. It shows the optional "toast-message" extra as
     * a snackbar, then reloads so the list shows the new or changed row.
     */
    BroadcastReceiver alarmSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("toast-message");
            if (message != null) {
                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
            }

            reloadAlarms();
        }
    };

    /**
     * Reads every row again and passes a fresh ArrayList of them to replaceItems for the adapter.
     * With at least one alarm it refreshes, shows the list and hides the welcome text. With none
     * it only makes the welcome text visible.
     */
    private void reloadAlarms() {
        alarms = alarmDao.loadAll();
        ListAdapterUtils adapterUtils = new ListAdapterUtils();
        adapterUtils.replaceItems(adapter, new ArrayList<>(alarms));

        if (alarms.size() > 0) {
            adapter.notifyDataSetChanged();
            alarmsList.setVisibility(View.VISIBLE);
            welcomeView.setVisibility(View.GONE);
        }
        else {
            welcomeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fired by the delete confirmation in AlarmAdapter, and by any other sender of
     * "alarm-dissmissed".
     */
    BroadcastReceiver alarmDismissedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAlarms();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement AlarmListListener,
        // so hosting this fragment elsewhere needs that interface.
        listener = (AlarmListListener) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the two registrations in onCreateView; without it, receivers from a destroyed
        // view would keep calling reloadAlarms on its old widgets.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(alarmDismissedReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(alarmSavedReceiver);
    }

    public interface AlarmListListener {
        void onNewAlarmRequested();

        void onAlarmClicked(Alarm alarm);

        boolean isSelectionActive();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_alarm_button) {
            listener.onNewAlarmRequested();
        }
    }

    /**
     * Builds each row from one Alarm: the time text, an active switch, a strip of weekday labels,
     * and click and long-click handlers. Rows are recycled through convertView, so every piece of
     * row state is set on each call rather than only on first inflate.
     */
    public final class AlarmAdapter extends ArrayAdapter<Alarm> {
        public AlarmAdapter(Context context, List<Alarm> alarms) {
            super(context, R.layout.alarm_list_row_layout, alarms);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_list_row_layout, null);
            }

            // The checked state is set by the row click listener when selection is active. Both
            // branches set a background because a recycled view may still carry the other one.
            if (alarmsList.isItemChecked(position)) {
                convertView.setBackgroundColor(0xffe3f2fd);
            }
            else {
                TypedValue outValue = new TypedValue();
                // Resolves the theme's selectableItemBackground attribute to a drawable resource
                // id, giving unchecked rows the platform's default touch feedback.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                convertView.setBackgroundResource(outValue.resourceId);
            }

            final Alarm alarm = getItem(position);

            if (alarm != null) {
                TextView alarmTimeField = (TextView) convertView.findViewById(R.id.alarm_time);
                final Switch activeSwitch = (Switch) convertView.findViewById(R.id.alarm_active_toggle);
                LinearLayout alarmDaysLayout = (LinearLayout) convertView.findViewById(R.id.alarm_days);

                if (alarmTimeField != null) {
                    // Only the hour and minute of today's calendar are replaced, so the formatted
                    // text shows the alarm's clock time and the date plays no part.
                    Calendar timeToDisplay = Calendar.getInstance();
                    timeToDisplay.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                    timeToDisplay.set(Calendar.MINUTE, alarm.getMinute());

                    alarmTimeField.setText(com.torrira.dashboardcast.utils.AdsState.formatTime(getActivity(), timeToDisplay));
                }

                if (activeSwitch != null) {
                    activeSwitch.setChecked(alarm.getActive());
                    // A click listener is used rather than a checked-change listener, so the
                    // setChecked call above while binding a row does not write to the database or
                    // schedule anything.
                    activeSwitch.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is set on the alarm before scheduleAlarm runs, because
                            // scheduleAlarm does nothing and returns empty text for an inactive
                            // alarm.
                            alarm.setActive(activeSwitch.isChecked());
                            alarmDao.update(alarm);

                            if (activeSwitch.isChecked()) {
                                String toastNotification = AlarmScheduler.scheduleAlarm(getActivity(), alarm);
                                Snackbar.make(coordinatorLayout, toastNotification, Snackbar.LENGTH_SHORT).show();
                            }
                            else {
                                AlarmScheduler.cancelAlarm(getActivity(), alarm);
                            }
                        }
                    });
                }

                if (alarmDaysLayout != null) {
                    // Cleared first because a recycled row may still hold the previous alarm's day
                    // labels.
                    alarmDaysLayout.removeAllViews();

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(Utils.getMargin(getActivity()), 0, Utils.getMargin(getActivity()), 0);
                    String[] weekdays = getResources().getStringArray(R.array.weekday_short_array);
                    // Days are ";"-separated flags, and position x pairs with weekdays[x]. For
                    // example, "false;true;false;false;false;false;false" gives seven labels with
                    // only the second underlined. parseBoolean reads anything but "true" (in any
                    // case) as false.
                    String[] alarmDays = alarm.getDays().split(";");

                    for (int x = 0; x < alarmDays.length; x++) {
                        final boolean enabled = Boolean.parseBoolean(alarmDays[x]);
                        TextView day = new TextView(getActivity());
                        day.setText(weekdays[x].toUpperCase());

                        // Disabled days get one text colour; enabled days get another, plus an
                        // underline.
                        if (!enabled){
                            day.setTextColor(0xFFBDBDBD);
                        }
                        else {
                            day.setTextColor(0xFF757575);
                            day.setPaintFlags(day.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }

                        alarmDaysLayout.addView(day, layoutParams);
                    }
                }

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With selection active the list switches to single choice and checks this
                        // position, so getView paints the highlight when rows redraw; otherwise
                        // choice mode NONE drops the checks. The listener gets the alarm in both
                        // cases.
                        if (listener.isSelectionActive()) {
                            alarmsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            alarmsList.setItemChecked(position, true);
                        }
                        else {
                            alarmsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        }

                        listener.onAlarmClicked(alarm);
                    }
                });

                // A long press asks for confirmation before deleting. Returning true marks the
                // press as consumed, so the row's click listener does not also fire.
                convertView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.alarm_edit_delete_alarm_confirmation)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletes the row, cancels its pending wakeup and confirms
                                        // with a snackbar. The broadcast then makes
                                        // alarmDismissedReceiver reload the list, and it also
                                        // closes EditAlarmActivity if one is listening.
                                        alarmDao.delete(alarm);
                                        AlarmScheduler.cancelAlarm(getActivity(), alarm);
                                        Snackbar.make(coordinatorLayout, R.string.alarm_delete_success,
                                                Snackbar.LENGTH_SHORT).show();
                                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("alarm-dissmissed"));
                                    }
                                })
                                .setNegativeButton(R.string.no, null);
                        builder.show();
                        return true;
                    }
                });
            }

            return convertView;
        }
    }
}
