// Stand-in for the Firebase / Play services measurement internal (zzaue.zzbM(context).zzMw()
// .a(event) logs an analytics event). The stand-in accepts the event and does nothing.
package com.google.android.gms.internal;

import android.content.Context;

public final class zzaue {
    private static final zzaue INSTANCE = new zzaue();

    private zzaue() {
    }

    public static zzaue zzbM(Context context) {
        return INSTANCE;
    }

    public zzaue zzMw() {
        return this;
    }

    public void a(String event) {
    }
}
