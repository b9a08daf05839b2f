/*
 * Reports the device's advertising ID, its limit-ad-tracking flag and a caller-given user ID to a
 * fixed server by form POST, at most once per scheduled slot. sendAdidWithUid sets the shared
 * static build mode, asks canSendAdid whether the stored user ID and next-send time allow a send,
 * marks the state PREPARE and starts an AsyncTask. In the background, sendAdidToServer builds the
 * fields with setPostData, posts them with postToServer, and on HTTP 200 calls saveNextInfo to
 * store the user ID and the next send time in default SharedPreferences. The static mTransState is
 * shared by all callers and blocks new sends while one is pending or running.
 */
package jp.valdefen.adid;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import jp.valdefen.util.Logger;

public class AdidHelper {

  public enum TransState {
    INIT, // 初期状態
    PREPARE, // 準備完了
    RUNNING, // ADID送信処理中
    DONE, // ADID送信成功
    ERROR, // エラーで送信失敗
  }

  public enum BuildMode {
    DEBUG, RELEASE, DEFAULT
  }

  /**
   * Starts as DEFAULT, so debugAdidLog prints nothing until sendAdidWithUid has stored DEBUG.
   */
  public static BuildMode mBuildMode = BuildMode.DEFAULT;

  /**
   * canSendAdid reads this, so a pending or running send blocks further sends in the same process.
   */
  public static TransState mTransState = TransState.INIT;

  public static final String TAG = "AdidHelper";

  public static final String PREF_KEY_USER_ID = "VALDEFEN_ADID_USER_ID";

  public static final String PREF_KEY_NEXT_SEND_TIME = "VALDEFEN_ADID_NEXT_SEND_TIME";

  public static final String PREF_KEY_BASE_HOUR = "VALDEFEN_ADID_BASE_HOUR";

  /**
   * Both timeouts are in milliseconds, 10 seconds each.
   */
  public static final int CONNECT_TIMEOUT = 10 * 1000;

  public static final int READ_TIMEOUT = 10 * 1000;

  public static final String SEND_URL = "https://api.example/advt/newadid";

  /**
   * Sent as the "optout" field: setPostData sends 2 when limit-ad-tracking is on and 1 when it is
   * off.
   */
  public static final int ADID_OPTOUT_ENABLE = 1;

  public static final int ADID_OPTOUT_DISABLE = 2;

  public static final String OS_TYPE_FIREOS = "FireOS";

  public static final String OS_TYPE_ANDROID = "Android";

  /**
   * ADIDをサーバーに送信する。userIdはログ集計のキーとなるため必須。
   * @param application
   * @param userId システム共通のユーザID。1人につき1つ。
   * @param buildMode
   */
  public static void sendAdidWithUid(final Application application, final String userId, final BuildMode buildMode) {
    // 引数チェック
    if (buildMode == BuildMode.DEFAULT) {
      // DEFAULT is rejected, so only DEBUG or RELEASE ever reach mBuildMode from here.
      throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");
    }

    // buildMode更新
    mBuildMode = buildMode;

    debugAdidLog("sendAdidWithUid: uid=" + userId);

    final Context context = application.getApplicationContext();

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    if (canSendAdid(pref, userId)) {

      // Set before the task starts, so a second call made before the background work begins
      // already gets false from canSendAdid.
      mTransState = TransState.PREPARE;

      execAdidAsyncTask(context, userId, pref);
    }
  }

  /**
   * 第3引数(BuildMode)が必須のため、常に引数チェックエラーとなる。
   * @param application
   * @param userId システム共通のユーザID。1人につき1つ。
   */
  public static void sendAdidWithUid(final Application application, final String userId) {
    // Every call fails, since this overload has no build mode to pass on.
    throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");
  }

  /**
   * 次回ADID送信可か否かの判定
   * @param pref
   * @param uid ユーザID
   * @return 次回ADID送信可の場合はtrue
   */
  public static boolean canSendAdid(final SharedPreferences pref, final String uid) {

    debugAdidLog("canSendAdid");

    // 準備完了済み・実行中の場合は無条件false
    if (mTransState == TransState.PREPARE
        || mTransState == TransState.RUNNING) {
      // This check runs before the preference checks, so the stored schedule is not even read
      // while a send is pending.
      return false;
    }

    // ユーザID判定
    // ユーザIDが無いか、異なる場合は条件で設定さなれた時間に関わらず真とする
    String userId = pref.getString(PREF_KEY_USER_ID, "");
    // A changed user ID forces a send at once, even if the stored next time is still in the
    // future.
    if (userId.equals("") || !userId.equals(uid)) {
      debugAdidLog("Not found user id or be different.");
      return true;
    }

    // 日付判定
    // 次回送信時間が無い場合は、ADID送信の真
    long nextTime = pref.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
    // -1 marks a missing value, as before the first successful send.
    if (nextTime == -1) {
      debugAdidLog("Not found Next Send Time.");
      return true;
    }
    // 次回送信時間に現在時刻が到達しているか判定
    long nowTime = System.currentTimeMillis();
    debugAdidLog("now=" + nowTime + ", next=" + nextTime);

    // Exactly at the stored time counts as due, e.g. next=1000 and now=1000 gives true.
    return nextTime <= nowTime ? true : false;
  }

