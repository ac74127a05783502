/*
 * Tests the home screen's widget list under Robolectric by saving widgets straight to the
 * database, starting the activity and reading its cards. Each widget is a generic Widget row plus
 * a typed row, here ClockWidget or BreakWidget, linked by id. The tests check that adding and
 * deleting keep both rows in step. Dialogs, popup menus and started activities are reached through
 * Robolectric shadows, and idle() follows each UI action so queued main-thread work has run.
 */
package com.torrira.dashboardcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrira.dashboardcast.database.BreakWidget;
import com.torrira.dashboardcast.database.ClockWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.widgets.editors.EditBreakWidgetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then flushes
     * whatever it posted.
     */
    private static DashboardCastActivity start() {
        DashboardCastActivity home = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        idle();
        return home;
    }

    private static LinearLayout cards(DashboardCastActivity home) {
        return (LinearLayout) home.findViewById(R.id.current_widgets_container);
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.widget_element_title)).getText().toString();
    }

    /**
     * Inserts the ClockWidget first so that its id exists for the clock-typed Widget row that
     * points to it. Returns the id the DAO gave that Widget on insert.
     */
    private static long saveClock(String name, int position) {
        DaoSession session = DashboardCastApplication.getDaoSession();
        ClockWidget clock = new ClockWidget();
        session.getClockWidgetDao().insert(clock);
        Widget widget = new Widget(null, clock.getId(), name, "clock", position, 1);
        session.getWidgetDao().insert(widget);
        return widget.getId();
    }

    /**
     * Opens the card's overflow menu, then calls the newest popup's listener with the chosen item,
     * as a tap on it would.
     */
    private static void openCardMenu(View card, int item) {
        card.findViewById(R.id.widget_contextual_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void startShowsTheWelcomeCardOrTheWidgetsInPositionOrder() {
        DashboardCastActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.welcome_view).getVisibility());
        assertEquals(0, cards(empty).getChildCount());

        // Saved out of order, so the checks below prove that cards follow the position field and
        // not insertion order.
        saveClock("Second", 1);
        saveClock("First", 0);
        DashboardCastActivity home = start();
        assertEquals(View.GONE, home.findViewById(R.id.welcome_view).getVisibility());
        assertEquals("First", title(cards(home).getChildAt(0)));
        assertEquals("Second", title(cards(home).getChildAt(1)));
        assertEquals("Clock widget", ((TextView) cards(home).getChildAt(1).findViewById(R.id.widget_type)).getText().toString());
    }

    @Test
    public void addingAWidgetFromTheTypeListShowsItAtTheEnd() {
        saveClock("Kitchen", 0);
        DashboardCastActivity home = start();
        home.findViewById(R.id.new_widget_button).performClick();
        idle();
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = types.getRecyclerView();
        // clock, weather, RSS, calendar, stocks, audio, map, note, break
        assertEquals(9, list.getAdapter().getItemCount());
        // Measuring and laying out makes the RecyclerView create its row views; without this,
        // getChildAt returns null. The tall area lets the ninth row, break, be laid out too.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(8).performClick();
        idle();

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(EditBreakWidgetActivity.class.getName(), editor.getComponent().getClassName());
        // Built from the exact intent home fired, so the editor sees the same extras.
        EditBreakWidgetActivity breakEditor = Robolectric.buildActivity(EditBreakWidgetActivity.class, editor).setup().get();
        ((EditText) breakEditor.findViewById(R.id.widget_name)).setText("Right column");
        shadowOf(breakEditor).clickMenuItem(R.id.confirm_screen);
        idle();

        assertEquals(2, cards(home).getChildCount());
        assertEquals("Right column", title(cards(home).getChildAt(1)));
        // The new row loads second, and position 1 puts it after Kitchen at position 0.
        Widget saved = DashboardCastApplication.getDaoSession().getWidgetDao().loadAll().get(1);
        assertEquals(Integer.valueOf(1), saved.getPosition());
        BreakWidget breakWidget = DashboardCastApplication.getDaoSession().getBreakWidgetDao().load(saved.getWidgetId());
        // The typed row links back to its Widget, so each side holds the other's id.
        assertEquals(saved.getId(), breakWidget.getWidgetId());
    }

    @Test
    public void cardMenuEditsOrDeletesTheWidgetAndItsTypedRow() {
        long widgetId = saveClock("Office", 0);
        DashboardCastActivity home = start();

        openCardMenu(cards(home).getChildAt(0), R.id.edit_widget);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals("com.torrira.dashboardcast.widgets.editors.EditClockWidgetActivity", edit.getComponent().getClassName());
        // -1 is the fallback when the extra is missing, so a match proves the editor got this
        // widget's id.
        assertEquals(widgetId, edit.getLongExtra("edit_id", -1));

        DaoSession session = DashboardCastApplication.getDaoSession();
        // Loaded before deleting, so the typed row's id is still at hand after the rows are gone.
        Widget widget = session.getWidgetDao().load(widgetId);
        openCardMenu(cards(home).getChildAt(0), R.id.delete_widget);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(session.getWidgetDao().load(widgetId));
        assertNotNull(session.getClockWidgetDao().load(widget.getWidgetId()));

        openCardMenu(cards(home).getChildAt(0), R.id.delete_widget);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(session.getWidgetDao().load(widgetId));
        // Confirming also removes the typed row, and with no widgets left the welcome card
        // returns.
        assertNull(session.getClockWidgetDao().load(widget.getWidgetId()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.welcome_view).getVisibility());
    }
}
