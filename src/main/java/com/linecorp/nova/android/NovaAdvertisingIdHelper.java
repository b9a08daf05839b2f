/*
 * Reads an identifier string and a boolean flag from the Google Play services
 * advertising-identifier service by binding to it and sending raw Binder transactions. getBinder
 * binds once and waits up to 500 ms on a semaphore that AdvertisingConnection releases in
 * onServiceConnected, which also stores the IBinder in the shared static field. Both query methods
 * hold the shared lock, refuse to run on the main looper thread, and return an empty string or
 * false when binding or the transaction fails.
 */
package com.linecorp.nova.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class NovaAdvertisingIdHelper {

    /**
     * Set by AdvertisingConnection on connect and cleared on disconnect; once non-null, getBinder
     * returns it directly, so one bind serves later calls.
     */
    public static IBinder binder = null;

    public static Object lock = new Object();

    public static AdvertisingConnection connection = new AdvertisingConnection();

    public static final String GOOGLE_GMS_PACKAGE = "com.google.android.gms";

    public static final String GOOGLE_GMS_INTENT = "com.google.android.gms.ads.identifier.service.START";

    public static final String AD_INTERFACE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final String TAG = "NovaAdvertisingIdHelper";

    public static String getASIdentifier(Context context) {
        String result = "";
        synchronized(lock) {
            // Service connection callbacks arrive on the main thread, so waiting for one there
            // could not succeed; the empty string is returned instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return result;
            }
            try {
                if (getBinder(context) == null) {
                    return result;
                }
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token must match the descriptor the remote service checks
                    // before reading the request.
                    data.writeInterfaceToken(AD_INTERFACE_NAME);
                    getBinder(context).transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply; the outer catch
                    // turns it into the empty result.
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }
    }

    public static boolean getASIdentifierEnabled(Context context) {
        synchronized(lock) {
            boolean result = false;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return result;
            }
            try {
                if (getBinder(context) == null) {
                    return result;
                }
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(AD_INTERFACE_NAME);
                    data.writeInt(1);
                    getBinder(context).transact(2, data, reply, 0);
                    reply.readException();
                    // Any non-zero int in the reply maps to true; zero leaves false.
                    result = (0 != reply.readInt()) ? true : result;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }
    }

    public static IBinder getBinder(Context context) {
        if (binder != null)
            return binder;
        Intent intent = new Intent(GOOGLE_GMS_INTENT);
        intent.setPackage(GOOGLE_GMS_PACKAGE);
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a false return means
            // binding was not possible, and null is returned.
            boolean result = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (result == true) {
                // Waits for onServiceConnected to release a permit; if the connection arrives
                // after the 500 ms timeout, the stored binder is still picked up by a later call.
                if (connection.getSemaphore() != null && connection.getSemaphore().tryAcquire(500, TimeUnit.MILLISECONDS)) {
                    return binder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared callback that publishes the service binder into the outer class and signals waiting
     * callers through a static semaphore that starts with zero permits.
     */
    public static final class AdvertisingConnection implements ServiceConnection {

        public static Semaphore semaphore = new Semaphore(0);

        private AdvertisingConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            semaphore.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes the next getBinder call bind again.
            binder = null;
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }
    }
}
