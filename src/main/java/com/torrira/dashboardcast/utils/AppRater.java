/*
 * Counts launches in the apprater preferences and opens a rate dialog on the seventh counted
 * launch and on each later one, until dontshowagain is set. Separate listener classes handle the
 * dialog's three buttons.
 */
package com.torrira.dashboardcast.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torrira.dashboardcast.R;

/**
 * Counts the app's launches and asks for a rating once enough have passed, until the user answers
 * "never".
 */
public final class AppRater {
    /**
     * Example: the first launch stores 1 and the seventh stores 7; since 7 >= 7, the dialog opens
     * then and on every launch after.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void checkAppRater(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once dontshowagain is true, launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        // commit writes synchronously, so the new count is stored before the dialog opens.
        editor.commit();
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(activity, editor);
        }
    }

    private static void showRateDialog(Activity activity, SharedPreferences.Editor editor) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.rate_dialog_title);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.findViewById(R.id.rate_dialog_rate_button).setOnClickListener(new RateNowListener(activity, dialog));
        dialog.findViewById(R.id.rate_dialog_later_button).setOnClickListener(new RateLaterListener(dialog));
        // The never listener receives this editor, so it writes to the same apprater preferences.
        dialog.findViewById(R.id.rate_dialog_never_button).setOnClickListener(new RateNeverListener(editor, dialog));
        dialog.show();
    }
}
