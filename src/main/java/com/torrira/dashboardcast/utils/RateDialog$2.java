package com.torrira.dashboardcast.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without writing any preference.
 */
public final class RateDialog$2 implements View.OnClickListener {
    final Dialog dialog;

    public RateDialog$2(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
