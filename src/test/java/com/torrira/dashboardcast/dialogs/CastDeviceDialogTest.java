/*
 * Tests the cast device picker dialog, which returns its choice to a target fragment. show builds
 * the home activity, adds a bare Target fragment, and shows the dialog with that fragment as its
 * target and request code 7. On OK, the chosen device reaches Target.onActivityResult, which keeps
 * the intent. The second test grows the dialog's routes and adapter to ten rows and checks that a
 * tap on a row of a scrolled list checks that same row.
 */
package com.torrira.dashboardcast.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastDeviceDialogTest {

    /** Stands where the alarm editor asks for a device. */
    public static class Target extends Fragment {
        /**
         * The last intent delivered to this fragment; null until the dialog returns a result.
         */
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = data;
        }
    }

    private static CastDeviceDialog show(Target target) {
        DashboardCastActivity activity = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so it is attached before the dialog is shown.
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        CastDeviceDialog dialog = new CastDeviceDialog();
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getFragmentManager(), "devices");
        // Showing a dialog fragment commits a transaction that runs later, so the looper is idled
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void listsTheDeviceAndReturnsItsIdAndName() {
        Target target = new Target();
        CastDeviceDialog dialog = show(target);

        ListView list = (ListView) dialog.getDialog().findViewById(R.id.cast_device_list);
        // The list holds the one known device, shown by its name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Living Room TV", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The result intent carries the chosen device's id and name under the extras the alarm
        // editor reads.
        assertEquals("stand-in-cast-device", target.result.getStringExtra("extra-selected-cast-device-id"));
        assertEquals("Living Room TV", target.result.getStringExtra("extra-selected-cast-device-name"));
    }

    @Test
    public void tapOnARowOfAScrolledListChecksThatRow() {
        CastDeviceDialog dialog = show(new Target());
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.cast_device_list);
        // Routes and adapter rows are added together, each new row reusing route 0, so a row's
        // index still matches its route.
        for (int i = 1; i < 10; i++) {
            dialog.routes.add(dialog.routes.get(0));
            dialog.adapter.add("TV " + i);
        }
        // Selecting position 9 scrolls the list so that row is the last one drawn.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();

        View lastRow = list.getChildAt(list.getChildCount() - 1);
        // The click passes position 9, and the selected index and the checked row must follow that
        // position, not the child's index among the visible rows.
        list.performItemClick(lastRow, 9, 0);
        assertEquals(9, dialog.selectedIndex);
        assertTrue(((CheckedTextView) lastRow).isChecked());
    }
}
