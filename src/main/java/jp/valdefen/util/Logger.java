/*
 * Gates every log call on the single static flag logEnabled, forwarding tag, message and optional
 * throwable to android.util.Log only when it is true; each level has a plain and a throwable
 * overload.
 */
package jp.valdefen.util;

import android.util.Log;

/**
 * このクラスはSDKのログ出力用のクラスです
 *
 */
public class Logger {

    /**
     * Public and mutable, so any caller can switch logging on or off at runtime; while false,
     * every method here writes nothing.
     */
    public static boolean logEnabled = false;


    public static boolean isEnabled() {
        return logEnabled;
    }


    /**
     * This runs only when logEnabled is true, so the inner check also passes and debug messages
     * are written at error priority through Log.e.
     */
    public static void dLog(String tag, String msg) {
        if(isEnabled() == true) {
            if(logEnabled == true) {
                Log.e(tag, msg);
            } else {
                Log.d(tag, msg);
            }
        }
    }


    public static void eLog(String tag, String msg) {
        if(isEnabled() == true) {
            Log.e(tag, msg);
        }
    }


    public static void iLog(String tag, String msg) {
        if(isEnabled() == true) {
            Log.i(tag, msg);
        }
    }


    public static void wLog(String tag, String msg) {
        if(isEnabled() == true) {
            Log.w(tag, msg);
        }
    }


    /**
     * Routes like the two-argument dLog, passing the throwable on to Log.e.
     */
    public static void dLog(String tag, String msg, Throwable th) {
        if(isEnabled() == true) {
            if(logEnabled == true) {
                Log.e(tag, msg, th);
            } else {
                Log.d(tag, msg, th);
            }
        }
    }


    public static void eLog(String tag, String msg, Throwable th) {
        if(isEnabled() == true) {
            Log.e(tag, msg, th);
        }
    }


    public static void iLog(String tag, String msg, Throwable th) {
        if(isEnabled() == true) {
            Log.i(tag, msg, th);
        }
    }


    public static void wLog(String tag, String msg, Throwable th) {
        if(isEnabled() == true) {
            Log.w(tag, msg, th);
        }
    }
}
