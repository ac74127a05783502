/*
 * Runnable that starts an InitTask on AsyncTask.THREAD_POOL_EXECUTOR for a weakly held context, so
 * it runs in parallel with other tasks; nothing happens if the context was collected.
 */
package com.obrovio;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public final class PooledTaskStarter implements Runnable {
    private final WeakReference<Context> contextRef;

    public PooledTaskStarter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public final void run() {
        Context context = this.contextRef.get();
        if (context != null) {
            new InitTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
