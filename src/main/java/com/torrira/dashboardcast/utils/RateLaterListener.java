/*
 * Tap handler that dismisses the dialog given at construction, whatever view was tapped; it
 * touches nothing besides that dialog.
 */
package com.torrira.dashboardcast.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without writing any preference.
 */
public final class RateLaterListener implements View.OnClickListener {
    final Dialog dialog;

    public RateLaterListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
