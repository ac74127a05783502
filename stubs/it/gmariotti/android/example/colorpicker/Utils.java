// Stand-in for the colour picker sample's Utils: a screen at least 600dp wide counts as a
// tablet.
package it.gmariotti.android.example.colorpicker;

import android.content.Context;

public final class Utils {
    private Utils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
