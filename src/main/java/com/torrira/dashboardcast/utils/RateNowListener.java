package com.torrira.dashboardcast.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class RateNowListener implements View.OnClickListener {
    final Context context;
    final Dialog dialog;

    public RateNowListener(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // If no activity handles market: URIs, nothing opens and the dialog still closes.
        try {
            // No FLAG_ACTIVITY_NEW_TASK is set, so this start relies on the context being an
            // Activity.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.torrira.dashboardcast")));
        } catch (ActivityNotFoundException e) {
        }
        dialog.dismiss();
    }
}
