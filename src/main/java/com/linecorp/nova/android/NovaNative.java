/*
 * Static bridge between the current Activity and a native library: lifecycle events reach native
 * methods only while the started flag is set, and native code can ask for work to run on the UI
 * thread. Runnables submitted while no Activity is set are queued in m_lostActions under
 * m_mainActivityMutex, then replayed on the UI thread by onResume before nativeOnActivityResume is
 * called. loadNativeModules takes the library name from the Activity's meta-data, so setActivity
 * must come first. It also reads the wlan0 hardware address as a colon-separated hex string.
 */
package com.linecorp.nova.android;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NovaNative {
    /**
     * Activity meta-data key whose string value names the library to load; when the key is absent,
     * NOVA_LIB_DEFAULT is used.
     */
    public static final String NOVA_LIB_KEY = "android.app.nova_lib";
    public static final String NOVA_LIB_DEFAULT = "nova_core_cpp";
    public static final String TAG = "NovaNative";

    public static Object m_mainActivityMutex = new Object();
    /**
     * Guarded by m_mainActivityMutex; filled by runAction while m_activity is null and drained by
     * onResume.
     */
    public static ArrayList<Runnable> m_lostActions = new ArrayList<Runnable>();
    public static Activity m_activity;
    /**
     * Every native call in this class is guarded by this flag; while it is false, lifecycle
     * callbacks and UI-thread requests are ignored.
     */
    public static boolean m_started;

    public static boolean m_loaded = false;

    //----------------------------------------------------------------------
    // Static
    //----------------------------------------------------------------------

    public static void setActivity(final Activity activity) {
        m_activity = activity;
    }

    public static void setStarted(final boolean isPlaying) {
        m_started = isPlaying;
    }

    public static Activity activity() {
        return m_activity;
    }

    public static boolean started() {
        return m_started;
    }

    /**
     * getResources, getAssets and classLoader dereference m_activity directly, so they require
     * setActivity to have been called with a non-null Activity.
     */
    public static Resources getResources() {
        return m_activity.getResources();
    }

    public static AssetManager getAssets() {
        return m_activity.getAssets();
    }

    public static ClassLoader classLoader() {
        return m_activity.getClassLoader();
    }

    public static Context getApplicationContext() {
        // Copies the field to a local so the null check and the call see the same Activity.
        final Activity activity = m_activity;
        if (activity == null)
            return null;
        return activity.getApplicationContext();
    }

    public static ArrayList<Runnable> getLostActions() {
        return m_lostActions;
    }

    public static void clearLostActions() {
        m_lostActions.clear();
    }

    /**
     * Without an Activity the action is queued for onResume to replay; the returned flag reports
     * whether an Activity is set when the call returns.
     */
    public static boolean runAction(final Runnable action) {
        final Activity activity = m_activity;
        if (activity == null) {
            synchronized (m_mainActivityMutex) {
                m_lostActions.add(action);
            }
        } else {
            activity.runOnUiThread(action);
        }
        return m_activity != null;
    }

    /**
     * Unlike startIntent, this posts the launch to the UI thread, so it may be called from any
     * thread.
     */
    public static void startIntentOnUiThread(final Intent intent, final int request_code) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_activity.startActivityForResult(intent, request_code);
            }
        });
    }

    public static void startIntent(final Intent intent, final int request_code) {
        m_activity.startActivityForResult(intent, request_code);
    }

    /**
     * The id is handed back to nativeOnAndroidUiThread on the UI thread; started is checked when
     * the runnable runs, not when it is posted, so a queued request is skipped if the flag is
     * false by then.
     */
    public static void runOnUiThread(final long id) {
        runAction(new Runnable() {
            @Override
            public void run() {
                if (NovaNative.started())
                    nativeOnAndroidUiThread(id);
            }
        });
    }

    public static void onPause() {
        if (started())
            nativeOnActivityPaused();
    }

    public static void onResume() {
        // While not started, queued actions stay in place for a later resume.
        if (!started())
            return;

        // The queue is copied and cleared under the lock, then run outside it, so runAction calls
        // made meanwhile are not blocked and land in the emptied list.
        final ArrayList<Runnable> actions;
        synchronized (m_mainActivityMutex) {
            actions = new ArrayList<Runnable>(getLostActions());
            clearLostActions();
        }
        for (final Runnable runnable : actions)
            m_activity.runOnUiThread(runnable);

        nativeOnActivityResume();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (started())
            nativeOnActivityResult(
                    requestCode,
                    resultCode,
                    intent);
    }

    public static void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and all higher levels count as entering the background; for
        // example TRIM_MEMORY_BACKGROUND qualifies, while TRIM_MEMORY_RUNNING_CRITICAL, which is
        // lower, is ignored.
        if (started() && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            nativeOnActivityEnterBackground();
        }
    }

    //----------------------------------------------------------------------
    // Loading
    //----------------------------------------------------------------------

    public static boolean loadNativeModules() throws Exception {
        // Once a library has loaded, later calls return true without reading meta-data again.
        if (m_loaded)
            return true;
        if (m_activity == null)
            return false;
        final ActivityInfo info = m_activity.getPackageManager().getActivityInfo(
                m_activity.getComponentName(),
                PackageManager.GET_META_DATA);
        final Bundle metadata = info.metaData;
        // Example: meta-data android.app.nova_lib=game_core loads libgame_core.so; without the
        // key, libnova_core_cpp.so is loaded.
        final String libName =
                (metadata.containsKey(NOVA_LIB_KEY)) ?
                        metadata.getString(NOVA_LIB_KEY) : NOVA_LIB_DEFAULT;
        // If loading throws, m_loaded stays false, so a later call tries again.
        System.loadLibrary(libName);
        m_loaded = true;
        return true;
    }

    //----------------------------------------------------------------------
    // Native Methods
    //----------------------------------------------------------------------

    public static native void nativeOnActivityEnterBackground();
    public static native void nativeOnActivityPaused();
    public static native void nativeOnActivityResult(final int request_code, final int result_code, final Intent intent);
    public static native void nativeOnActivityResume();
    public static native void nativeOnAndroidUiThread(final long id);

    public static void nativeInitialized(boolean was_loaded, final String error) {

    }


    //----------------------------------------------------------------------
    // wifi mac address
    //----------------------------------------------------------------------
    public static String getWifiMacAddress() {
        String mac = "";
        try{
            // Only the interface named wlan0, compared case-insensitively, is used; an empty
            // string results when it is absent, has no hardware address, or enumeration throws.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac_byte = intf.getHardwareAddress();
                if(mac_byte==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aByte : mac_byte) {
                    // Each byte becomes two uppercase hex digits and a colon; for example, bytes
                    // 0x02, 0x00, 0xAB give "02:00:AB:" before the trailing colon is removed.
                    buf.append(String.format("%02X:", aByte));
                }
                // The length check keeps an empty address array from failing here.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                String result = buf.toString();
                Log.d(TAG, "mac: "+result);

                return result;
            }
        } catch (Exception ex) {
        }
        return mac;
    }
}
