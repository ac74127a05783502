package com.torrira.dashboardcast.dialogs;

import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

/**
 * Handles taps on the device list, moving the check mark by hand and recording the picked route.
 */
final class CastItemClickListener implements AdapterView.OnItemClickListener {
    final CastDeviceDialog dialog;

    CastItemClickListener(CastDeviceDialog dialog) {
        this.dialog = dialog;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        if (dialog.selectedIndex != position) {
            // getChildAt takes a position among visible rows, so the first visible position is
            // taken off; the old row has no view while it is scrolled out of sight.
            dialog.adapter.notifyDataSetChanged();
            View previousRow = dialog.deviceList.getChildAt(dialog.selectedIndex - parent.getFirstVisiblePosition());
            if (previousRow != null) ((CheckedTextView) previousRow).setChecked(false);
            dialog.previousIndex = dialog.selectedIndex;
            dialog.selectedIndex = position;
            CheckedTextView deviceText = (CheckedTextView) dialog.deviceList.getChildAt(dialog.selectedIndex - parent.getFirstVisiblePosition());
            if (!deviceText.isChecked()) {
                deviceText.setChecked(true);
            }
        }
        // Runs even when the same row is tapped again, so selectedRoute always follows the last
        // tap.
        dialog.selectedRoute = dialog.routes.get(dialog.selectedIndex);
    }
}
