package com.torrira.dashboardcast.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Takes the media button presses that CastManager registers it for and toggles the TV's playback.
 */
public class MediaIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && CastManager.getInstance() != null) {
            CastManager.getInstance().togglePlayPause();
        }
    }
}
