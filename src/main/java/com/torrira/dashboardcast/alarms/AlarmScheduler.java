/*
 * Turns stored alarms into AlarmManager wakeups and handles them when they fire. scheduleAlarm
 * finds the next enabled weekday and time, packs every alarm field into extras of an explicit
 * broadcast back to this receiver, and keys the PendingIntent by alarm id. onReceive with no
 * action reads those extras back, wakes the screen, starts AlarmActivity if the alarm is active,
 * and a minute later schedules the next occurrence. Any intent that carries an action instead
 * reschedules every stored alarm. cancelAlarm removes a wakeup by rebuilding a matching
 * PendingIntent.
 */
package com.torrira.dashboardcast.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Alarm;
import com.torrira.dashboardcast.database.AlarmDao;
import com.torrira.dashboardcast.database.DatabaseHelper;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.WakeLockHolder;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlarmScheduler extends BroadcastReceiver {

    /**
     * The platform creates receivers through a public no-argument constructor.
     */
    public AlarmScheduler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents built by scheduleAlarm are explicit and have no action, so a null action marks a
        // fired alarm; any other intent goes to rescheduleAll.
        if (intent.getAction() == null) {
            //Release wakelock if it already exists.
            if (null != WakeLockHolder.wakeLock) {
                // The lock lives in a static holder and is released before a new one is taken, so
                // consecutive alarms do not stack locks.
                WakeLockHolder.wakeLock.release();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //Acquire a new wakelock that wakes the device and turns the screen on
            WakeLockHolder.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Dashboard Cast");
            WakeLockHolder.wakeLock.acquire();

            // The extras exist only on intents built by scheduleAlarm, which is the only source
            // the null-action branch expects.
            Bundle extras = intent.getExtras();
            final boolean active = extras.getBoolean("extra-alarm-active");
            final int hour = extras.getInt("extra-alarm-hour");
            final int minute = extras.getInt("extra-alarm-minute");
            final String castDeviceId = extras.getString("extra-alarm-cast-device-id");
            final String castDeviceName = extras.getString("extra-alarm-cast-device-name");
            final boolean vibrate = extras.getBoolean("extra-alarm-vibrate");
            // The alarm is rebuilt from the extras rather than read from the database, so the
            // reschedule uses the values captured when it was scheduled.
            final Alarm alarm = new Alarm();
            alarm.setId(intent.getExtras().getLong("extra-alarm-id"));
            alarm.setActive(intent.getExtras().getBoolean("extra-alarm-active"));
            alarm.setName(intent.getExtras().getString("extra-alarm-name"));
            alarm.setActive(intent.getExtras().getBoolean("extra-alarm-active"));
            alarm.setHour(hour);
            alarm.setMinute(minute);
            alarm.setDays(intent.getExtras().getString("extra-alarm-days"));
            alarm.setCastDeviceId(castDeviceId);
            alarm.setCastDeviceName(castDeviceName);
            alarm.setVibrate(vibrate);

            if (active) {
                Intent alarmIntent = new Intent(context, AlarmActivity.class);
                alarmIntent.putExtra("extra-alarm-hour", hour);
                alarmIntent.putExtra("extra-alarm-minute", minute);
                alarmIntent.putExtra("extra-alarm-cast-device-id", castDeviceId);
                alarmIntent.putExtra("extra-alarm-cast-device-name", castDeviceName);
                alarmIntent.putExtra("extra-alarm-vibrate", vibrate);
                // Starting an activity from a receiver's non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmIntent);
            }
            // Schedule the next occurrence of this alarm after one minute.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay matters because scheduleAlarm treats an alarm as still due today
                    // while the current minute is at or before its minute. Rescheduling within the
                    // firing minute would pick that same time again. The Handler posts to the
                    // looper of the thread running onReceive.
                    AlarmScheduler.scheduleAlarm(context, alarm);
                }
            }, 1000 * 60);
        }
        else {
            // Reschedule all stored alarms.
            rescheduleAll(context);
        }
    }

    /**
     * Inactive alarms are skipped inside scheduleAlarm, so passing every row here is enough.
     */
    private static void rescheduleAll(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        AlarmDao alarmDao = DashboardCastApplication.getDaoSession().getAlarmDao();
        List<Alarm> alarms = alarmDao.loadAll();
        for (Alarm alarm : alarms) {
            scheduleAlarm(context, alarm);
        }
    }

    /**
     * Returns the snackbar text describing how far away the alarm is, or an empty string when the
     * alarm is inactive and nothing is scheduled.
     */
    public static String scheduleAlarm(Context context, Alarm alarm) {
        String toastMessage = "";

        if (alarm.getActive()) {
            // Locale.US fixes Sunday as the first day of the week. DAY_OF_WEEK - 1 then runs
            // Sunday 0 to Saturday 6, the same indexing as the days string, and the later week and
            // day sets stay within a Sunday-start week.
            final Calendar now = Calendar.getInstance(Locale.US);
            now.setTimeInMillis(System.currentTimeMillis());
            final int today = now.get(Calendar.DAY_OF_WEEK) - 1;
            final int nowHour = now.get(Calendar.HOUR_OF_DAY);
            final int nowMinute = now.get(Calendar.MINUTE);
            final int hour = alarm.getHour();
            final int minute = alarm.getMinute();
            // The equal minute counts as later, so an alarm set for the current minute is still
            // due today.
            final boolean laterToday = nowHour < hour || nowHour == hour && nowMinute <= minute;

            final String[] alarmDays = alarm.getDays().split(";");
            // minDayInWeek is the first enabled day, todayOrAfterToday the first enabled day at or
            // after today, and tomorrow the first enabled day strictly after today (not
            // necessarily the next day). Each stays -1 when no day qualifies.
            int minDayInWeek = -1;
            int todayOrAfterToday = -1;
            int tomorrow = -1;
            for (int x = 0; x < alarmDays.length; x++) {
                final boolean enabled = Boolean.parseBoolean(alarmDays[x]);

                if (enabled) {
                    if (minDayInWeek == -1) {
                        minDayInWeek = x;
                    }
                    if (today == x) {
                        todayOrAfterToday = x;
                    }
                    if (today < x) {
                        if (todayOrAfterToday == -1) {
                            todayOrAfterToday = x;
                        }
                        if (tomorrow == -1) {
                            tomorrow = x;
                        }
                    }
                }
            }

            // Example: Monday and Wednesday enabled (indexes 1 and 3), Tuesday (2) at 10:00, alarm
            // at 07:00. Then todayOrAfterToday = tomorrow = 3, nothing is crossed, upcomingDay =
            // 3, and the result is Wednesday 07:00.
            final boolean crossedUpcomingReminder = todayOrAfterToday == today && !laterToday;
            final int upcomingDay = crossedUpcomingReminder ? tomorrow : todayOrAfterToday;
            // Example: same days, Wednesday (3) at 08:00, alarm at 07:00. Then todayOrAfterToday =
            // 3 but the time has passed, so upcomingDay = tomorrow = -1. Since -1 < 3, nextWeek
            // holds and nextDay = minDayInWeek = 1, giving next Monday 07:00.
            final boolean nextWeek = upcomingDay < today;
            final int nextDay = nextWeek ? minDayInWeek : upcomingDay;

            Calendar alarmTime = Calendar.getInstance(Locale.US);
            alarmTime.setTimeInMillis(System.currentTimeMillis());
            if (nextWeek) {
                // A lenient Calendar (the default) carries the added week into the next month or
                // year when needed.
                alarmTime.set(Calendar.WEEK_OF_MONTH, alarmTime.get(Calendar.WEEK_OF_MONTH) + 1);
            }
            alarmTime.set(Calendar.DAY_OF_WEEK, nextDay + 1);
            alarmTime.set(Calendar.HOUR_OF_DAY, hour);
            alarmTime.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed so the alarm fires at the start of its minute.
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmScheduler.class);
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

            // The alarm id is the request code, and FLAG_CANCEL_CURRENT drops any earlier
            // PendingIntent for that id, so rescheduling never leaves an old one carrying stale
            // extras.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarm.getId().intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // setAlarmClock fires exactly and marks the alarm as a user-visible clock alarm. On
            // KitKat setExact avoids the batching that plain set may apply from that release on.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime.getTimeInMillis(), alarmIntent), alarmIntent);
            }
            else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
            }
            else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
            }

            // The duration is measured from the now captured at the start of the method. An empty
            // formatted duration selects the "set for now" message instead of the timed one.
            String durationStr = AdsState.formatDurationMillis(context, alarmTime.getTimeInMillis() - now.getTimeInMillis());
            if (durationStr.equals("")) {
                toastMessage = context.getResources().getString(R.string.alarm_set_for_now);
            }
            else {
                toastMessage = context.getResources().getString(R.string.alarm_set_for_time,
                        durationStr);
            }
        }

        return toastMessage;
    }

    /**
     * Intent matching ignores extras, so an intent with the same component and request code as the
     * one in scheduleAlarm matches the scheduled wakeup.
     */
    public static void cancelAlarm(Context context, Alarm alarm) {
        Intent alarm_intent = new Intent(context, AlarmScheduler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getId().intValue(), alarm_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Guards against getSystemService returning no AlarmManager.
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }
    }
}
