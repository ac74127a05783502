package com.torrira.dashboardcast.utils;

import android.content.Context;

public final class Utils {

    /** The margin, in pixels, on each side of a day label in the alarm list. */
    public static int getMargin(Context context) {
        return (int) (4 * context.getResources().getDisplayMetrics().density);
    }
}
