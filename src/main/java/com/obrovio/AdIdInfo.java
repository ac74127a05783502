/*
 * Looks up the device advertising identifier and limit-ad-tracking flag once and caches them in a
 * static instance. The constructor probes for three Google Play services classes by reflection;
 * when all of them load it asks AdvertisingIdClient through GmsIdReader. Otherwise it binds to the
 * identifier service with an intent, waits for the binder on a one-slot queue, and reads both
 * values over raw Binder transactions in AdIdService. Any failure on either path leaves the
 * identifier null and the flag false. The service path refuses the main thread and requires the
 * com.android.vending package to be installed.
 */
package com.obrovio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdIdInfo {
    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    public static AdIdInfo instance;
    /**
     * Null when neither path could read an identifier.
     */
    final String advertisingId;
    final boolean limitAdTracking;

    private AdIdInfo(Context context) {
        boolean supportGoogleSDK = false;
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException");
            Class.forName("com.google.android.gms.common.GooglePlayServicesRepairableException");
            // Reached only if all three classes load; one missing class leaves the flag false and
            // sends the constructor down the service path.
            supportGoogleSDK = true;
        } catch (ClassNotFoundException ignored) {
        }

        if (supportGoogleSDK) {
            GmsIdReader reader = new GmsIdReader(context);
            // Each reader method calls getAdvertisingIdInfo separately, so the identifier and the
            // flag come from two independent lookups.
            advertisingId = reader.getAdvertisingIdFromGms();
            limitAdTracking = reader.isLimitAdTrackingFromGms();
        } else {
            // without the Google Play services library, query the identifier service directly
            String gAdIdFromService = null;
            boolean limitAdTrackingIdFromService = false;
            // Any exception here, including the main-thread check or a missing package, leaves the
            // identifier null and the flag false.
            try {
                AdIdService service = fetchViaService(context);
                gAdIdFromService = service.getAdvertisingId();
                limitAdTrackingIdFromService = service.isLimitAdTrackingEnabled();
            } catch (Exception ignore) {
            }
            advertisingId = gAdIdFromService;
            limitAdTracking = limitAdTrackingIdFromService;
        }
    }

    private static AdIdService fetchViaService(Context context) throws Exception {
        // ServiceConnection callbacks are delivered on the main thread, so blocking on the queue
        // from that thread would wait forever for a binder that can never arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception propagates to the caller.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            throw e;
        }

        BindingConnection connection = new BindingConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when the service cannot be found or bound, and that outcome
        // becomes an IOException.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        } else {
            try {
                // bound marks the connection as used once; a second use of the same connection
                // throws instead of waiting again.
                if (connection.bound) {
                    throw new IllegalStateException();
                } else {
                    connection.bound = true;
                    // Blocks until onServiceConnected puts the binder, with no timeout, so the
                    // calling thread waits as long as the service takes to connect.
                    IBinder service = connection.binderQueue.take();
                    return new AdIdService(service);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // Unbinds whether take returned normally or threw.
                context.unbindService(connection);
            }
        }
    }

    /**
     * The first call builds the instance from its context; later calls ignore their context
     * argument and return the cached values.
     */
    static AdIdInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AdIdInfo(context);
        }
        return instance;
    }

    private static final class BindingConnection implements ServiceConnection {
        boolean bound = false;
        /**
         * Capacity one: the first binder is held for take, and put blocks if a second one arrives
         * before take has run.
         */
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

        private BindingConnection() {
        }

        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // An interrupt while putting drops the binder silently, leaving the waiting thread
                // blocked in take.
                this.binderQueue.put(service);
            } catch (InterruptedException ignore) {
            }

        }

        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    private static final class AdIdService implements IInterface {
        private IBinder remote;

        AdIdService(IBinder remote) {
            this.remote = remote;
        }

        /**
         * Sends a call carrying only the interface token, then reads any remote exception, the
         * identifier string, and one trailing int that is discarded.
         */
        final String getAdvertisingId() throws RemoteException {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String advertisingId;
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    advertisingId = reply.readString();
                    reply.readInt();
                } finally {
                    // Both parcels return to the pool even when transact or a read throws.
                    reply.recycle();
                    data.recycle();
                }

                return advertisingId;
            } catch (Throwable e) {
                throw e;
            }
        }

        public final IBinder asBinder() {
            return this.remote;
        }

        /**
         * Follows the same pattern as getAdvertisingId, but writes one extra int before the call
         * and reads a single int back; any nonzero reply means tracking is limited.
         */
        final boolean isLimitAdTrackingEnabled() throws RemoteException {
            try {
                boolean limited;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data.writeInt(1);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    limited = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return limited;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Non-static inner class, so it holds a reference to the AdIdInfo being built; an exception or
     * a null Info makes its methods return null or false.
     */
    final class GmsIdReader {
        private final Context context;

        GmsIdReader(Context context) {
            this.context = context;
        }

        final String getAdvertisingIdFromGms() {
            String gAdId = null;
            try {
                // Performs a blocking lookup; any exception it throws is swallowed and null is
                // returned.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                if (adInfo != null) {
                    gAdId = adInfo.getId();
                }
            } catch (Exception ignore) {
            }
            return gAdId;
        }

        final boolean isLimitAdTrackingFromGms() {
            boolean limitAdTracking = false;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                if (adInfo != null) {
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                }
            } catch (Exception ignore) {
            }
            return limitAdTracking;
        }
    }
}
