/*
 * Fetches the advertising identifier and its enabled flag by binding to a Google Play services
 * component and making raw Binder transactions on it. Both public getters lock on a shared object,
 * refuse to run on the main thread, then call getBinder. getBinder returns a cached binder, or
 * binds the service and waits briefly for the connection callback to store one. The callback class
 * and the helper share the static binder field and a semaphore that the callback releases. Each
 * getter writes an interface token, transacts, checks for a remote exception and then reads the
 * reply.
 */
package com.linecorp.common.android.growthy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A helper class to retrieve Google Advertising Identifier API.
 */
class AdvertisingIdHelper {

    /**
     * Advertising Identifier Interface Name
     */
    private final static String AD_INTERFACE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Google Intent
     */
    private final static String GOOGLE_GMS_INTENT = "com.google.android.gms.ads.identifier.service.START";

    /**
     * Google play services common package name
     */
    private final static String GOOGLE_GMS_PACKAGE = "com.google.android.gms";

    /**
     * Binder Object
     */
    private static IBinder binder = null;
    /**
     * Advertising Connection
     */
    private static AdvertisingConnection connection = new AdvertisingConnection();
    /**
     * Tag Name for debugging
     */
    private final static String TAG = AdvertisingIdHelper.class.getSimpleName();

    /**
     * Lock shared by both getters, so only one thread binds or transacts at a time.
     */
    private static Object object = new Object();

    /**
     * Returns the cached binder when one is set. Otherwise it requests a binding and blocks up to
     * 500 ms for onServiceConnected to release the semaphore, returning null on timeout, a refused
     * bind or an exception.
     */
    static private IBinder getBinder(Context context) {

        if (binder != null) {
            return binder;
        }

        Intent intent = new Intent(GOOGLE_GMS_INTENT);
        intent.setPackage(GOOGLE_GMS_PACKAGE);

        IBinder ibinder = null;

        try {
            if (context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE)) {
                if (connection.getSemaphore() != null) {
                    if (connection.getSemaphore().tryAcquire(500,
                            TimeUnit.MILLISECONDS)) {
                        // The connection callback assigned binder before releasing the permit, so
                        // it is set once tryAcquire succeeds.
                        ibinder = binder;
                    }
                } else {
                    ibinder = null;
                }
            }
        } catch (Exception e) {
            GLog.e(TAG, "" + e);
            e.printStackTrace();
        }
        return ibinder;
    }

    /**
     * Get ASIdentifier Not be called in Main Thread.
     *
     * @param context Context
     * @return AS Identifier
     */
    public static String getASIdentifier(Context context) {

        synchronized (object) {
            // Service connection callbacks arrive on the main thread, so blocking on the semaphore
            // there could only end in a timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                GLog.e(TAG, "Can't be triggered in main thread");
                return "";
            }

            try {
                if (getBinder(context) != null) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(AD_INTERFACE_NAME);
                        getBinder(context).transact(1, data, reply, 0);
                        // Rethrows a failure reported by the remote side; the outer catch logs it
                        // and the method falls through to the empty result.
                        reply.readException();
                        return reply.readString();
                    } finally {

                        reply.recycle();
                        data.recycle();

                    }
                }
            } catch (Exception e) {
                GLog.e(TAG, "" + e);
                e.printStackTrace();
            }
        }
        // An empty string is the result for every failure, the same as the main-thread refusal.
        return "";

    }

    /**
     * Get advertising identifier enabled or not. Must be called in non-main
     * thread.
     *
     * @param context Context
     * @return true if enabled, false otherwise
     */
    public static boolean getASIdentifierEnabled(Context context) {

        synchronized (object) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                GLog.e(TAG, "Can't be triggered in main thread");
                return false;
            }

            try {
                if (getBinder(context) != null) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(AD_INTERFACE_NAME);
                        data.writeInt(1);
                        getBinder(context).transact(2, data, reply, 0);
                        reply.readException();
                        // Any nonzero int in the reply counts as enabled.
                        return 0 != reply.readInt();
                    } finally {

                        reply.recycle();
                        data.recycle();
                    }
                }
            } catch (Exception e) {
                GLog.e(TAG, "" + e);
                e.printStackTrace();
            }

            // false covers a missing binder, a remote exception and any other failure.
            return false;
        }
    }

    private static final class AdvertisingConnection implements
            ServiceConnection {

        /**
         * Starts with no permits; each onServiceConnected adds one, which getBinder consumes with
         * tryAcquire.
         */
        private static Semaphore semaphore = new Semaphore(0);

        public void onServiceConnected(ComponentName componentname,
                                       IBinder ibinder) {
            binder = ibinder;
            semaphore.release();
        }

        public void onServiceDisconnected(ComponentName componentname) {
            // Clearing the cache makes the next getBinder call bind again.
            binder = null;
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }
    }

}
