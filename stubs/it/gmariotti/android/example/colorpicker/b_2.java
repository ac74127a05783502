// Stand-in for the colour picker sample's Utils (minified b_2; a(Context) = isTablet): a screen at
// least 600dp wide counts as a tablet.
package it.gmariotti.android.example.colorpicker;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static boolean a(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
