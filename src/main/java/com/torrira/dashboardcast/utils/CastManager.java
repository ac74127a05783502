/*
 * Manages a single Cast session to one receiver application and exchanges JSON messages with it
 * over one custom namespace. Route discovery callbacks pick a device and call launchReceiver,
 * whose Google API client connects, launches the receiver app, registers the message listener,
 * takes a Wi-Fi lock and starts the local DashboardServer. Incoming messages either update the
 * playback state and lock-screen controls or trigger replies with credentials or server info.
 * Connection failure, app disconnect and deliberate route unselection all end in teardown, which
 * releases these resources and posts a disconnect event. Results are reported to the rest of the
 * app as "cast-event" events on the default EventBus.
 */
package com.torrira.dashboardcast.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.server.DashboardServer;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import app.logging.ErrorReporter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CastManager {

    /**
     * Every message this class sends and every listener it registers uses this namespace, so the
     * receiver must listen on the same one.
     */
    private static final String CAST_NAMESPACE = "urn:x-cast:com.torrira.dashboardcast";
    private static final String DEFAULT_CAST_APP_ID = "YOUR_CAST_APP_ID";
    private static final String TAG = CastManager.class.getSimpleName();

    /**
     * After initialize, instance and sharedInstance always hold the same object; instance decides
     * whether initialize builds a new one.
     */
    private static CastManager instance;
    private static CastManager sharedInstance;

    protected MediaRouter mediaRouter;
    protected MediaRouteSelector routeSelector;
    protected CastDevice castDevice;
    /**
     * Set only when a route disappears from the router while selected; onRouteAdded reselects it,
     * and onRouteSelected then treats that reselection as a resume rather than a new launch.
     */
    private MediaRouter.RouteInfo pendingRoute = null;
    /**
     * Cleared only in onRouteAdded, once a newly added route with this id has been selected.
     */
    public String pendingRouteId = null;

    protected RouteCallback routeCallback;
    protected Context context;
    private GoogleApiClient apiClient;

    private MediaRouteActionProvider routeActionProvider;

    /**
     * Session id from a successful launchApplication; teardown passes it to stopApplication and
     * then resets it to null.
     */
    String sessionId;
    private CastMessageListener messageChannel;
    /**
     * True only between a successful launch and teardown; teardown uses it to decide whether an
     * app must be stopped and the channel removed.
     */
    private boolean appLaunched = false;
    /**
     * Set by onConnectionSuspended so the next onConnected resumes the existing session instead of
     * launching again; onRouteAdded also skips auto-launch while it is set.
     */
    private boolean reconnecting;
    private final Set<String> supportedAppIds = new HashSet<>();
    protected String applicationId;
    /**
     * Gate for the lock-screen controls: updateRemoteControl does nothing unless this is true and
     * the client is connected.
     */
    public boolean mediaRemoteEnabled = false;
    public RemoteControlClient remoteControlClient;
    public AudioManager audioManager;
    private MediaInfo mediaInfo;
    /**
     * Local copy of the receiver's playback state, kept even without a RemoteControlClient,
     * because togglePlayPause decides play or pause from it.
     */
    public int playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
    WifiManager.WifiLock wifiLock;
    public String appVersion = DashboardCastApplication.versionName;
    public int appVersionCode = DashboardCastApplication.versionCode;

    private DashboardServer localServer;

    /**
     * Only the first call builds the manager; later calls return the existing one and ignore their
     * arguments. Throws RuntimeException when Google Play Services is not available, and the same
     * check runs again on the next call because instance stays null.
     */
    public static CastManager initialize(String applicationId, String... additionalApplicationIds) {
        if (instance == null) {
            ErrorReporter.debug("Starting initialization");
            Context appContext = DashboardCastApplication.getContext();

            // Check API version
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != ConnectionResult.SUCCESS) {
                ErrorReporter.warn("Couldn't find the appropriate version of Google Play Services");
                ErrorReporter.debug("Couldn't find the appropriate version of Google Play Services");
                throw new RuntimeException("Couldn't find the appropriate version of Google Play Services");
            }

            // Create an instance
            instance = new CastManager(appContext, applicationId, additionalApplicationIds);
            sharedInstance = instance;
        }

        ErrorReporter.debug("CastManger initialized successfully");
        return instance;
    }

    /**
     * Returns null until initialize has completed successfully.
     */
    public static CastManager getInstance() {
        return sharedInstance;
    }

    /**
     * The route selector only matches devices that can run this application id, so the Cast button
     * lists no others.
     */
    private CastManager(Context context, String applicationId, String... additionalApplicationIds) {
        this.context = context;
        this.applicationId = applicationId;
        mediaRouter = MediaRouter.getInstance(context);
        routeCallback = new RouteCallback();

        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        String appId = this.applicationId;
        if (appId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("com.google.android.gms.cast.CATEGORY_CAST");
        if (appId != null) {
            // For example "abc123" becomes "ABC123", passes the hex check and yields the category
            // "com.google.android.gms.cast.CATEGORY_CAST/ABC123"; an id containing any letter
            // after F, such as "xyz", throws IllegalArgumentException.
            String upperAppId = appId.toUpperCase();
            if (!upperAppId.matches("[A-F0-9]+")) {
                throw new IllegalArgumentException("Invalid application ID: " + appId);
            }
            sb.append("/").append(upperAppId);
        }

        routeSelector = builder.addControlCategory(sb.toString())
                .build();

        if (additionalApplicationIds != null) {
            Collections.addAll(supportedAppIds, additionalApplicationIds);
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The menu must contain R.id.media_route_menu_item whose action provider is a
     * MediaRouteActionProvider; any other provider type fails the cast and a null provider fails
     * on setRouteSelector.
     */
    public final MenuItem attachMenuItem(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        this.routeActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        this.routeActionProvider.setRouteSelector(routeSelector);
        return mediaRouteMenuItem;
    }

    /**
     * Relies on castDevice having been set by onRouteSelected. Each call builds a new client that
     * replaces the field; the result arrives later in ConnectedCallback or
     * ConnectionFailedListener, and exceptions here are only logged.
     */
    public final void launchReceiver() {
        ErrorReporter.debug("Attempting to launch receiver");
        try {
            Cast.Listener castClientListener = new CastClientListener();
            GoogleApiClient.ConnectionCallbacks connectedCallback = new ConnectedCallback();
            GoogleApiClient.OnConnectionFailedListener connectionFailedCallback = new ConnectionFailedListener();
            Cast.CastOptions.Builder castOptionsBuilder = new Cast.CastOptions.Builder(this.castDevice, castClientListener);
            this.apiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(Cast.API, castOptionsBuilder.build())
                    .addConnectionCallbacks(connectedCallback)
                    .addOnConnectionFailedListener(connectionFailedCallback)
                    .build();
            this.apiClient.connect();
        } catch (Exception ex) {
            ErrorReporter.error(ex, null);
        }
    }

    /**
     * The id is stored before searching so that, if the device is not listed yet, onRouteAdded can
     * select it when it appears; every listed route with a matching id is selected.
     */
    public final void selectRouteById(String routeId) {
        this.pendingRouteId = routeId;
        List<MediaRouter.RouteInfo> routeInfoList = this.mediaRouter.getRoutes();
        if (routeInfoList != null && routeInfoList.size() > 0) {
            Iterator<MediaRouter.RouteInfo> routeIterator = routeInfoList.iterator();
            while(true) {
                if (!routeIterator.hasNext()) break;
                MediaRouter.RouteInfo routeInfo = routeIterator.next();
                if (routeId.equals(routeInfo.getId())) {
                    mediaRouter.selectRoute(routeInfo);
                }
            }
        }
    }

    /**
     * Returns false before the receiver app is launched and its channel registered. True only
     * means the send was queued; a delivery failure is just logged later in the result callback.
     */
    public final boolean sendMessage(String message) {
        ErrorReporter.debug("Attempting to send message to receiver");
        if (this.apiClient == null || messageChannel == null) {
            return false;
        } else {
            try {
                Cast.CastApi.sendMessage(apiClient, CAST_NAMESPACE, message).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result sendMessageResult) {
                        Status status = (Status) sendMessageResult;
                        if (!status.isSuccess()) {
                            ErrorReporter.debug("Sending message failed" + status.statusMessage);
                        }
                    }
                });
                return true;
            } catch (Exception ex) {
                ErrorReporter.error(ex, null);
                return false;
            }
        }
    }

    /**
     * Active scanning finds devices quicker but costs battery, so callers should pair this with
     * removeCallback.
     */
    public final void addCallback() {
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public final void removeCallback() {
        mediaRouter.removeCallback(routeCallback);
    }

    /**
     * Order matters: the receiver app is stopped and the namespace listener removed while the
     * client is still connected, and only then is the client disconnected. Afterwards a new route
     * selection is needed, because castDevice is cleared.
     */
    public final void teardown() {
        ErrorReporter.debug("Starting teardown");
        ErrorReporter.debug("teardown");

        if (apiClient != null) {
            // The app and channel exist only after a successful launch. Before that, the client
            // is only disconnected and dropped.
            if (appLaunched) {
                // Close message channel if channel has been created
                if (apiClient.isConnected()) {
                    try {
                        Cast.CastApi.stopApplication(apiClient, sessionId);
                        if (messageChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(apiClient, CAST_NAMESPACE);
                            messageChannel = null;
                        }
                    } catch (IOException ex) {
                        ErrorReporter.error(ex, null);
                        ErrorReporter.warn("Exception while removing channel", ex);
                    }
                    // Disconnect from Chromecast
                    apiClient.disconnect();
                }
                appLaunched = false;
            } else if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            apiClient = null;
        }
        // Every path ends here, so session state resets even if the client was already gone.
        castDevice = null;
        reconnecting = false;
        sessionId = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // The lock-screen controls are set up again by the next launch.
        dropRemote();

        // Stop the local server
        if (localServer != null) {
            localServer.stop();
        }

        // Posted on every teardown, including one that follows a failed launch or a connection
        // that never completed.
        EventBus.getDefault().post(new Event("cast-event", "cast-disconnected"));

    }

    /**
     * Undoes what updateRemoteControl set up: the lock-screen controls, the media button receiver
     * and the audio focus.
     */
    public final void dropRemote() {
        // The null check turns repeated calls into no-ops, and clearing the field lets
        // updateRemoteControl set everything up again on the next launch.
        if (remoteControlClient != null) {
            mediaRouter.removeRemoteControlClient(remoteControlClient);
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaIntentReceiver.class.getName()));
            audioManager.abandonAudioFocus(null);
            remoteControlClient = null;
        }
    }

    public final void disconnect() {
        this.teardown();
    }

    /**
     * True once the Google API client is connected, which can be before the receiver app has
     * launched.
     */
    public final boolean isConnected() {
        return this.apiClient != null && this.apiClient.isConnected();
    }

    public final List<MediaRouter.RouteInfo> getRoutes() {
        return this.mediaRouter.getRoutes();
    }

    public final MediaRouter.RouteInfo getSelectedRoute() {
        return this.mediaRouter.getSelectedRoute();
    }

    /**
     * Runs when the client cannot connect; it reports the result text to subscribers and then
     * releases everything through teardown.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            ErrorReporter.debug("Connection has failed to the Chromecast. Result : " + result);

            Event connectionFailedEvent = new Event("cast-event", "cast-connection-failed");
            connectionFailedEvent.putData("extra-cast-connection-failed-message", String.valueOf(result));
            EventBus.getDefault().post(connectionFailedEvent);

            updateRemoteControl(false);
            teardown();
        }
    }


    private class ConnectedCallback implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {

            ErrorReporter.debug("Connected to Chromecast, launch receiver");
            if (apiClient != null) {

                localServer = DashboardServer.getInstance(context);
                localServer.start();

                // Resume path: subscribers are told of the reconnection before it is known whether
                // the receiver app still runs, so a teardown may follow right after this event.
                if (reconnecting) {
                    reconnecting = false;

                    Event connectedEvent = new Event("cast-event", "cast-connected");
                    connectedEvent.putData("cast-first-connection", false);
                    EventBus.getDefault().post(connectedEvent);

                    if (connectionHint != null && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        ErrorReporter.debug("App was waiting for reconnect. The app is no longer running on the Chromecast. Disconnecting");
                        teardown();
                    } else {
                        ErrorReporter.debug("App was waiting for reconnect. App is still running, attempting to reconnect message channel");
                        try {
                            ErrorReporter.debug("RECREATE MESSAGE CHANNEL");
                            // Re-registers the listener created at the first launch, so the same
                            // namespace handler keeps receiving messages.
                            Cast.CastApi.setMessageReceivedCallbacks(apiClient, CAST_NAMESPACE, messageChannel);
                        } catch (IOException e) {
                            ErrorReporter.error(e, null);
                        }
                    }
                } else {
                    ErrorReporter.debug("First connection to Chromecast. Attempting to launch application receiver");
                    try {
                        // The launch result is asynchronous; on failure the whole session is torn
                        // down.
                        Cast.CastApi.launchApplication(apiClient, applicationId).setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(Result applicationConnectionResult) {
                                Status status = applicationConnectionResult.getStatus();
                                if (status.isSuccess()) {
                                    Cast.ApplicationConnectionResult applicationResult = (Cast.ApplicationConnectionResult) applicationConnectionResult;
                                    sessionId = applicationResult.getSessionId();

                                    // Runs before appLaunched is set, but updateRemoteControl only
                                    // checks mediaRemoteEnabled and the client connection, so the
                                    // lock-screen controls can still be set up here.
                                    updateRemoteControl(false);

                                    appLaunched = true;
                                    // The channel must exist before the ACTION_GET_INFO request
                                    // below, since sendMessage returns false while messageChannel
                                    // is null.
                                    messageChannel = new CastMessageListener();
                                    try {
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, CAST_NAMESPACE, messageChannel);
                                    } catch (IOException ex) {
                                        ErrorReporter.error(ex, null);
                                    }

                                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                    // A high-performance Wi-Fi lock keeps the link to the receiver
                                    // awake; teardown releases it.
                                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DashboardCastWifiLock");
                                    wifiLock.acquire();

                                    Event connectionEvent = new Event("cast-event", "cast-connected");
                                    connectionEvent.putData("cast-first-connection", true);
                                    EventBus.getDefault().post(connectionEvent);

                                    // Asks the receiver for its current state so updateMediaInfo
                                    // can fill in playback state and metadata.
                                    sendMediaCommand(AdsState.ACTION_GET_INFO);

                                } else {
                                    teardown();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ErrorReporter.error(ex, null);
                    }
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only sets the flag; the Google API client delivers onConnected again when the
            // connection returns.
            reconnecting = true;
        }
    }


    private class CastClientListener extends Cast.Listener {

        private CastClientListener() {
            super();
        }

        /**
         * Ends the local session whenever the receiver app stops, for any status code.
         */
        @Override
        public void onApplicationDisconnected(int statusCode) {
            ErrorReporter.debug("Cast application disconnected. Error code : " + statusCode);
            updateRemoteControl(false);
            teardown();
        }

        @Override
        public void onApplicationStatusChanged() {
        }

        @Override
        public void onVolumeChanged() {
        }
    }

    /**
     * Builds a message such as {"type":"media","appVersion":…,"appVersionCode":…,"command":"…"}. A
     * JSONException is only logged, and the partly filled object is still sent.
     */
    public final boolean sendMediaCommand(String command) {
        ErrorReporter.debug("Sending media message to receiver. Command : " + command);

        JSONObject msg = new JSONObject();

        try {
            msg.put("type", "media");
            msg.put("appVersion", appVersion);
            msg.put("appVersionCode", appVersionCode);
            msg.put("command", command);
        } catch (JSONException ex) {
            ErrorReporter.error(ex, null);
        }

        return sendMessage(msg.toString());
    }

    /**
     * The first effective call requests audio focus, registers MediaIntentReceiver for media
     * buttons, creates and registers the RemoteControlClient and pushes the current metadata.
     * Every effective call then sets the state: true gives PLAYING, false gives PAUSED, so a
     * following togglePlayPause sends play.
     */
    public final void updateRemoteControl(boolean playing) {
        ErrorReporter.debug("Update RemoteControlClient. New playing status : " + playing);

        if (mediaRemoteEnabled && isConnected()) {
            if (remoteControlClient == null) {
                ErrorReporter.debug("Setting up remote control client");

                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                ComponentName eventReceiver = new ComponentName(context, MediaIntentReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(eventReceiver);
                if (remoteControlClient == null) {
                    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.setComponent(eventReceiver);
                    // Media button presses are broadcast to MediaIntentReceiver through this
                    // PendingIntent.
                    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
                    remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                    audioManager.registerRemoteControlClient(remoteControlClient);
                }
                // Registering with the MediaRouter as well lets volume keys reach the selected
                // route.
                mediaRouter.addRemoteControlClient(remoteControlClient);
                updateRemoteMetadata();
            }

            if (remoteControlClient != null) {
                if (playing) {
                    playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
                } else {
                    playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
                }
                remoteControlClient.setPlaybackState(playbackState);
            }
        }
    }

    /**
     * Maps the receiver's action string onto a RemoteControlClient state, then refreshes the
     * metadata when the title changed. An action matching none of the branches returns at once and
     * leaves state and metadata untouched.
     */
    public final void updateMediaInfo(JSONObject message) {
        ErrorReporter.debug("Update media info. ");

        String action = "";
        try {
            action = message.getString("action");
        } catch (JSONException ex) {
            ErrorReporter.error(ex, null);
        }

        if (action.equals(AdsState.ACTION_IDLE)) {
            // Idle does not overwrite PLAYING; for example PAUSED plus an idle message gives
            // STOPPED, while PLAYING stays PLAYING.
            if (playbackState != RemoteControlClient.PLAYSTATE_PLAYING) {
                playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
            }
        } else if (action.equals(AdsState.ACTION_BUFFERING)) {
            playbackState = RemoteControlClient.PLAYSTATE_BUFFERING;
        } else if (action.equals(AdsState.STATE_PLAYING)) {
            playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
        } else if (action.equals(AdsState.STATE_PAUSED)) {
            playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
        } else if (action.equals(AdsState.STATE_STOPPED)) {
            playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
        } else if (action.equals(AdsState.STATE_ERROR)) {
            playbackState = RemoteControlClient.PLAYSTATE_ERROR;
        } else {
            return;
        }

        // playbackState changes even without a lock-screen client, so togglePlayPause still works.
        if (remoteControlClient != null) {
            remoteControlClient.setPlaybackState(playbackState);
        }

        String title = message.optString("title");
        String artist = message.optString("artist");
        String album = message.optString("album");
        String composer = message.optString("composer");

        // Missing or empty titles fall back to the casting notification text, so the lock screen
        // always has a title.
        if (StringUtils.isEmpty(title)) {
            title = context.getResources().getString(R.string.casting_notification);
        }

        // Metadata is rebuilt only when the title differs from the stored one; two messages titled
        // "News" with different artists keep the first artist.
        if (mediaInfo == null || !title.equals(mediaInfo.metadata.getString(MediaMetadata.KEY_TITLE))) {
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaMetadata.putString(MediaMetadata.KEY_ARTIST, artist);
            mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, album);
            mediaMetadata.putString(MediaMetadata.KEY_COMPOSER, composer);

            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder("mediaInfo");
            mediaInfoBuilder.mediaInfo.streamType = MediaInfo.STREAM_TYPE_LIVE;
            mediaInfoBuilder.mediaInfo.metadata = mediaMetadata;
            MediaInfo mediaInfo = mediaInfoBuilder.mediaInfo;
            String contentType = "audio/mpeg";
            if (TextUtils.isEmpty(contentType)) {
                throw new IllegalArgumentException("content type cannot be null or empty");
            }
            mediaInfo.contentType = contentType;
            MediaInfo.validate(mediaInfoBuilder.mediaInfo);
            // The field is set before updateRemoteMetadata runs, because that method reads the
            // field rather than the local variable.
            this.mediaInfo = mediaInfoBuilder.mediaInfo;

            updateRemoteMetadata();
        }
    }

    /**
     * Only title and album reach the lock screen; artist and composer stay in mediaInfo.
     * editMetadata(false) keeps any existing keys that are not overwritten.
     */
    private void updateRemoteMetadata() {
        if (mediaInfo != null && remoteControlClient != null) {
            MediaMetadata mediaMetadata = mediaInfo.metadata;
            remoteControlClient.editMetadata(false)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mediaMetadata.getString(MediaMetadata.KEY_TITLE))
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mediaMetadata.getString(MediaMetadata.KEY_ALBUM_TITLE))
                    .apply();
        }
    }

    /**
     * PAUSED or STOPPED sends play and PLAYING sends pause; BUFFERING and ERROR send nothing.
     */
    public final void togglePlayPause() {
        if (playbackState == RemoteControlClient.PLAYSTATE_PAUSED || playbackState == RemoteControlClient.PLAYSTATE_STOPPED) {
            sendMediaCommand(AdsState.ACTION_PLAY);
        } else if (playbackState == RemoteControlClient.PLAYSTATE_PLAYING) {
            sendMediaCommand(AdsState.ACTION_PAUSE);
        }
    }

    /**
     * Dispatches on the "type" field: account token errors, server info requests and credential
     * updates get replies, and any other type is treated as a media status message. A message
     * without "type" or with bad JSON is only logged.
     */
    private class CastMessageListener implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            ErrorReporter.debug("Received Chromecast message");
            ErrorReporter.debug("onMessageReceived: " + message);
            try {
                JSONObject receivedMessage = new JSONObject(message);
                String type = receivedMessage.getString("type");
                if (type.equals("backgroundImages")) {
                    String action = receivedMessage.getString("action");
                    if (action.equals("refresh-access-token")) {
                        handleAccountError(receivedMessage);
                    }
                } else if (type.equals("serverInfo")) {
                    sendServerInfo();
                } else if (type.equals("credentials")) {

                    String action = receivedMessage.getString("action");
                    if (action.equals("update")) {

                        // The reply is sent from the callback once the accounts are compiled, so
                        // it can arrive after later messages are handled.
                        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.instance;

                        final JSONObject msg = new JSONObject();
                        try {
                            msg.put("type", "credentials");
                            msg.put("appVersion", appVersion);
                            msg.put("appVersionCode", appVersionCode);
                        } catch (JSONException ex) {
                            ErrorReporter.error(ex, null);
                        }

                        WidgetSettingsCompiler.SettingsCallback callback = new WidgetSettingsCompiler.SettingsCallback() {
                            @Override
                            public void onResult(JsonObject jsonObject) {
                                try {
                                    // The Gson object is turned into org.json through its string
                                    // form, because msg is an org.json object.
                                    msg.put("userCredentials", new JSONObject(jsonObject.toString()));
                                } catch (JSONException e) {
                                    ErrorReporter.error(e, null);
                                }
                                sendMessage(msg.toString());
                            }
                        };
                        compiler.compileAccounts(callback);
                    }

                } else {
                    updateMediaInfo(receivedMessage);
                }
            } catch (JSONException ex) {
                ErrorReporter.error(ex, null);
            }

            // Posted for every incoming message, including ones that failed to parse, so
            // subscribers see the raw text either way.
            Event messageReceivedEvent = new Event("cast-event", "cast-message-received");
            messageReceivedEvent.putData("cast-message", message);
            EventBus.getDefault().post(messageReceivedEvent);
        }
    }

    private class RouteCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {

            boolean autolaunch = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_launch_last_connected_device", false);

            if (pendingRoute != null) {
                // The remembered route is reselected whenever any route is added, not only when
                // that same route returns.
                router.selectRoute(pendingRoute);
            } else if (pendingRouteId != null && pendingRouteId.equals(route.getId())) {
                router.selectRoute(route);
                pendingRouteId = null;
            } else if (autolaunch && !reconnecting) {
                SharedPreferences pref = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                if (pref.getString("lastselecteddeviceid", "").equals(route.getId())) {
                    router.selectRoute(route);
                }
            }

            Event deviceAddedEvent = new Event("cast-event", "cast-device-added");
            deviceAddedEvent.putData("extra-cast-device-id", route.getId());
            deviceAddedEvent.putData("extra-cast-device-name", route.getName());
            EventBus.getDefault().post(deviceAddedEvent);

            super.onRouteAdded(router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            ErrorReporter.debug("Route selected. Type : " + route.getDescription());

            Bundle extras = route.getExtras();
            castDevice = CastDevice.getFromBundle(extras);

            if (pendingRoute != null && route.getId().equals(pendingRoute.getId())) {
                pendingRoute = null;
                return;
            } else {
                pendingRoute = null;
                launchReceiver();

                Event deviceSelectedEvent = new Event("cast-event", "cast-device-selected");
                deviceSelectedEvent.putData("extra-cast-device-id", route.getId());
                deviceSelectedEvent.putData("extra-cast-device-name", route.getName());
                EventBus.getDefault().post(deviceSelectedEvent);

                zzaue.zzbM(context).zzMw().a("app_casted");

                SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                // Saves the id that onRouteAdded compares against for auto-launch; commit writes
                // it synchronously.
                prefs.edit().putString("lastselecteddeviceid", router.getSelectedRoute().getId()).commit();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            boolean disconnect = false;

            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();

            // A route that is still listed was unselected on purpose; otherwise it is remembered for reselection
            if (routes != null && !routes.isEmpty()) {
                for (MediaRouter.RouteInfo current : routes) {
                    if (current.getId().equals(route.getId())) {
                        disconnect = true;
                        break;
                    }
                }
            }

            // A route that is still listed causes a full teardown; otherwise it is remembered so
            // onRouteAdded can reselect it without a new launch.
            if (disconnect) {
                teardown();
                castDevice = null;
                pendingRoute = null;
            } else {
                pendingRoute = route;
            }

        }
    }

    /**
     * Sends {"type":"backgrounds","action":"update",…} with the compiled account data under
     * "userCredentials"; the message goes out only when compileAccounts calls back.
     */
    public final void sendBackgrounds() {
        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.instance;

        final JsonObject data = new JsonObject();
        data.addProperty("type", "backgrounds");
        data.addProperty("appVersion", appVersion);
        data.addProperty("appVersionCode", Integer.valueOf(appVersionCode));
        data.addProperty("action", "update");

        WidgetSettingsCompiler.SettingsCallback callback = new WidgetSettingsCompiler.SettingsCallback() {
            @Override
            public void onResult(JsonObject jsonObject) {
                data.add("userCredentials", jsonObject);
                sendMessage(data.toString());
            }
        };

        compiler.compileAccounts(callback);
    }

    /**
     * Sending sits inside the try, so a JSONException while building means no message is sent,
     * unlike sendMediaCommand, which sends the partial object.
     */
    public final void sendServerInfo() {
        JSONObject msg = new JSONObject();

        try {
            msg.put("type", "serverInfo");
            msg.put("appVersion", appVersion);
            msg.put("appVersionCode", appVersionCode);

            // compileServerInfo returns a Gson object, so it is converted through its string form
            // before being nested.
            JSONObject serverInfo = new JSONObject(WidgetSettingsCompiler.compileServerInfo(context).toString());
            msg.put("serverInfo", serverInfo);

            sendMessage(msg.toString());
        } catch (JSONException ex) {
            ErrorReporter.error(ex, null);
        }
    }

    /**
     * With org.json, putting a null widgetId or extras removes that key, so the receiver gets a
     * message without it.
     */
    public final boolean sendMapMessage(String action, Long widgetId, JSONObject extras) {
        ErrorReporter.debug("Send map message : " + action + ". Data : " + extras);
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "map");
            msg.put("appVersion", appVersion);
            msg.put("appVersionCode", appVersionCode);
            msg.put("widgetId", widgetId);
            msg.put("action", action);
            msg.put("data", extras);
        } catch (JSONException ex) {
            ErrorReporter.error(ex, null);
        }
        return sendMessage(msg.toString());
    }

    /**
     * Handles a receiver report that it could not use an account: imgur gets a token refresh and
     * then fresh imgur credentials, google gets recompiled credentials. Any other accountType does
     * nothing, and a missing accountType is only logged.
     */
    public final void handleAccountError(JSONObject message) {
        try {
            String accountType = message.getString("accountType");

            if (accountType.equals("imgur")) {

                ErrorReporter.debug("Receiver was unable to access imgur. Try to refresh access token. ");

                ImgurAccountUtils.ImgurRefreshListener refreshListener = new ImgurAccountUtils.ImgurRefreshListener() {
                    @Override
                    public void onRefreshSuccess() {
                        JsonObject msg = new JsonObject();
                        msg.addProperty("type", "credentials");
                        msg.addProperty("appVersion", appVersion);
                        msg.addProperty("appVersionCode", Integer.valueOf(appVersionCode));
                        msg.addProperty("accountType", "imgur");

                        JsonObject credentials = WidgetSettingsCompiler.compileImgurCredentials(context);
                        msg.add("credentials", credentials);

                        sendMessage(msg.toString());
                    }

                    // A failed imgur refresh sends nothing, so the receiver receives no reply.
                    @Override
                    public void onRefreshFailure() {

                    }
                };

                ImgurAccountUtils.getInstance(context).refreshToken(refreshListener);

            } else if (accountType.equals("google")) {
                ErrorReporter.debug("Receiver was unable to access google account. Try to get new access token by recompiling credentials. ");

                WidgetSettingsCompiler.CredentialsCallback callback = new WidgetSettingsCompiler.CredentialsCallback() {
                    @Override
                    public void onSuccess(JsonObject credentials) {
                        JsonObject msg = new JsonObject();
                        msg.addProperty("type", "credentials");
                        msg.addProperty("appVersion", appVersion);
                        msg.addProperty("appVersionCode", Integer.valueOf(appVersionCode));
                        msg.addProperty("accountType", "google");

                        msg.add("credentials", credentials);

                        sendMessage(msg.toString());
                    }

                    @Override
                    public void onFailure() {
                        // On failure no message goes to the receiver; the account problem is
                        // raised on the phone instead.
                        GoogleAccountUtils.getInstance(context).indicateGoogleAccountError();
                    }
                };

                WidgetSettingsCompiler.compileGoogleCredentials(context, callback);

            }
        } catch (JSONException ex) {
            ErrorReporter.error(ex, null);
        }
    }

}
