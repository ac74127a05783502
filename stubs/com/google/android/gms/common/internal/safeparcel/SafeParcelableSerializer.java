// Stand-in for Play services' SafeParcelableSerializer. The stand-in reads the extra as a plain
// Parcelable.
package com.google.android.gms.common.internal.safeparcel;

import android.content.Intent;
import android.os.Parcelable;

public final class SafeParcelableSerializer {
    private SafeParcelableSerializer() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T deserializeFromIntentExtra(Intent intent, String name, Parcelable.Creator<T> creator) {
        return (T) intent.getParcelableExtra(name);
    }
}
