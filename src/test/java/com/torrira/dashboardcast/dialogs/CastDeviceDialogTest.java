package com.torrira.dashboardcast.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = data;
        }
    }

    @Test
    public void listsTheDeviceAndReturnsItsIdAndName() {
        DashboardCastActivity activity = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        Target target = new Target();
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        CastDeviceDialog dialog = new CastDeviceDialog();
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getFragmentManager(), "devices");
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog.getDialog().findViewById(R.id.cast_device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Living Room TV", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("stand-in-cast-device", target.result.getStringExtra("extra-selected-cast-device-id"));
        assertEquals("Living Room TV", target.result.getStringExtra("extra-selected-cast-device-name"));
    }
}