  /**
   * debug用ログ
   * @param msg ログハンドラに渡す文字列
   */
  public static void debugAdidLog(String msg) {
    if (mBuildMode == BuildMode.DEBUG) {
      Logger.dLog(TAG, msg);
    }
  }

  /**
   * ADID送信処理をAsyncTaskで行う。
   * @param context Context
   * @param uid ユーザID
   * @param pref SharedPreferences
   */
  public static void execAdidAsyncTask(final Context context, final String uid, final SharedPreferences pref) {
    // The work runs off the main thread, where AdvertisingIdClient.getAdvertisingIdInfo is not
    // allowed to be called.
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

      @Override
      public Void doInBackground(Void... params) {

        sendAdidToServer(context, uid, pref);

        return null;
      }
    };

    task.execute();
  }

  /**
   * FireOS判定
   * @return FireOSの場合はtrue
   */
  public static boolean isFireOS() {
    // FireOS is chosen only by the exact manufacturer string, and it decides both where the ID is
    // read from and the User-Agent.
    return "Amazon".equals(Build.MANUFACTURER) ? true : false;
  }

  /**
   * ADID送信処理
   * @param context Context
   * @param uid ユーザID
   * @param pref SharedPreferences
   */
  public static void sendAdidToServer(final Context context, final String uid, final SharedPreferences pref) {

    mTransState = TransState.RUNNING;

    try {
      long nowTime = System.currentTimeMillis();

      Map<String, String> params = setPostData(context, uid, nowTime);
      // ADID設定エラー時はここで終了
      if (params == null) {
        return;
      }

      boolean result = postToServer(SEND_URL, params);

      debugAdidLog("Post result: " + Boolean.toString(result));

      // Only a successful post moves the schedule forward, so after a failure canSendAdid stays
      // true and the next call retries.
      if (result) {
        saveNextInfo(context, uid, nowTime, pref);
        mTransState = TransState.DONE;
      } else {
        mTransState = TransState.ERROR;
      }
    } catch (Exception e) {
      // Any failure while reading the ID or posting ends here as ERROR, which lets a later call
      // try again.
      mTransState = TransState.ERROR;
    }
  }

  /**
   * サーバーへのポストデータを準備する
   * @param context
   * @param uid ユーザID
   * @param time 現在時刻
   * @return サーバーに投稿するデータ
   * @throws Exception
   */
  public static Map<String, String> setPostData(final Context context, final String uid, final long time) throws Exception {

    String osType = "";
    String adid = "";
    boolean isOptout = false;

    if (isFireOS()) {
      try {
        osType = OS_TYPE_FIREOS;

        ContentResolver cr = context.getContentResolver();

        // getInt without a default throws SettingNotFoundException when the key is missing, which
        // leads to the null return below.
        isOptout = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
        adid = Settings.Secure.getString(cr, "advertising_id");

      } catch (Settings.SettingNotFoundException e) {
        // 設定が無い場合は未対応
        debugAdidLog("OS version no support");
        return null;
      }
    } else {
      osType = OS_TYPE_ANDROID;

      AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      isOptout = adIdInfo.isLimitAdTrackingEnabled();
      adid = adIdInfo.getId();
    }

    Map<String, String> params = new HashMap<String, String>();

    // The timestamp is sent in whole seconds: 1700000123456 ms becomes "1700000123".
    params.put("ts", Long.toString(time/1000L));
    params.put("bundleid", context.getPackageName());
    params.put("uid", uid);
    params.put("os", osType);
    params.put("adid", adid);
    params.put("optout", Integer.toString(isOptout ? ADID_OPTOUT_DISABLE : ADID_OPTOUT_ENABLE));

    // The extra "debug" field is added only in DEBUG mode, and the fields are logged only then.
    if (mBuildMode == BuildMode.DEBUG) {
      params.put("debug", "1");
      debugPostDataLog(params);
    }

    return params;
  }

  public static void debugPostDataLog(Map<String, String> params) {

    for (String key : params.keySet()) {
      // Keys are skipped only when null, so every other key is logged with its value.
      if (key == null) {
        continue;
      }

      debugAdidLog("  " + key + " : " + params.get(key));
    }
  }

  /**
   * 次回送信データを保存する。
   * @param uid ユーザID
   * @param time 現在時刻
   * @param pref SharedPreferences
   * @throws Exception 
   */
  public static void saveNextInfo(final Context context, final String uid, final long time, final SharedPreferences pref) throws Exception {
    Calendar cal = Calendar.getInstance();
    TimeZone tz = TimeZone.getDefault();
    SharedPreferences.Editor editor = pref.edit();

    // userID
    String userId = pref.getString(PREF_KEY_USER_ID, "");
    // The user ID is written only when it changed, yet all edits are applied together by the one
    // commit below.
    if (userId.equals("") || !userId.equals(uid)) {
      editor.putString(PREF_KEY_USER_ID, uid);
    }

    // 基準時の調整が必要か ※一度決定した基準時は変わしないようにするため
    int baseHour = pref.getInt(PREF_KEY_BASE_HOUR, -1);
    // The base hour is picked once and then kept, so later sends stay in the same slot.
    if (baseHour == -1) {
      debugAdidLog("Not found Base Hour.");
      // Seeding with the send time picks one of the four hours, 6 hours apart.
      int index = (new Random(time)).nextInt(4);
      int[] baseHours = new int[] { 3, 9, 15, 21 };
      baseHour = baseHours[index];
      editor.putInt(PREF_KEY_BASE_HOUR, baseHour);
    }

    // 次回時間
    long next = pref.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
    // A next time still in the future is kept, so a send forced by a new user ID does not move the
    // schedule.
    if (next == -1 || next <= time) {

      // 時間
      cal.setTimeInMillis(time);
      cal.setTimeZone(tz);

      // 時間を基準時に調整
      cal.set(Calendar.HOUR_OF_DAY, baseHour);
      // Minutes, seconds and milliseconds are cleared, so the slot starts exactly on the hour.
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      // 基準時以前の場合は、次回送信は明日となる
      if (cal.getTimeInMillis() <= time) {
        // If the base hour has already passed today, the next send is the next day: at 10:30 with
        // base 9, next is 09:00 tomorrow; with base 15, it is 15:00 today.
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }

      next = cal.getTimeInMillis();
      editor.putLong(PREF_KEY_NEXT_SEND_TIME, next);
    }

    // commit writes synchronously, which is fine here because this runs on the background thread.
    editor.commit();

    debugAdidLog("saveNextInfo: uid=" + uid + ", hour=" + baseHour + ", now=" + time + ", next=" + next + ".");
  }

  /**
   * サーバーにADIDを通知するためのエントリ・メソッド
   * @param url 送信先URL
   * @param params ポストパラメータ
   * @return サーバーへの通知成功可の場合はtrue
   */
  public static boolean postToServer(String url, Map<String, String> params) {
    boolean result = false;

    HttpURLConnection con = null;

    try {
      URL u = new URL(url);
      con = (HttpURLConnection)u.openConnection();

      con.setRequestProperty("User-Agent", isFireOS() ? OS_TYPE_FIREOS : OS_TYPE_ANDROID);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      // Redirects are not followed, so a 3xx response is not HTTP 200 and the post counts as
      // failed.
      con.setInstanceFollowRedirects(false); 

      con.setRequestProperty("Expect", "");
      con.setConnectTimeout(CONNECT_TIMEOUT);
      con.setReadTimeout(READ_TIMEOUT);
      con.setRequestMethod("POST");
      con.setUseCaches(false);
      con.setDoOutput(true);
      // The response code is read back below, which needs input.
      con.setDoInput(true);

      // getOutputStream sends the request headers; the form body is written next.
      OutputStream os = con.getOutputStream();

      // With no fields an empty body is posted; setPostData always supplies at least six.
      if (0 < params.size()) {
        Uri.Builder builder = new Uri.Builder();

        for (String key : params.keySet()) {
          builder.appendQueryParameter(key, params.get(key));
        }

        // Uri.Builder percent-encodes each key and value, giving a body like
        // "ts=1700000123&os=Android".
        os.write(builder.build().getEncodedQuery().getBytes("UTF-8"));
      }

      // 通知送信
      os.close();
      // The request is already sent at this point; getResponseCode below reads the status line.
      con.connect();

      // レスポンス処理
      if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        // Only status 200 counts as success; any other code, or an exception, leaves the result
        // false.
        result = true;
      }
    } catch (Exception e) {
      // 何もしない
    } finally {
      // The connection is closed on every path, including after an exception.
      if (con != null) {
        con.disconnect();
      }
    }

    return result;
  }

}
