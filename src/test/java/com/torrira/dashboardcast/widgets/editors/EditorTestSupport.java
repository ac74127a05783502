/*
 * Shared helpers for the editor tests. They start an editor with the intent extras for new or edit
 * mode, press the confirm menu item, and drain the main looper. Each instance also collects the
 * toast-message extra of every finish-widget-edit local broadcast. The static helpers need no
 * instance; only the toasts list does.
 */
package com.torrira.dashboardcast.widgets.editors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torrira.dashboardcast.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts editors the way DashboardFragment does and records the finish-widget-edit broadcast. */
final class EditorTestSupport {
    /**
     * Filled by the receiver registered in the constructor, in arrival order; a broadcast without
     * the extra adds null.
     */
    final List<String> toasts = new ArrayList<String>();

    EditorTestSupport() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toasts.add(intent.getStringExtra("toast-message"));
            }
        }, new IntentFilter("finish-widget-edit"));
    }

    static <T extends Activity> T startNew(Class<T> editor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("edit", false);
        return start(editor, intent);
    }

    /**
     * editId goes to "edit_id" and widgetId to "widget_id"; the tests pass the Widget row key
     * first and the type row key second.
     */
    static <T extends Activity> T startEdit(Class<T> editor, long editId, long widgetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("edit", true).putExtra("edit_id", editId).putExtra("widget_id", widgetId);
        return start(editor, intent);
    }

    private static <T extends Activity> T start(Class<T> editor, Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs the work
        // posted during start-up.
        ActivityController<T> controller = Robolectric.buildActivity(editor, intent).setup();
        idle();
        return controller.get();
    }

    static void confirm(Activity editor) {
        // Clicks the confirm menu item, then idles so posted saves, broadcasts and finish calls
        // run before the caller asserts.
        shadowOf(editor).clickMenuItem(R.id.confirm_screen);
        idle();
    }

    static void idle() {
        // Runs only the tasks queued on the main looper; work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
