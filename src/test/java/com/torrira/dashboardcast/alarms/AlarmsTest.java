/*
 * Walks alarms end to end: creating one through the menu and editor, toggling and deleting it from
 * the list, rescheduling after boot, firing it into the countdown screen and on to casting, and
 * computing the next trigger. Every test uses the same AlarmDao from the application's session and
 * the shadow AlarmManager. Most assertions compare the scheduled time against expectedTrigger.
 * Started activities and dialogs are never launched for real: each step takes the recorded intent
 * or the latest dialog, builds the next screen from it, and idles the main looper between steps so
 * that posted work runs.
 */
package com.torrira.dashboardcast.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.CastTest;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Alarm;
import com.torrira.dashboardcast.database.AlarmDao;
import com.torrira.dashboardcast.dialogs.CastDeviceDialog;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.CastNotificationService;
import com.torrira.dashboardcast.utils.WakeLockHolder;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Application app;
    private AlarmDao alarmDao;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmDao = DashboardCastApplication.getDaoSession().getAlarmDao();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The holder is static; clearing it makes the fire tests see only the lock taken for this
        // test's alarm.
        WakeLockHolder.wakeLock = null;
    }

    @Test
    public void addsAnAlarmFromTheMainMenu() {
        DashboardCastActivity home = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        // The menu item only records an intent, so the list screen is built from that intent.
        shadowOf(home).clickMenuItem(R.id.action_see_alarms);
        AlarmManagerActivity list = Robolectric.buildActivity(AlarmManagerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        list.findViewById(R.id.new_alarm_button).performClick();
        EditAlarmActivity editor = Robolectric.buildActivity(EditAlarmActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();

        // The time field opens a dialog holding a time picker; find walks the dialog's views to
        // reach the picker, and OK sets 07:30.
        editor.findViewById(R.id.edit_alarm_time).performClick();
        idle();
        AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(timeDialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each day toggle sits in its own child container; toggling children 1 and 3 shows up as
        // true at indexes 1 and 3 of the saved days string.
        ViewGroup days = (ViewGroup) editor.findViewById(R.id.day_toggles_container);
        ((ViewGroup) days.getChildAt(1)).getChildAt(0).performClick();
        ((ViewGroup) days.getChildAt(3)).getChildAt(0).performClick();
        // The device dialog lists one device; choosing row 0 and pressing OK fills in that
        // device's id and name.
        editor.findViewById(R.id.select_chromecast).performClick();
        idle();
        CastDeviceDialog devices = (CastDeviceDialog) editor.getFragmentManager().findFragmentByTag("Cast device selection dialog");
        ListView deviceList = (ListView) devices.getDialog().findViewById(R.id.cast_device_list);
        deviceList.performItemClick(deviceList.getChildAt(0), 0, 0);
        ((AlertDialog) devices.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Vibrate is toggled once, and the saved value reads false, so the editor starts with
        // vibrate on.
        editor.findViewById(R.id.alarm_vibrate_toggle).performClick();
        editor.findViewById(R.id.save_alarm_button).performClick();
        idle();

        Alarm saved = alarmDao.loadAll().get(0);
        // The format is hour:minute, days, device id, device name, active, vibrate.
        assertEquals("07:30 false;true;false;true;false;false;false stand-in-cast-device Living Room TV true false",
                String.format("%02d:%02d %s %s %s %s %s", saved.getHour(), saved.getMinute(), saved.getDays(),
                        saved.getCastDeviceId(), saved.getCastDeviceName(), saved.getActive(), saved.getVibrate()));
        ScheduledAlarm scheduled = alarmManager.peekNextScheduledAlarm();
        // The scheduled alarm must fire at the expected time and carry the saved row id under
        // extra-alarm-id.
        assertEquals(expectedTrigger(saved), scheduled.triggerAtTime);
        assertEquals((long) saved.getId(), shadowOf(scheduled.operation).getSavedIntent().getLongExtra("extra-alarm-id", -1));
        assertTrue(editor.isFinishing());
        // The list shows the time in 12-hour form, so 7:30 reads 07:30 AM.
        assertEquals("07:30 AM", ((TextView) rows(list).getChildAt(0).findViewById(R.id.alarm_time)).getText().toString());
    }

    @Test
    public void listTogglesAndDeletesAnAlarm() {
        // An active alarm for every day at 08:00.
        Alarm alarm = insert(true, "true;true;true;true;true;true;true", 8, 0);
        AlarmManagerActivity list = Robolectric.buildActivity(AlarmManagerActivity.class).setup().get();
        idle();
        View row = rows(list).getChildAt(0);
        Switch active = (Switch) row.findViewById(R.id.alarm_active_toggle);

        // Switching off stores the alarm as inactive and cancels its scheduled alarm; switching
        // back on reschedules it at the same expected trigger.
        active.performClick();
        assertFalse(alarmDao.loadAll().get(0).getActive());
        assertNull(alarmManager.peekNextScheduledAlarm());
        active.performClick();
        assertTrue(alarmDao.loadAll().get(0).getActive());
        assertEquals(expectedTrigger(alarm), alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // A long press asks to delete; confirming removes the row and its scheduled alarm, and the
        // welcome view returns once the list is empty.
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, alarmDao.loadAll().size());
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertEquals(View.VISIBLE, list.findViewById(R.id.welcome_view).getVisibility());
    }

    @Test
    public void bootReschedulesOnlyTheActiveAlarms() {
        // Only the first alarm is active; the inactive one is set for every day, so it would be
        // scheduled if the active flag were ignored.
        Alarm on = insert(true, "false;true;true;true;true;true;false", 6, 15);
        insert(false, "true;true;true;true;true;true;true", 9, 0);

        // The broadcast reaches the receivers registered for boot, and idling lets their work
        // finish.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ScheduledAlarm> scheduled = alarmManager.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(expectedTrigger(on), scheduled.get(0).triggerAtTime);
        assertEquals((long) on.getId(), shadowOf(scheduled.get(0).operation).getSavedIntent().getLongExtra("extra-alarm-id", -1));
    }

    @Test
    public void firedAlarmCountsDownThenCastsToTheDevice() throws Exception {
        ActivityController<AlarmActivity> alarmScreen = fire();
        TextView countdown = (TextView) alarmScreen.get().findViewById(R.id.cast_countdown);
        // The countdown starts at 9 seconds, and the screen holds a wake lock while it runs.
        assertEquals("Casting to Living Room TV in 9 seconds", countdown.getText().toString());
        assertTrue(WakeLockHolder.wakeLock.isHeld());

        // Advancing the looper clock by 9 seconds runs the countdown's posted steps until it
        // starts the cast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        Intent cast = shadowOf(alarmScreen.get()).getNextStartedActivity();
        assertEquals(DashboardCastActivity.class.getName(), cast.getComponent().getClassName());
        assertTrue(cast.getBooleanExtra("extra-triggered-by-alarm", false));
        assertEquals("stand-in-cast-device", cast.getStringExtra("extra-alarm-cast-device-id"));
        assertEquals("Living Room TV", cast.getStringExtra("extra-alarm-cast-device-name"));
        assertTrue(alarmScreen.get().isFinishing());

        // the home screen, opened when no screen listens for routes, connects to the alarm's device and sends the widgets
        CastManager.getInstance().removeCallback();
        // The home screen is built from the intent the alarm screen started, so it gets the
        // alarm's device id and name.
        Robolectric.buildActivity(DashboardCastActivity.class, cast).setup();
        idle();
        // A connection starts the notification service; the service is built and started by hand,
        // because the shadow only records started services.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("connected: the notification service starts", service);
        Robolectric.buildService(CastNotificationService.class, service).create().startCommand(0, 1);
        // Sending the widgets may finish on another thread, so the loop polls up to 200 times with
        // 10 ms sleeps and idles in between.
        for (int i = 0; i < 200 && CastTest.lastSent("widgets") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(CastManager.getInstance().isConnected());
        assertNotNull("widgets sent", CastTest.lastSent("widgets"));
    }

    @Test
    public void cancelStopsTheCountdownAndReleasesTheWakeLock() {
        ActivityController<AlarmActivity> alarmScreen = fire();
        // The lock object itself is kept, so the later check does not depend on what the holder
        // field points to.
        android.os.PowerManager.WakeLock lock = WakeLockHolder.wakeLock;

        alarmScreen.get().findViewById(R.id.cancel_alarm_auto_cast_button).performClick();
        // 15 seconds is well past the 9-second countdown, so a countdown still running would have
        // started the cast by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertFalse(lock.isHeld());
        assertNull(shadowOf(alarmScreen.get()).getNextStartedActivity());
    }

    @Test
    public void nextTriggerIsTheFirstChosenWeekdayAtTheAlarmTime() {
        // Each weekday is used as a chosen day, with the alarm time 61 minutes before and after
        // now, so both the later-today and already-passed cases are covered.
        for (int day = 0; day < 7; day++) {
            for (int shift : new int[]{-61, 61}) {
                Calendar at = Calendar.getInstance();
                at.add(Calendar.MINUTE, shift);
                String[] days = "false;false;false;false;false;false;false".split(";");
                days[day] = "true";
                // A second chosen day, three days on with wraparound: day 5 adds day 1.
                days[(day + 3) % 7] = "true";
                Alarm alarm = insert(true, String.join(";", days), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));

                AlarmScheduler.scheduleAlarm(app, alarm);

                // getNextScheduledAlarm removes the alarm from the shadow's queue, unlike peek, so
                // each iteration reads the alarm it has just scheduled.
                assertEquals(expectedTrigger(alarm), alarmManager.getNextScheduledAlarm().triggerAtTime);
            }
        }
    }

    @Test
    public void editorSavesOnlyWithADayAndADevice() {
        // An editor for a new alarm, marked by is_edit set to false.
        ActivityController<EditAlarmActivity> controller = Robolectric.buildActivity(EditAlarmActivity.class,
                new Intent(app, EditAlarmActivity.class).putExtra("is_edit", false)).setup();
        idle();
        // Saving with nothing chosen, and then with only a day chosen, stores nothing: both a day
        // and a device are needed.
        controller.get().findViewById(R.id.save_alarm_button).performClick();
        ViewGroup days = (ViewGroup) controller.get().findViewById(R.id.day_toggles_container);
        ((ViewGroup) days.getChildAt(0)).getChildAt(0).performClick();
        controller.get().findViewById(R.id.save_alarm_button).performClick();
        assertEquals(0, alarmDao.loadAll().size());

        // a new alarm survives a rotation and is still inserted as new
        controller.recreate();
        idle();
        // After recreate the old fragment is gone, so the fragment is looked up again by its id.
        EditAlarmFragment fragment = (EditAlarmFragment) controller.get().getFragmentManager().findFragmentById(R.id.edit_alarm_fragment);
        ((ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.day_toggles_container)).getChildAt(0)).getChildAt(0).performClick();
        // Feeds a device choice straight into the fragment as the result for request 1000.
        fragment.onActivityResult(1000, 0, new Intent().putExtra("extra-selected-cast-device-id", "tv").putExtra("extra-selected-cast-device-name", "TV"));
        ((android.widget.CompoundButton) controller.get().findViewById(R.id.alarm_active_toggle)).setChecked(false);
        controller.get().findViewById(R.id.save_alarm_button).performClick();
        idle();

        // Exactly one row after the rotation shows the alarm was inserted once, as a new alarm.
        assertEquals(1, alarmDao.loadAll().size());
        assertFalse(alarmDao.loadAll().get(0).getActive());
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    /**
     * Inserts an all-week 06:45 alarm, schedules it, fires it through the shadow, and builds the
     * alarm screen from the activity intent that firing started, so callers begin at a running
     * countdown.
     */
    private ActivityController<AlarmActivity> fire() {
        Alarm alarm = insert(true, "true;true;true;true;true;true;true", 6, 45);
        AlarmScheduler.scheduleAlarm(app, alarm);
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, shown).setup();
        idle();
        return controller;
    }

    /**
     * The id is passed as null, so the DAO assigns one on insert; callers read it back through
     * getId on the returned object.
     */
    private Alarm insert(boolean active, String days, int hour, int minute) {
        Alarm alarm = new Alarm(null, "", active, hour, minute, days, "stand-in-cast-device", "Living Room TV", true);
        alarmDao.insert(alarm);
        return alarm;
    }

    /** The first chosen weekday from this minute on, at the alarm's time. */
    private static long expectedTrigger(Alarm alarm) {
        // The days string is indexed from Sunday at 0, because DAY_OF_WEEK runs from 1 for Sunday
        // to 7 for Saturday.
        String[] days = alarm.getDays().split(";");
        Calendar c = Calendar.getInstance();
        // Zeroing seconds and milliseconds makes an alarm set for the current minute count as not
        // yet passed.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long thisMinute = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        c.set(Calendar.MINUTE, alarm.getMinute());
        // Example: it is Monday 09:00 and the alarm is at 08:00 with only Wednesday chosen. Monday
        // 08:00 is before this minute, Tuesday is not chosen, so the result is Wednesday 08:00.
        while (c.getTimeInMillis() < thisMinute || !Boolean.parseBoolean(days[c.get(Calendar.DAY_OF_WEEK) - 1])) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    private static ListView rows(AlarmManagerActivity list) {
        return (ListView) list.findViewById(R.id.alarms_list);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs every task queued on the main looper that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
