// Stand-in for Play services' SafeParcelableSerializer (minified d: a(Intent, String, Creator) =
// read a parcelable extra). The stand-in reads the extra as a plain Parcelable.
package com.google.android.gms.common.internal.safeparcel;

import android.content.Intent;
import android.os.Parcelable;

public final class d {
    private d() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T a(Intent intent, String name, Parcelable.Creator<T> creator) {
        return (T) intent.getParcelableExtra(name);
    }
}
