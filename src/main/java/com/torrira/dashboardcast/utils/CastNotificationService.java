/*
 * Foreground service that keeps an ongoing casting notification and rewrites it from cast media
 * messages received through EventBus. onCreate registers EventBus and one receiver for three
 * broadcast actions, and the notification's play and pause buttons send those actions back to that
 * receiver, which turns them into CastManager calls. castController is set only in onStartCommand,
 * so the receiver depends on a start command having run first. Every rebuild reuses one
 * notification id, so each update replaces the shown notification.
 */
package com.torrira.dashboardcast.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.events.Event;

import app.logging.ErrorReporter;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class CastNotificationService extends Service {
    /**
     * LocalBinder declares no members, so a bound client gets nothing beyond the binder object.
     */
    private final IBinder binder;

    /**
     * A fixed id makes each startForeground call replace the existing notification rather than add
     * another.
     */
    private static int notificationId = 1337;

    private CastManager castController;
    /**
     * playbackState and title persist between messages. title starts as "" and is only replaced by
     * JSONObject.getString, so buildMediaNotification can safely call equals on it.
     */
    private String playbackState;
    private String title;

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = null;

            if(intent.getAction().equals("pause-intent")) {
                action = AdsState.ACTION_PAUSE;
            }
            else if(intent.getAction().equals("play-intent")) {
                action =AdsState.ACTION_PLAY;
            }
            else if(intent.getAction().equals("disconnect-chromecast")) {
                // Disconnect leaves action null, so no media command follows it.
                castController.disconnect();
            }

            if(action != null) {
                castController.sendMediaCommand(action);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = null;
        // With the extra set, the first notification carries a play button (type 1); otherwise it
        // has no buttons.
        boolean hasMediaWidget = intent.getBooleanExtra("EXTRA_HAS_MEDIA_WIDGET", false);

        if(hasMediaWidget) {
            notification = buildMediaNotification(1);
        }
        else {
            notification = buildNotification();
        }
        castController = CastManager.getInstance();
        startForeground(notificationId, notification);

        // If the system kills the service, it restarts it and redelivers the last intent.
        return Service.START_REDELIVER_INTENT;
    }



    /**
     * Tapping the notification reopens DashboardCastActivity with EXTRA_RECONNECT_CHROMECAST set.
     * SINGLE_TOP reuses an instance that is already on top instead of stacking a new one.
     */
    private Notification buildNotification() {
        Intent startIntent = new Intent(getApplicationContext(),DashboardCastActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startIntent.putExtra("EXTRA_RECONNECT_CHROMECAST", true);
        int requestId = 0;
        int intentFlags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestId,
                startIntent,
                intentFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.casting_notification))
                .setSmallIcon(R.drawable.ic_stat_notify_app_icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    // type 1 adds a play action, type 2 adds a pause action
    private Notification buildMediaNotification(int type) {
        Intent startIntent = new Intent(getApplicationContext(),DashboardCastActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startIntent.putExtra("EXTRA_RECONNECT_CHROMECAST", true);
        int requestId = 0;
        int intentFlags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestId,
                startIntent,
                intentFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.casting_notification))
                .setSmallIcon(R.drawable.ic_stat_notify_app_icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent);


        // Type 1 adds a play button and type 2 a pause button; any other type adds none.
        switch(type) {
            case 1: {
                Intent playIntent = new Intent("play-intent");
                // An implicit broadcast that reaches controlReceiver through the filters
                // registered in onCreate.
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, requestId, playIntent, intentFlags);
                builder.addAction(
                        R.drawable.ic_stat_notify_play,
                        getResources().getString(R.string.media_status_play),
                        playPendingIntent
                );
                break;
            }
            case 2: {
                Intent pauseIntent = new Intent("pause-intent");
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, requestId, pauseIntent, intentFlags);
                builder.addAction(
                        R.drawable.ic_stat_notifiy_pause,
                        getResources().getString(R.string.media_status_pause),
                        pausePendingIntent
                );
                break;
            }
            default:
                break;
        }
        // A non-empty title replaces the default casting text.
        if(!title.equals("")) {
            builder.setContentText(title);
        }
        else {
            builder.setContentText(getResources().getString(R.string.casting_notification));
        }

        return builder.build();
    }

    /**
     * The system creates the service through this no-argument constructor, which sets stopped
     * state and an empty title.
     */
    public CastNotificationService() {
        this.binder = new LocalBinder();

        this.title = "";
        this.playbackState = AdsState.STATE_STOPPED;
    }

    // type 0 shows the plain notification, 1 and 2 the media notification
    private void updateNotification(int type) {
        Notification notification = null;
        switch(type) {
            case 0:
                notification = buildNotification();
                break;
            case 1:
            case 2:
                notification = buildMediaNotification(type);
                break;
            default:
                notification = buildNotification();
                break;
        }
        // Each update calls startForeground again with the same id, which keeps the service in the
        // foreground while swapping the notification.
        startForeground(notificationId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // One receiver is registered under three filters, so the single unregisterReceiver in
        // onDestroy removes all three registrations.
        registerReceiver(controlReceiver, new IntentFilter("play-intent"));
        registerReceiver(controlReceiver, new IntentFilter("pause-intent"));
        registerReceiver(controlReceiver, new IntentFilter("disconnect-chromecast"));
        if(WidgetSettingsCompiler.instance != null) {
            WidgetSettingsCompiler.instance.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse order of onCreate's registrations.
        unregisterReceiver(controlReceiver);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    // Updates the notification when a media message arrives from the cast device
    @Subscribe
    public void onEvent(Event event){
        // Only messages whose "type" is "media" have an effect. A missing "type" or "action"
        // field, or text that is not valid JSON, throws JSONException, which is caught and
        // reported. Loading → plain notification; playing → pause button plus the title; paused →
        // play button; stopped → play button; error → plain notification.
        if("cast-event".equals(event.getEventType())) {
            if("cast-message-received".equals(event.getAction())) {
                String message = (String) event.getData("cast-message");
                try {
                    JSONObject json = new JSONObject(message);
                    if (json.getString("type").equals("media")) {
                        String mediaAction = json.getString("action");
                        if (mediaAction.equals(AdsState.STATE_LOADING)) {
                            this.playbackState = AdsState.STATE_LOADING;
                            updateNotification(0);
                        }
                        else if (mediaAction.equals(AdsState.STATE_PLAYING)) {
                            this.playbackState = AdsState.STATE_PLAYING;
                            try {
                                // If "title" is missing, the error is reported and the previous
                                // title is kept, but the notification still updates.
                                this.title = json.getString("title");
                            } catch (JSONException err) {
                                ErrorReporter.error(err, null);
                            }
                            updateNotification(2);
                        }
                        else if (mediaAction.equals(AdsState.STATE_PAUSED)) {
                            this.playbackState = AdsState.STATE_PAUSED;
                            updateNotification(1);
                        }
                        else if (mediaAction.equals(AdsState.STATE_STOPPED)) {
                            this.playbackState = AdsState.STATE_STOPPED;
                            try {
                                this.title = json.getString("title");
                            } catch (JSONException err) {
                                ErrorReporter.error(err, null);
                            }
                            // playbackState was just set to STATE_STOPPED, so control always
                            // reaches the final branch and shows the play button.
                            if(this.playbackState.equals(AdsState.STATE_PLAYING)) {
                                updateNotification(2);
                            }
                            else if(!this.playbackState.equals(AdsState.STATE_PAUSED) && !this.playbackState.equals(AdsState.STATE_STOPPED)) {
                                updateNotification(1);
                            }
                            else {
                                updateNotification(1);
                            }
                        }
                        else if (mediaAction.equals("error")) {
                            updateNotification(0);
                        }
                    }
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }
            }
        }
    }


    public final class LocalBinder extends Binder {
    }
}
