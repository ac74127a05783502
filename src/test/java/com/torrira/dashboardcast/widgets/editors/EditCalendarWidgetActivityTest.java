/*
 * Checks the calendar widget editor against a fake calendar provider registered under the calendar
 * authority. One test picks the daily view and one of the two device calendars, then reads back
 * the saved rows. The other refuses the calendar permission and expects the editor to close
 * without writing. The calendar list arrives through a loader off the main thread, so the test
 * polls with real sleeps until the choice dialog can open. Starting the activity, confirming and
 * idling the looper come from EditorTestSupport.
 */
package com.torrira.dashboardcast.widgets.editors;

import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.confirm;
import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.SwitchCompat;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.CalendarWidget;
import com.torrira.dashboardcast.database.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditCalendarWidgetActivityTest {

    /** The device's calendars: 4 "Work" and 9 "Home". */
    public static class Calendars extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same two rows, whatever the URI or selection. Columns follow
            // the caller's projection, and addRow throws IllegalArgumentException unless that
            // projection has exactly three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{4, "work", "Work"});
            cursor.addRow(new Object[]{9, "home", "Home"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the latest alert dialog after the click. If the click opened none, this is the
     * previous dialog, which the polling loop relies on.
     */
    private static AlertDialog openDialog(EditCalendarWidgetActivity editor, int button) {
        editor.findViewById(button).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** View type and chosen device calendars are saved on the calendar row. */
    @Test
    public void chosenCalendarsAndTypeAreSaved() throws Exception {
        // Permission is granted before start so the editor can load calendars.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The editor's calendar queries reach the fake provider because it is registered under the
        // calendar authority.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        EditCalendarWidgetActivity editor = EditorTestSupport.startNew(EditCalendarWidgetActivity.class);

        AlertDialog type = openDialog(editor, R.id.calendar_view_choice_button);
        // Item 1 of the view type list is the daily view, as the daily options appearing confirms.
        type.getListView().setItemChecked(1, true);
        type.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.daily_calendar_options).getVisibility());

        ((SwitchCompat) editor.findViewById(R.id.calendar_choice_toggle)).setChecked(false);
        // The choice button does nothing until the loader's calendars have arrived.
        AlertDialog choice = type;
        // Tries up to 300 times, 10 ms apart (about three seconds), until the click opens a dialog
        // other than the type dialog. Real sleeps are needed because idling the main looper does
        // not run the loader's background work.
        for (int i = 0; i < 300 && choice == type; i++) {
            Thread.sleep(10);
            idle();
            choice = openDialog(editor, R.id.calendar_choice_button);
        }
        // Both provider rows are listed.
        assertEquals(2, choice.getListView().getCount());
        // Item 1 is Home, so its id 9 is the value saved.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        confirm(editor);

        Widget widget = DashboardCastApplication.getDaoSession().getWidgetDao().loadAll().get(0);
        CalendarWidget calendar = DashboardCastApplication.getDaoSession().getCalendarWidgetDao().load(widget.getWidgetId());
        assertEquals("calendar", widget.getType());
        assertEquals("daily", calendar.getCalendarType());
        assertTrue(calendar.getSelectCalendars());
        assertEquals("9", calendar.getSelectedCalendars());
        // The daily range was left untouched, so it is saved as 0 to 23.
        assertEquals(0, (int) calendar.getDailyCalendarStart());
        assertEquals(23, (int) calendar.getDailyCalendarEnd());
        assertEquals(widget.getId(), calendar.getWidgetId());
    }

    /** Refusing the calendar permission closes the editor without saving. */
    @Test
    public void refusedPermissionFinishes() {
        EditCalendarWidgetActivity editor = EditorTestSupport.startNew(EditCalendarWidgetActivity.class);
        // With no grant, answering request code 1 with a denial finishes the editor.
        editor.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(editor.isFinishing());
        assertTrue(DashboardCastApplication.getDaoSession().getCalendarWidgetDao().loadAll().isEmpty());
    }
}
