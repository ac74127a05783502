// Stand-in for mediarouter-v7's MediaRouter: one cast device on one remote route. Adding a
// callback "discovers" the route (onRouteAdded on the main looper); selecting and unselecting call
// the callbacks at once. The route's extras carry the device for CastDevice.getFromBundle.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final RouteInfo route = new RouteInfo("stand-in-cast-device", "Living Room TV", "Cast device");
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
    }

    /**
     * Ignores the context and never fails on a null one, unlike the support library's router,
     * which rejects a null context.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.singletonList(route);
    }

    /**
     * Gives null while nothing is selected, whereas the library's router always keeps a selected
     * route and falls back to its default route.
     */
    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo routeInfo) {
        if (routeInfo == selectedRoute) {
            return;
        }
        unselect(0);
        selectedRoute = routeInfo;
        for (Callback callback : callbacks) {
            callback.onRouteSelected(this, routeInfo);
        }
    }

    public void unselect(int reason) {
        RouteInfo previous = selectedRoute;
        if (previous == null) {
            return;
        }
        selectedRoute = null;
        for (Callback callback : callbacks) {
            callback.onRouteUnselected(this, previous);
        }
    }

    /**
     * The selector and flags are ignored and no scan runs; a callback added twice is skipped here,
     * while the library updates that callback's selector and flags.
     */
    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbacks.contains(callback)) {
                    callback.onRouteAdded(MediaRouter.this, route);
                }
            }
        });
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addRemoteControlClient(Object remoteControlClient) {
    }

    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_REMOTE = 1;

        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras = new Bundle();

        private RouteInfo(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
            extras.putString("cast-device-id", id);
            extras.putString("cast-device-name", name);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        public int getPlaybackType() {
            return PLAYBACK_TYPE_REMOTE;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + id + ", " + name + "}";
        }
    }
}
