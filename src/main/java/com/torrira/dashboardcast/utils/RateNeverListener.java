/*
 * Click handler for the rate dialog's never option. It commits "dontshowagain" = true when an
 * editor was given and always dismisses the dialog.
 */
package com.torrira.dashboardcast.utils;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

public final class RateNeverListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    public RateNeverListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            // commit writes synchronously, so the flag is saved before the dialog closes.
            editor.commit();
        }
        dialog.dismiss();
    }
}
