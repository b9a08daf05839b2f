/*
 * Hosts the Unity player view as the app's Android activity and forwards lifecycle, focus,
 * configuration, key, touch and generic motion events to it. onCreate sets up the shared helpers
 * (AppHelper, NetworkHelper, the FCM helper, the cheat-app checker and the game-services helper).
 * It also reads the deep link and notification extras into mStartParam and
 * mNotificationStartParam, and creates the notification channel on Android O and later. The wake
 * lock, a USER_PRESENT receiver and the AppHelper.soundResume flag are switched across onResume
 * and onPause, so background music comes back after the keyguard is dismissed. Sign-in,
 * achievement and billing outcomes are reported to Unity through UnitySendMessage, and
 * mBillingRunning blocks a second billing or restore run until finishBillingRunning clears it.
 */
package jp.valdefen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.nova.android.NovaNative;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.gms.GoogleGameHelper;
import jp.valdefen.libs.gms.GoogleGameHelperListener;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements GoogleGameHelperListener {
	//定数
	/** ログ出力用タグ */
	public static final String TAG = "dpuzzleStartActivity";

	public static final String HOST = "game.example";

	/** スキーム */
	public static final String SCHEME = "examplegame";

	/** スキーム内 プロパティー Key */
	public static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	/** スキーム内 プロパティー Value */
	public static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";

	/** スキーム内 PlayerPrefs 利用を許可しているKey */
	public static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		// Only the key "lt" is listed; the list is wrapped unmodifiable so no caller can add keys
		// at runtime.
		List<String> tmp = new ArrayList<String>();
		tmp.add("lt");
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(tmp);
	}

	public enum OptionsMenuItem {
		QUIT
	}

	/**
	 * Each id is also used as an index into the OptionsMenuLabels string array in
	 * onCreateOptionsMenu, so every id must be a valid index there; QUIT maps to 0 and so takes
	 * the first label.
	 */
	public static final EnumMap<OptionsMenuItem, Integer> OPSIONS_MENU_ID = new EnumMap<OptionsMenuItem, Integer>(OptionsMenuItem.class);
	public static final EnumMap<OptionsMenuItem, Integer> OPSIONS_MENU_ICON = new EnumMap<OptionsMenuItem, Integer>(OptionsMenuItem.class);
	static {
		OPSIONS_MENU_ID.put(OptionsMenuItem.QUIT, 0);

		OPSIONS_MENU_ICON.put(OptionsMenuItem.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
	}

	/**
	 * Reverse lookup from menu id to item, built from OPSIONS_MENU_ID; static initializers run in
	 * textual order, so that map is already filled here. Items sharing an id would overwrite each
	 * other.
	 */
	public static final HashMap<Integer, OptionsMenuItem> OPTIONS_MENU_VALUE = new HashMap<Integer, OptionsMenuItem>();
	static {
		for (OptionsMenuItem menu : OptionsMenuItem.values()) {
			int key = OPSIONS_MENU_ID.get(menu);
			OPTIONS_MENU_VALUE.put(key, menu);
		}
	}

	/**
	 * Set to true only after the Unity view is added in onCreate; being static, it keeps its value
	 * across activity recreation in the same process.
	 */
	public static boolean isAlreadyInitialized = false;

	public static int IABV3_API_RETRY_LIMIT = 3;

	public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;

	/** メニューキー長押し判定時間(ミリ秒) */
	public static final long LONG_PRESS_TIME = 200L;

	public static final int MENU_ID_APP_END = 1;

	public static final int SHOW_ACHIEVEMENTLIST_CODE = 1000;

	/** ハンドラ */
	public Handler handler = new Handler(Looper.getMainLooper());

	/** スタートスキーム */
	public String mStartParam = "";
	/**
	 * Set by getNotificationStartParam; stays null unless the activity was started from a
	 * notification carrying "google.message_id".
	 */
	public String mNotificationStartParam = "";

	public UnityPlayer mUnityPlayer;

	public PowerManager.WakeLock mWakeLock;

	public KeyguardManager keyGuardMng;

	public Config config;

	public TextView purchaseStatusText;

	public BroadcastReceiver receiver;

	public boolean isBootBrowserForAffiliate;

	public final int REQUEST_CODE_GOOGLE_PLAY_SERVICE_UNAVAILABLE = 900;

	/**
	 * Time in milliseconds of the current MENU key-down run; 0 means no press is in progress, and
	 * onKeyUp resets it to 0.
	 */
	public static long timer;
	/**
	 * Last id added in onCreateOptionsMenu; onPrepareOptionsMenu finds the quit item by this id,
	 * which works because QUIT is the only entry.
	 */
	public int menuID;
	public int consumptionRetry = 0;
	public int depositRetry = 0;
	/**
	 * Guard shared by inappbillingStart and restoreInventory; only finishBillingRunning sets it
	 * back to false.
	 */
	public boolean mBillingRunning = false;

	public ProgressDialog mProgressDialog = null;

	public GoogleGameHelper mGameHelper;

	public static final int REQUEST_SHOW_ITEM_LIST = 10;

	/**
	 * Googleログイン状態を保存するPlayerPrefs用Key
	 */
	public final String ALREADY_SIGNIN_KEY = "have_ever_signin";

	/*
	* 処理で使用する変数
	*/
	/* 実績ボタンを押したときに使用するフラグ */
	public boolean isShowAchieveOnSignIn = false;

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		//start UnityPlayer
		getWindow().takeSurface(null);
		// The window surface uses 16-bit RGB_565 pixels for the Unity view.
		getWindow().setFormat(PixelFormat.RGB_565);

		setContentView(ResourceUtil.getIdentifierByLayout("main"));

		//コンフィグの読み込み
		config = new Config(getApplicationContext());

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only through AcquireWakeLock (onStart, onResume) and released
		// through ReleaseWakeLock (onPause, onStop, onDestroy).
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, StartActivity.class.getName());

		//AppHelper
		AppHelper.init(this);
		// Uses the application context, so the static AppConsts field does not keep this activity
		// alive.
		AppHelper.setConfig(config);
		AppConsts.appContext = getApplicationContext();

		// 起動のスキームを取得
		this.getStartParam();

		// 通知からの起動パラメータを取得
		this.getNotificationStartParam();

		//バージョン名保存
		try {
			// If the package lookup fails, AppConsts.versionName keeps its previous value and
			// startup goes on.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConsts.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//Network周りの初期化
		NetworkHelper.init(this);

		// LINE@API の初期化
		NovaNative.setActivity(this);
		try {
			// A load failure or exception is only logged, so the activity still starts without the
			// native modules.
			if (NovaNative.loadNativeModules() == false) {
				// LINE@ ディスパッチ機能が利用できない場合にログ表示
				Logger.eLog(TAG, "Failed to load nova native lib and modules!!!");
			}
		} catch(Exception e) {
			Logger.eLog(TAG, "Failed to load nova native lib and modules!!! (Exception)");
			e.printStackTrace();
		}

		//Unity周りの初期化
		FrameLayout layout = findViewById(ResourceUtil.getIdentifierById("UnityLayout"));
		// Near-black background shown behind the Unity view.
		layout.setBackgroundColor(Color.rgb(1, 1, 1));
		mUnityPlayer = new UnityPlayer(this);
		// A missing "hide_status_bar" setting counts as true, so the window goes fullscreen unless
		// Unity's settings say false.
		if(mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		try {
			layout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Stays at its old value if addView throws; the exception is only logged.
			isAlreadyInitialized = true;
		} catch(Exception e) {
			Logger.dLog(TAG, "onCreate");
			e.printStackTrace();
		}

		purchaseStatusText 	= findViewById(ResourceUtil.getIdentifierById("text_purchase_status"));
		// The purchase status text starts hidden.
		purchaseStatusText.setVisibility(View.GONE);

		// FCMの初期化
		ValdefenFCMHelper.init(this);
		// Keeps an FCM payload that arrived with the launch intent; later intents go through
		// handleReceivedMessage in onNewIntent instead.
		ValdefenFCMHelper.saveFcmMessageIfAvailable(getIntent().getExtras());

		// Notification channels exist only from Android O; calling createNotificationChannel again
		// with the same id on each onCreate keeps the settings the user has changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //バージョン別に分ける
			String channelId = getString(ResourceUtil.getIdentifierByString("notification_channel_id"));
			String name = getString(ResourceUtil.getIdentifierByString("notification_name"));
			NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setShowBadge(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//サウンドレジューム関連
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Fires when the user unlocks the screen; BGM is restored only if onPause left
				// soundResume at 1 and resumeUnitySound did not clear it, and the flag is then
				// cleared so the message is sent once.
				if(action.equals(Intent.ACTION_USER_PRESENT)) {
					if(AppHelper.soundResume == 1) {
						UnityPlayer.UnitySendMessage("SoundManager", "RestoreBgmFromNative", "");
						AppHelper.soundResume = 0;
					}
				}
			}
		};
		keyGuardMng = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		//Cheetsチェック
		CheatAppsChecker.init(this);

		//GoogleGameService
		mGameHelper = new GoogleGameHelper(this, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Labels are indexed by menu id, so the array must have at least as many entries as the
		// largest id plus one.
		String[] items = getResources().getStringArray(ResourceUtil.getIdentifierByArray("OptionsMenuLabels"));

		/** メニューIDをラベル配列のインデックスとして使う */
		for (OptionsMenuItem item : OptionsMenuItem.values()) {
			this.menuID = OPSIONS_MENU_ID.get(item);
			MenuItem menuItem = menu.add(Menu.NONE, this.menuID, Menu.NONE, items[this.menuID]);
			menuItem.setIcon(OPSIONS_MENU_ICON.get(item));
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void AcquireWakeLock() {
		// スクリーンロックがコンフィグに保存されているなら実行しない
		if (config.getScreenLockMode()) {
			return;
		}
		if (this.mWakeLock != null) {
			// ロックアクワイア
			this.mWakeLock.acquire();
		}
	}

	public boolean ReleaseWakeLock() {
		// Returns false without doing anything when the lock is absent or not held, and true after
		// one release, so the lifecycle callbacks can each call it in turn.
		if (this.mWakeLock == null || this.mWakeLock.isHeld() == false) {
			return false;
		}

		// ロック解除
		this.mWakeLock.release();
		return true;
	}

	@Override
	public void onDestroy() {
		ReleaseWakeLock();
		this.disposeBilling();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE key events go to Unity here; key down and key up reach it through
		// onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For MENU, the first key-down stores the time and returns false. A repeat more than
		// LONG_PRESS_TIME later returns true; a sooner repeat restarts the timer and returns
		// false. Example: down at t=1000 stores 1000; a repeat at 1250 gives 250 > 200, so true; a
		// repeat at 1100 restarts at 1100, so false.
		boolean menuOpen = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(timer == 0) {
				timer = System.currentTimeMillis();
				menuOpen = false;
			} else if (System.currentTimeMillis() - timer > LONG_PRESS_TIME) {
				menuOpen = true;
			} else {
				timer = System.currentTimeMillis();
				menuOpen = false;
			}
		}

		// Back is passed to Unity on both key down and key up, so the game decides what Back does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return mUnityPlayer.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return menuOpen;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			timer = 0;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return mUnityPlayer.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before the two param readers, because they read getIntent();
		// otherwise they would parse the old launch intent.
		setIntent(intent);
		this.getNotificationStartParam();
		this.getStartParam();
		ValdefenFCMHelper.handleReceivedMessage(getIntent().getExtras());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Ids not in the map fall through to the default handling; known ids are always consumed.
		if(OPTIONS_MENU_VALUE.containsKey(itemId)){
			switch(OPTIONS_MENU_VALUE.get(itemId)) {
			case QUIT:
				// 決済中はアプリ終了できない
				if (!AppHelper.getShopMode()) {
					// While the shop mode is on, QUIT is consumed without any action, which
					// matches the title swap in onPrepareOptionsMenu.
					AppHelper.PrepareKillProcess();
				}
				break;
			default:
				break;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Undoes the registration made by resumeUnitySound in onResume, so the receiver is
		// registered once per resumed period.
		unregisterReceiver(receiver);
		// Marks the BGM as paused, so that the next unlock or resume can restore it.
		AppHelper.soundResume = 1;
		//Unityのポーズ
		UnityPlayer.UnitySendMessage("SoundManager", "PauseBgmFromNative", "false");

		ReleaseWakeLock();
		super.onPause();
		// Unity is paused after super.onPause, and the native module is paused after Unity.
		mUnityPlayer.pause();
		NovaNative.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on menuID set in onCreateOptionsMenu, so the options menu must have been created
		// before this runs.
		MenuItem quitMenuItem = menu.findItem(this.menuID);
		if (AppHelper.getShopMode()) {
			// 決済中はアプリ終了できず、購入履歴の表示を行う
			quitMenuItem.setTitle( getString( ResourceUtil.getIdentifierByString("menu_purchased_history") ) );
		} else {
			quitMenuItem.setTitle( getString( ResourceUtil.getIdentifierByString("menu_quit_app") ) );
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are passed to RuntimePermissionManager, which handles the requests made through
		// it.
		RuntimePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		NovaNative.onResume();

		try {
			// An exception from resume is only logged, so the sound and wake lock steps still run.
			mUnityPlayer.resume();
		} catch (Exception e) {
			Logger.dLog(TAG, "onCreate");
			e.printStackTrace();
		}

		//サウンドレジューム関連
		resumeUnitySound();
		AcquireWakeLock();
	}

	@Override
	public void onSignInFailed(boolean resolvable, boolean hasResolution) {
		// With a resolution available, the interactive sign-in intent is started, and its result
		// comes back through onActivityResult to mGameHelper; otherwise the stored sign-in state
		// is set to "false".
		if (resolvable && hasResolution) {
			mGameHelper.startSignInIntent();
		} else {
			savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
		}
	}

	@Override
	public void onSignInSucceeded() {
		// Stored as the string "true" or "false" in the package-named preferences file, through
		// savePlayerPrefs.
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");

		// ログインしたときに実績を表示させる用のフラグをオフ、実績表示
		if (isShowAchieveOnSignIn) {
			isShowAchieveOnSignIn = false;
			mGameHelper.showAchievementList();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Unity is resumed in onStart as well as in onResume.
			mUnityPlayer.resume();
		} catch (Exception e) {
			Logger.dLog(TAG, "onStart");
			e.printStackTrace();
		}

		AcquireWakeLock();
		mGameHelper.onStart();
	}

	@Override
	public void onStop() {
		ReleaseWakeLock();

		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public void onAchivementUnlocked(String achievementId, boolean succeeded) {
		// Sends, for example, {"achievementId":"abc","statusCode":1} on success, or statusCode 0
		// on failure, to NativeReceiver.OnAchievementUpdated.
		JSONObject obj = new JSONObject();
		try {
			obj.put("achievementId", achievementId);
			obj.put("statusCode", succeeded?1:0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementUpdated", obj.toString());
	}

	@Override
	public void onUnlcockedAchivementSynced(boolean succeeded, String unlockedIds) {
		if (succeeded) {
			// A null id string is sent as "". A failure sends "{}", the same reply that
			// syncUnlockedAchievements gives for an empty list.
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", null != unlockedIds?unlockedIds:"");
		} else {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	private void resumeUnitySound() {
		// When the screen is not locked, the flag is cleared here, so the receiver will not send
		// RestoreBgmFromNative later. When it is locked, the flag stays 1 until
		// ACTION_USER_PRESENT.
		if (keyGuardMng.inKeyguardRestrictedInputMode() == false) {
			if(AppHelper.soundResume == 1) {
				AppHelper.soundResume = 0;
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled affiliate-browser result only commits the process kill. Every other result
        // goes, in order, to the game helper, the native module and ActivityResultListenerManager.
        if (AFFILIATE_BROWSER_REQUEST_CODE == requestCode && Activity.RESULT_CANCELED == resultCode) {
        	Logger.dLog(TAG, "Referrer browser result");
        	AppHelper.ProcessKillCommit();
            return;
        } else {
            Logger.dLog(TAG, "onActivityResult handled by IABUtil.");
			if (null != mGameHelper) {
				mGameHelper.onActivityResult(requestCode, resultCode, data);
			}
			NovaNative.onActivityResult(requestCode, resultCode, data);
			ActivityResultListenerManager.onActivityResult(requestCode, resultCode, data);
        }
	}

	public boolean dismissProgressDialog2() {
		// Returns false when no dialog is tracked; otherwise it dismisses the dialog and drops the
		// reference so a new one can be shown.
		if (null == mProgressDialog) {
			return false;
		}

		mProgressDialog.dismiss();
		mProgressDialog = null;

		return true;
	}

	/**
	 * Ends a billing run: closes the progress dialog, tells Unity with OnCompletePurchase, and
	 * clears mBillingRunning so inappbillingStart or restoreInventory can run again.
	 */
	private void finishBillingRunning() {
        dismissProgressDialog2();
		// 購入処理の終了をUnity側に通知
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
		mBillingRunning = false;
	}

	private void getNotificationStartParam() {
		// Reset to null first, so a value from an earlier intent does not remain when the new
		// intent does not qualify.
		mNotificationStartParam = null;

		Intent intent = getIntent();

		// FCMからの起動ではactionがACTION_MAINになるので、起動元をここで判断する
		if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
			return;
		}
		// Notificationを選択して起動した場合のみgoogle.message_idが設定されている
		if (!intent.hasExtra("google.message_id")) {
			return;
		}
		// 起動に使われたIntentにある startParam を取得したい
		mNotificationStartParam = intent.getStringExtra("startParam");

		Logger.dLog("StartActivity", "mNotificationStartParam=" + mNotificationStartParam);
	}

	private void getStartParam() {
		// Reset to null, so that a non-VIEW intent, another scheme, or a URI with neither path nor
		// query leaves no start parameter.
		mStartParam = null;

		Intent intent = getIntent();
		Logger.dLog(TAG, "getStartParam Action:" + intent.getAction());
		if (!Intent.ACTION_VIEW.equals( intent.getAction() )) {
			return;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		Logger.dLog(TAG, "getStartParam uri:" + uri.toString());

		String scheme = uri.getScheme();
		if (!scheme.equals(SCHEME)) {
			return;
		}

		String query = uri.getQuery();
		String path = uri.getPath();
		if (query == null && path == null) {
			return;
		}

		mStartParam = (path != null) ? path : "";
		if (query != null) {
			mStartParam = mStartParam + "?" + query;
		}

		Logger.dLog("StartActivity", "startParam=" + mStartParam);
	}

	private String loadPlayerPrefs(String key) {
		Context context = getApplicationContext();
		// Reads the same package-named preferences file that savePlayerPrefs writes. A missing key
		// gives "false", and "" is returned only when no preferences object is available.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if (prefs == null) {
			return "";
		}

		return prefs.getString(key, "false");
	}

	private void savePlayerPrefs(String key, String val) {
		Logger.dLog(TAG, "savePlayerPrefs "
			+ "Key:" + key
			+ " Value:" + val
		);

		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		// apply writes to disk asynchronously, so the call returns before the write has finished.
		editor.apply();
	}

	private void showSimpleDialog(int titleId, int messageId, int buttonId) {
		new AlertDialog.Builder(this)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(buttonId, null)
			.create()
			.show();
	}

	private void disposeBilling() {
	}

	public void checkInventory() {
		Logger.dLog(TAG, "[IABV3] checkInventory"
			+ " start querying inventory"
		);
	}

	public void showProgressDialog2(int titleId, int messageId) {
		// Any dialog already showing is dismissed before being replaced, so only one is tracked in
		// mProgressDialog.
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}

		mProgressDialog = new ProgressDialog(this);
		// A resource id of 0 means "no title" or "no message".
		if (titleId != 0){
			mProgressDialog.setTitle(titleId);
		}
		if (messageId != 0) {
			mProgressDialog.setMessage(getString(messageId));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so only dismissProgressDialog2, for example through
		// finishBillingRunning, closes it.
		mProgressDialog.setCancelable(false);

		mProgressDialog.show();
	}

	public void inappbillingStart() {
		if (mBillingRunning) {
			// 一応２重初期化はしないようにする。
			return;
		}

		mBillingRunning = true;
		// The retry counters start again from zero on each new billing run.
		consumptionRetry = 0;
		depositRetry = 0;

		this.checkInventory();
	}

	public void connect() {
		// サインインする
		signin();
	}

	public boolean isConnected() {

		return isSignedIn();
	}

	public String getPlayerId() {

		return mGameHelper.getCurrentPlayerId();
	}

	public void restoreInventory(boolean showDialog) {
		if (mBillingRunning) {
			Logger.eLog(TAG, "[IABV3] Billing Process is already running");
			// 一応２重初期化はしないようにする。
			return;
		}

		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;

		// The dialog is posted to the main-looper handler, so it is built on the UI thread
		// whichever thread calls this method.
		if (showDialog) {
			this.handler.post(
				new Runnable() {
					@Override
					public void run() {
						showProgressDialog2(
							0,
							ResourceUtil.getIdentifierByString("payment_checking_inventory")
						);
					}
				}
			);
		} else {
			Logger.dLog(TAG, "[IABV3] restoreInventory"
				+ " start querying inventory"
			);
		}
	}

	public void setProgressBar(final boolean visibility) {
		// Posted to the main looper so the view changes happen on the UI thread; views missing
		// from the layout are skipped.
		this.handler.post(
			new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					TextView textView = findViewById(ResourceUtil.getIdentifierById("textView1"));
				    ProgressBar progressBar = findViewById(ResourceUtil.getIdentifierById("progressBar1"));

				    if ( textView != null ) {
				    	if ( visibility == true ) {
				    		textView.setVisibility(View.VISIBLE);
				    	} else {
				    		textView.setVisibility(View.GONE);
				    	}
				    }
				    if ( progressBar != null ) {
				    	if ( visibility == true ) {
				    		progressBar.setVisibility(View.VISIBLE);
				    	} else {
				    		progressBar.setVisibility(View.GONE);
				    	}
				    }
				}
			}
		);
	}

	public void showConsumeDialog(final String priceDetail) {
		// The price detail fills the placeholder in the recovery-terms message. The Close button,
		// the terms button (after it opens url_terms) and a back-cancel each end the run through
		// finishBillingRunning.
		String giveDurableItemDetail = getString(ResourceUtil.getIdentifierByString("dialog_message_terms_recovery"));
		String detail = String.format(giveDurableItemDetail, priceDetail);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceUtil.getIdentifierByString("dialog_title_terms_recovery"));
		builder.setMessage(detail);
		builder.setNegativeButton(
			ResourceUtil.getIdentifierByString("dialog_button_close"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishBillingRunning();
				}
			}
		);
		builder.setNeutralButton(
			ResourceUtil.getIdentifierByString("dialog_button_terms_conditions_check_contract"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String termsUrl = getString(ResourceUtil.getIdentifierByString("url_terms"));

					Uri uri = Uri.parse(termsUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					finishBillingRunning();
				}
			}
		);
		builder.setPositiveButton(
			ResourceUtil.getIdentifierByString("dialog_button_terms_conditions_exec"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
		builder.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishBillingRunning();
				}
			}
		);
		builder.create().show();
	}

	/**
	 * Builds the same dialog as showConsumeDialog, with the same message, buttons and
	 * finishBillingRunning calls.
	 */
	public void showDepositDialog(final String priceDetail) {
		String giveDurableItemDetail = getString(ResourceUtil.getIdentifierByString("dialog_message_terms_recovery"));
		String detail = String.format(giveDurableItemDetail, priceDetail);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceUtil.getIdentifierByString("dialog_title_terms_recovery"));
		builder.setMessage(detail);
		builder.setNegativeButton(
			ResourceUtil.getIdentifierByString("dialog_button_close"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishBillingRunning();
				}
			}
		);
		builder.setNeutralButton(
			ResourceUtil.getIdentifierByString("dialog_button_terms_conditions_check_contract"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String termsUrl = getString(ResourceUtil.getIdentifierByString("url_terms"));

					Uri uri = Uri.parse(termsUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					finishBillingRunning();
				}
			}
		);
		builder.setPositiveButton(
			ResourceUtil.getIdentifierByString("dialog_button_terms_conditions_exec"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
		builder.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishBillingRunning();
				}
			}
		);
		builder.create().show();
	}

	public void signInAndShowAchievement() {
		// When signed in, the list opens at once; otherwise the flag makes onSignInSucceeded open
		// it after the silent sign-in succeeds.
		if (isSignedIn()) {
			// サインインしていれば実績一覧を表示
			showAchievementsList();
		} else {
			// サインインしていなければ、サインイン +ボタンが押された記録
			isShowAchieveOnSignIn = true;
			mGameHelper.signInSilently();
		}
	}

	public void showAchievementsList() {
		mGameHelper.showAchievementList();
	}

	public void unlockAchievement(String id) {
		mGameHelper.unlockAchievement(id);
	}

	public void syncUnlockedAchievements(List<String> achievementIds) {
		// An empty list gets the "{}" reply at once, without calling the helper.
		if (achievementIds.isEmpty()) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
			return;
		}
		mGameHelper.syncUnlockedAchievements(achievementIds);
	}

	public void signin() {
		// A plain sign-in clears the flag, so its success does not open the achievements list.
		isShowAchieveOnSignIn = false;
		mGameHelper.signInSilently();
	}

	public boolean isSignedIn() {
		return mGameHelper.isSignedIn();
	}

	public void signout() {
		mGameHelper.signOut();
	}

	public jp.valdefen.config.Config getConfig() {
		// Returns the application's jp.valdefen.config.Config, which is not the config field built
		// in onCreate.
		return ((ValdefenApplication)this.getApplication()).getConfig();
	}

}
