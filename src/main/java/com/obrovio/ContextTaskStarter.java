/*
 * Runnable that, when run, starts an InitTask with the default execute() for a weakly held
 * context, and does nothing if that context has been collected.
 */
package com.obrovio;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class ContextTaskStarter implements Runnable {
    private final WeakReference<Context> contextRef;

    public ContextTaskStarter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public final void run() {
        Context context = this.contextRef.get();
        if (context != null) {
            new InitTask(context).execute();
        }
    }
}
