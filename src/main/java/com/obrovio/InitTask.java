package com.obrovio;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * SDK start-up off the main thread: loads the stored state and refreshes the server params.
 */
final class InitTask extends AsyncTask<Void, Void, Void> {
    private final WeakReference<Context> contextRef;

    InitTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = contextRef.get();
        if (context != null) {
            TrackerState.getInstance().load(context);
            EventCollector.getInstance(context).collect("init", null);
        }
        return null;
    }
}
