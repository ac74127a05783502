/*
 * Static helper that dismisses the soft keyboard for whatever window an activity shows.
 */
package com.torrira.dashboardcast.activity;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardHelper {
    /**
     * Hides the soft keyboard
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // The decor view's token covers the whole window, so the keyboard hides regardless of
            // which view has focus.
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
