/*
 * Bridges Firebase Cloud Messaging to a Unity player through static helpers that need init to
 * store an activity first, since every preference method reads through it. getToken saves the
 * sandbox choice, fetches the token, subscribes to the matching notice topic and sends the token
 * to Unity. Incoming messages, whether passed as title, body and data or as an intent Bundle, are
 * reduced to one JSON string by convertMessageToJson. A Bundle message can be saved to default
 * SharedPreferences with its URL and then read once through getSavedMessage and getSavedUrl, which
 * clear the stored value on read.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper {
    /**
     * ログタグ
     */
    public static final String TAG = "ValdefenFCMHelper";
    /**
     * Holds the JSON built from a Bundle; getSavedMessage empties it after reading.
     */
    public static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
    public static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";
    /**
     * Written by getToken and read by subscribeOshirase and unsubscribeOshirase to pick the topic;
     * defaults to false, meaning production.
     */
    public static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";
    public static final String TOPIC_OSHIRASE = "android.oshirase";
    public static final String TOPIC_OSHIRASE_SANDBOX = "sandbox." + TOPIC_OSHIRASE;
    /**
     * Set by init; every method that touches preferences dereferences it, so init must be called
     * first.
     */
    public static Activity activity;

    public static void init(final Activity activity) {
        ValdefenFCMHelper.activity = activity;
    }

    /**
     * FCMのTokenをUnityに通知する
     *
     * @param token FCMのトークン
     */
    public static void onTokenRefresh(String token) {
        Logger.dLog(TAG, "onTokenRefresh token=" + token);

        UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
    }

    /**
     * FCMのTokenを取得する
     * Token取得に成功するとonSuccessでトピックを購読し、TokenをUnityに通知する。
     */
    public static void getToken(boolean useSandboxTopic) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();
        // Saved before the Play services check, so the sandbox choice is stored even if no token
        // is fetched.
        e.putBoolean(PREF_KEY_FCM_IS_SANDBOX, useSandboxTopic);
        e.commit();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            return;
        }

        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        if (instance == null) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // The topic is chosen from the flag just saved above, so the subscription
                        // matches this call's sandbox choice.
                        subscribeOshirase();
                        UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", s);
                    }
                });
    }

    public static void subscribeOshirase() {
        if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getBoolean(PREF_KEY_FCM_IS_SANDBOX, false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
            Logger.dLog(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
            Logger.dLog(TAG, "subscribe TOPIC OSHIRASE for Production");
        }
    }

    public static void unsubscribeOshirase() {
        // Reads the current flag, so if getToken was called again with a different choice, the
        // topic unsubscribed may differ from the one subscribed earlier.
        if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getBoolean(PREF_KEY_FCM_IS_SANDBOX, false)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
        }
    }

    /**
     * FCMのメッセージを受け取る
     *
     * @param title Pushメッセージのタイトル
     * @param body  Pushメッセージのボディ
     * @param data  Map<String, String>形式
     */
    public static void onMessageReceived(String title, String body, Map<String, String> data) {
        String message = convertMessageToJson(title, body, data);
        Logger.dLog(TAG, "onMessageReceived(title, body, data) message=" + message);

        UnityPlayer.UnitySendMessage("NativeReceiver", "OnFcmMessageReceived", message);
    }

    public static String convertMessageToJson(String title, String body, Map<String, String> data) {
        // Data keys override the arguments: title "A" with data {"title":"B","action":"open"}
        // gives {"title":"B","body":...,"action":"open"}.
        if (data.containsKey("title")) {
            title = data.get("title");
        }
        if (data.containsKey("body")) {
            body = data.get("body");
        }

        JSONObject json = new JSONObject();
        try {
            // JSONObject drops a key whose value is null, so a null title or body yields JSON
            // without that key.
            json.put("title", title);
            json.put("body", body);
            if (data != null) {
                if (data.containsKey("key")) {
                    json.put("key", data.get("key"));
                }
                if (data.containsKey("action")) {
                    json.put("action", data.get("action"));
                    // actionargs is copied only when action is also present.
                    if (data.containsKey("actionargs")) {
                        json.put("actionargs", data.get("actionargs"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }

    /**
     * Intent bundleに含まれるメッセージをログに出力する
     */
    public static void handleReceivedMessage(Bundle bundle) {
        String message = extractMessageFromBundle(bundle);
        Logger.dLog(TAG, "onMessageReceived(bundle) message=" + message);
    }

    /**
     * saveFcmMessageIfAvailable()で保存されたメッセージを取得する
     *
     * @return FCMからのメッセージ
     */
    public static String getSavedMessage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Returns an empty string when nothing was saved; the value is then overwritten with an
        // empty string, so a second call returns empty.
        String message = prefs.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
        return message;
    }

    /**
     * saveFcmMessageIfAvaiable()で保存されたURLを取得する
     *
     * @return FCMからのURL
     */
    public static String getSavedUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String url = prefs.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
        return url;
    }

    /**
     * FCMから送信されてきたらPreferenceにデータをセーブする。
     *
     * @param bundle FCMから送信されてきたIntent
     */
    public static void saveFcmMessageIfAvailable(Bundle bundle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String message = extractMessageFromBundle(bundle);
        // A non-FCM or null bundle clears only the saved URL; any previously saved message is
        // kept.
        if (message == null) {
            prefs.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
            return;
        }

        // The URL is read from the raw bundle, not from the JSON, and defaults to an empty string.
        String url = bundle.getString("url", "");
        prefs.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
        prefs.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit();

        Logger.dLog(TAG, "onMessageReceived message=" + message);
    }

    public static String extractMessageFromBundle(Bundle bundle) {
        // Only bundles carrying a message id key are treated as FCM messages; others give null.
        if (bundle == null || !bundle.containsKey("google.message_id")) {
            return null;
        }

        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Every extra is turned into a string, so non-string values are stored as their
            // toString form.
            data.put(key, bundle.get(key).toString());
        }

        // Title and body come only from the bundle's own title and body keys, since both arguments
        // start null.
        return convertMessageToJson(null, null, data);
    }


}
