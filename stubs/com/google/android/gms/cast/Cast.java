// Stand-in for the Cast SDK's Cast entry point: one device whose receiver "launches" at once.
// For tests: sentMessages holds every message sent; deliverMessage plays the receiver.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Cast SDK without any device or receiver. On a connected client, sendMessage and
 * launchApplication succeed at once; on a disconnected one they give NETWORK_ERROR. Sessions are
 * numbered session-1, session-2 and so on from a static counter. CastApi is a class here, where
 * the SDK's is an interface. The Listener given to CastOptions.Builder is dropped, so it is never
 * called.
 */
public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final CastApi CastApi = new CastApi();

    /** Every message the app sent to the receiver, oldest first. */
    public static final List<SentMessage> sentMessages = new CopyOnWriteArrayList<>();

    private static final Map<String, Registration> receivedCallbacks = new ConcurrentHashMap<>();
    private static int sessionCount;

    private Cast() {
    }

    /**
     * Delivers a message from the receiver to the callback the app registered on the namespace.
     * Returns false when no connected client has one registered.
     */
    public static boolean deliverMessage(String namespace, String message) {
        Registration registration = receivedCallbacks.get(namespace);
        if (registration == null || !registration.client.isConnected()) {
            return false;
        }
        CastOptions options = (CastOptions) registration.client.getApiOptions(API);
        registration.callback.onMessageReceived(options == null ? null : options.device, namespace, message);
        return true;
    }

    public static final class SentMessage {
        public final String namespace;
        public final String message;

        SentMessage(String namespace, String message) {
            this.namespace = namespace;
            this.message = message;
        }

        @Override
        public String toString() {
            return namespace + ": " + message;
        }
    }

    private static final class Registration {
        final GoogleApiClient client;
        final MessageReceivedCallback callback;

        Registration(GoogleApiClient client, MessageReceivedCallback callback) {
            this.client = client;
            this.callback = callback;
        }
    }

    public static class CastApi {
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            if (!client.isConnected()) {
                return new PendingResult<>(new Status(CommonStatusCodes.NETWORK_ERROR, "not connected"));
            }
            sentMessages.add(new SentMessage(namespace, message));
            return new PendingResult<>(new Status(0));
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            final Status status = client.isConnected() ? new Status(0) : new Status(CommonStatusCodes.NETWORK_ERROR, "not connected");
            final String sessionId = status.isSuccess() ? "session-" + (++sessionCount) : null;
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        /**
         * Succeeds whatever the client's state or session id, and nothing is stopped.
         */
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return new PendingResult<>(new Status(0));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) throws IOException {
            // Keyed by namespace alone, so another client's registration on the same namespace
            // replaces this one; the client is checked only when a message is delivered.
            receivedCallbacks.put(namespace, new Registration(client, callback));
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            receivedCallbacks.remove(namespace);
        }
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions {
        final CastDevice device;

        private CastOptions(CastDevice device) {
            this.device = device;
        }

        public static final class Builder {
            private final CastDevice device;

            public Builder(CastDevice device, Listener listener) {
                if (device == null) {
                    throw new NullPointerException("CastDevice parameter cannot be null");
                }
                this.device = device;
            }

            public CastOptions build() {
                return new CastOptions(device);
            }
        }
    }
}
