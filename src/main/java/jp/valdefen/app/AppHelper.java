/*
 * Static bridge between the Unity game code and Android. init stores the StartActivity, reads the
 * app's version name and creates a main-looper Handler, and nearly every other method then reaches
 * the activity through that static field, so init must run before them. Dialogs, clipboard writes
 * and keep-screen-on flags are posted to the UI thread with runOnUiThread. Results of asynchronous
 * work, such as the photo save and the permission checks, go back to Unity through
 * UnitySendMessage to a "NativeReceiver" object. Two static flags keep at most one invitation
 * dialog and one quit dialog pending, and install-referrer data from the application config drives
 * a one-time promotional browser launch guarded by a shared-preferences flag.
 */
package jp.valdefen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.List;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.common.RuntimePermissionRequest;
import jp.valdefen.libs.AssetInfo;
import jp.valdefen.libs.AssetService;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Logger;

public class AppHelper {
	/**
	 * Set only by init; any method below that uses it throws NullPointerException if init has not
	 * run yet.
	 */
	public static StartActivity activity;
	/**
	 * Guards quit so repeated calls while its dialog is pending do nothing; any of the dialog's
	 * buttons or a back-key cancel clears it.
	 */
	public static boolean isQuitDialogOpened = false;
	/**
	 * Read through getSoundResume; nothing in this class assigns it, so it stays 0 unless set from
	 * outside.
	 */
	public static int soundResume;
	public static Config config;
	public static boolean isShowingDialog = false;
	public static Handler handler;
	public static String version;
	public static boolean shopMode = false;
	
	
	public AppHelper() { }
	
	public static String getApplicationBootTime()
	{
		return "";
	}
	
	public static void OpenURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	
	public static void init(Activity a)
	{
		// The cast requires the passed activity to be a StartActivity; any other Activity throws
		// ClassCastException here.
		activity = (StartActivity)a;
		version = "";
		try {
			// If the package lookup fails the exception is ignored and version stays the empty
			// string set above.
			version = a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch(PackageManager.NameNotFoundException e) {
		}
		handler = new Handler(Looper.getMainLooper());
	}
	
	//!
	//!	Set new config configuration from activity.
	//!
	public static void setConfig(Config c)
	{
		config = c;
	}
	
	//!
	//!	Is ads removed.
	//!	@retval 1 Ads are removed / 0 Ads are not removed
	//!
	public static int isAdsRemoved()
	{
		// The mapping is inverted: an enabled ad view gives 0 (ads shown) and a disabled one gives
		// 1; setConfig must have been called first or config is null.
		if (config.getEnableAdView()) {
			return 0;
		}
		return 1;
	}
	
	public static int getSoundResume()
	{
		return soundResume;
	}
	public static void setShopMode(boolean b){shopMode = b;}
	public static boolean getShopMode(){return shopMode;}
	public static int getPurchaseType()
	{
		return Config.APP_PURCHASE_TYPE;
	}
	
	@SuppressLint("NewApi")
	public static String getLocale() {
		// Returns the country code of the current locale, such as "JP", not the language; it can
		// be empty when the locale has no country.
		String country =  activity.getResources().getConfiguration().locale.getCountry();
		Logger.dLog("CLIENT LOCALE", country);
		return country;
	}
	
	
	//!
	//!	Store review setting.
	//!	@param [in] post_comment true - Open the store page / false - Do nothing
	//!	@retval true Store page opened / false Not opened
	//!
	public static boolean RequestStoreReview(boolean post_comment)
	{
		if (!post_comment) {
			return false;
		}
		GoMyselfMarket();
		return true;
	}
	public static void SetKeepScreenOn() {
		// Window flags may only be changed on the UI thread, so the change is posted and this
		// method returns before the flag is actually set.
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Logger.dLog("AppHelper","SetKeepScreenOn Add");
	            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
	    });		
	}
	
	public static void ClearKeepScreenOn() {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	Logger.dLog("AppHelper","SetKeepScreenOn Clear");
		        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		});			
	}
	
	/**
	 * Only one invitation dialog is allowed at a time. The flag is set before the UI post, so a
	 * second call made before the dialog appears also returns early. The buttons and a cancel with
	 * the back key clear the flag; the dialog cannot be closed by touching outside it.
	 */
	public static void ShowInvitationCodeView(final String title, final String message, final String code) {
		if (isShowingDialog)
			return;
		isShowingDialog = true;
		activity.runOnUiThread(new Runnable() {
	        @SuppressLint("NewApi")
			@Override
	        public void run() {
				final EditText et = new EditText(activity);
				et.setText(code);
				// A null key listener stops the code from being edited while it is still shown in
				// an input field.
				et.setKeyListener(null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);			
				builder.setView(et);
				builder.setNegativeButton(ResourceUtil.getIdentifierByString("dialog_button_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowingDialog = false;
					}
				});
				builder.setNeutralButton(ResourceUtil.getIdentifierByString("dialog_button_copy"), new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
						// The copy button writes the code to the clipboard with the label
						// "InvitationCode", clears the guard flag and then shows a toast.
						cm.setPrimaryClip(ClipData.newPlainText("InvitationCode", code));
						isShowingDialog = false;
						Toast.makeText(activity.getApplicationContext(), ResourceUtil.getIdentifierByString("copy_to_clipboard"), Toast.LENGTH_SHORT).show();
					}
				});
				builder.setPositiveButton(ResourceUtil.getIdentifierByString("invite_mail_button"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(ResourceUtil.getIdentifierByString("invite_mail_title")));
						String formatString = activity.getString(ResourceUtil.getIdentifierByString("invite_mail_body"));
						// invite_mail_body is used as a format string, and the invitation code
						// fills its placeholder; a resource with no placeholder just drops the
						// code.
						String bodyText = String.format(formatString,code);
						intent.putExtra(Intent.EXTRA_TEXT, bodyText);
						// The chooser lets the user pick which app sends the mail; the guard flag
						// is cleared after the chooser starts.
						activity.startActivity(Intent.createChooser(intent, "Mail"));
						isShowingDialog = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isShowingDialog = false;
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
	    });
	}
		
	public static void copyToClipboard(final String text) {
		// Posted to the UI thread, so the clipboard holds the text only after this call has
		// returned.
		activity.runOnUiThread(new Runnable() {
	        @SuppressLint("NewApi")
			@Override
	        public void run() {
	    		ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
	    		cm.setPrimaryClip(ClipData.newPlainText("CopyText", text));
			}
	    });
	}	

	public static void sendAdidWithUid(String uid, boolean mode) {
		// mode true selects the DEBUG build mode, false selects RELEASE.
		AdidHelper.sendAdidWithUid(activity.getApplication(), uid, (mode)? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE);
	}
	
	public static int showList(String assetName) {
		final Intent serviceIntent = new Intent(AppConsts.appContext, AssetService.class);
		serviceIntent.putExtra("asset", assetName);
		new AssetInfo(AppConsts.appContext);
		// The asset name reaches AssetService through the "asset" extra; the method returns 0
		// without waiting for or checking the service.
		AppConsts.appContext.startService(serviceIntent);
		
		return 0;
	}
	
	public static String getGameServicePlayerId () {
		return activity.getPlayerId ();
	}
	
	public static void GoMyselfMarket()
	{
		// The market URI opens this app's own store page; startActivity throws
		// ActivityNotFoundException when no app can handle that scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName()));
		activity.startActivity(intent);
	}
	
	public static void OpenSetting() {
		Intent l_intent = new Intent();
		l_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens the system details screen for this package, where the user can change its
		// permissions.
		l_intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(l_intent);
	}
	
	//!
	//!	Notifies the Unity side that the application is about to terminate.
	//!
	public static void PrepareKillProcess() {
		// Only sends the "ApplicationTerminate" notice; the process keeps running until
		// ProcessKillCommit is called.
		activity.mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
	}

	//!
	//!	Kill process.
	//!
	public static void ProcessKillCommit() {
		activity.finish();
		// finish alone would leave the process alive; killProcess ends it at once, so nothing
		// after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void BootBrowserIntent(String intentString)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(intentString));
		activity.startActivity(intent);
	}
	
	public static boolean BootAffiliateBrowser(boolean switchPromotionURL) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// One-shot launch: once ALREADY_REFERRER_SENT is true, every later call returns false
		// without opening anything.
		if(sp.getBoolean("ALREADY_REFERRER_SENT", false))
		{
			// 一度アプリブラウザ起動を行ったら以降の起動は行わない
			return false;
		}
	
		// ブラウザ起動IntentにReferrerを乗せる
		final String referrerStringRaw = GetInstallReferrerAtInstall();
		String encodeReferrerString;
		// エンコードする
		try{
			// Encoding the whole referrer keeps its own & and = characters from splitting into
			// separate query parameters of the promotion URL.
			encodeReferrerString = URLEncoder.encode(referrerStringRaw,"utf-8");
		}catch(UnsupportedEncodingException e){
			encodeReferrerString = "";
		}

		final String PROMOTION_URL;
		if (switchPromotionURL) {
			// CheckReferrerSendToAppBrowser passes true for campaign numbers 6000 to 6999 and
			// false for 4000 to 4999, which selects between these two endpoints.
			PROMOTION_URL = "http://promo.example/ad/cnt2_dpuzzle.php";
		} else {
			PROMOTION_URL = "http://promo.example/ad/cnt_dpuzzle.php";
		}

		// Example: referrer "a=1&c=4001" is appended as ?referrer=a%3D1%26c%3D4001.
		String intentString = PROMOTION_URL + "?referrer=" + encodeReferrerString;

		// 次回の起動用に起動済みを記録する
		sp.edit().putBoolean("ALREADY_REFERRER_SENT", true).apply();
		
		//アプリブラウザ起動
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(intentString));
		// The sent flag was already saved above, so a launch that fails here is still counted and
		// never retried; NEW_TASK opens the browser in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The result returns to StartActivity under AFFILIATE_BROWSER_REQUEST_CODE.
		activity.startActivityForResult(intent, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);			
		
		return true;
	}	
	
	//アポットを報告
	public static boolean CheckReferrerSendToAppBrowser()
	{
		// Parses the referrer as &-separated key=value pairs and keeps only keys a, p and c; a
		// later pair with the same key overwrites an earlier one.
		final String referrerString = GetInstallReferrerAtInstall();
		//デバッグ用ログ
		Logger.dLog("REFERRER - CHECKSTATE : ",referrerString);
		//パラメータ分割
		final String[] referrerArgs = referrerString.split("&");
		//定義したアポット値記録用変数
		String aposString = "";
		String placeString = "";
		String campaignString = "";
		//アポット値をパースする
		for (String keyAndValue : referrerArgs) {
			// A pair without '=' yields an empty value, and a value with a raw '=' keeps only the
			// part before its second '='.
			final String[] keyAndValueArgs = keyAndValue.split("=");
			try {
				//デコード
				final String key = URLDecoder.decode(keyAndValueArgs[0], "UTF-8");
				String valueString = (keyAndValueArgs.length>1)? URLDecoder.decode(keyAndValueArgs[1], "UTF-8") : "";
				//KeyValue判定
				//a=アフィリエイターコード
				//p=広告枠コード
				//c=キャンペーンコード
				switch (key) {
				case "a":
					aposString = valueString;
					break;
				case "p":
					placeString = valueString;
					break;
				case "c":
					campaignString = valueString;
					break;
				default:
					break;
				}
			}catch(UnsupportedEncodingException e){
				
			}
		}
		// Example: a=X and c=4001 with no p give "X::4001"; this code is only logged here.
		final String promotionCode = aposString + ":" + placeString + ":" + campaignString;
		Logger.dLog("UserManager", "SetPromotionCode "+promotionCode);
		
		try {
			//アフィリエイトキャンペーン番号が4000〜4999のとき
			final int campaign = Integer.valueOf(campaignString);
			if(4000 <= campaign && campaign <= 4999) {
				//アフィリエイターのインストール報告実施
				return BootAffiliateBrowser(false);
			}
			// アフィリエイトキャンペーン番号が6000〜6999のとき
			if(6000 <= campaign && campaign <= 6999) {
				return BootAffiliateBrowser(true);
			}
		} catch ( NumberFormatException e ) {
			
		}
		return false;
	}	
	
	public static String GetStartParam() {
		return activity.mStartParam;
	}
	
	public static String GetNotificationStartParam() {
		return activity.mNotificationStartParam;
	}
	
	public static void ResetStartParams() {
		// Both start parameters become empty strings, so later getters return "" until the
		// activity sets new values.
		activity.mStartParam = "";
		activity.mNotificationStartParam = "";
	}
	
	public static String GetInstallReferrerAtInstall() {
        // This assumes the application context is a ValdefenApplication. Otherwise the cast throws.
        ValdefenApplication valdefen = (ValdefenApplication) activity.getApplicationContext();
        jp.valdefen.config.Config valdefen_config = valdefen.getConfig();
        return valdefen_config.getReferrerAtInstalled();
	}
	
	//!
	//!	It is a quit instruction of the game.
	//!	It will kill process.
	public static void quit() {
		if (isQuitDialogOpened) {
			return;
		}

		// Set before the UI post, so a second quit call made before the dialog appears also
		// returns early.
		isQuitDialogOpened = true;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Title
				builder.setTitle(activity.getString(ResourceUtil
						.getIdentifierByString("dialog_title_quit_fullname")));
				// Message
				builder.setMessage(activity.getString(ResourceUtil
						.getIdentifierByString("dialog_message_quit"))
						);
				// Positive button
				builder.setPositiveButton(
						activity.getString(ResourceUtil
								.getIdentifierByString("dialog_button_quit")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								// dialog close
								isQuitDialogOpened = false;

								// Unlike ProcessKillCommit, this kills the process without
								// finishing the activity and without notifying Unity.
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				// Negative button
				builder.setNegativeButton(
						activity.getString(ResourceUtil
								.getIdentifierByString("dialog_button_cancel")), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Logger.dLog(null, "Cancel");
								// dialog close
								isQuitDialogOpened = false;
							}
						});
				// Cancel
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Logger.dLog(null, "Back key Cancel");
						// dialog close
						isQuitDialogOpened = false;
					}
				});

				// Create and display dialog box.
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
	}
	
	@SuppressLint("NewApi")
	public static void saveToPhotoLibrary(String path, String filename) {
		final File sourcePhoto = new File(path);

		// The copy goes into an "ss" folder under the public DCIM directory and keeps the source
		// file name, so an existing file with that name there is overwritten.
		final File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		final File directory = new File(sdcard, "ss");
		// The folder must exist or be created; mkdir creates only this one level, so DCIM itself
		// must already exist, and failure reports "false" to Unity.
		if(!(directory.exists() || directory.mkdir())) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary", "false");
			return;
		}
		
		final File destinationPhoto = new File(directory, sourcePhoto.getName());
		FileChannel src = null;
		FileChannel dst = null;
		try {
		    // 保存先アクセス方法の指定
			src = new FileInputStream(sourcePhoto).getChannel();
			dst = new FileOutputStream(destinationPhoto).getChannel();
			// The whole file is copied from offset 0 in one transfer; any IOException reports
			// "false" and skips the media scan.
			src.transferTo(0, src.size(), dst);
		} catch (IOException e) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary", "false");
			return;
		} finally {
			try {
				if (src != null) src.close();
			} catch (IOException ex) {}
			try {
				if (dst != null) dst.close();
			} catch (IOException ex) {}
		}

		// The scan makes the copy visible to gallery apps; Unity receives "true" only when the
		// scanner returns a non-null URI, so success is reported after the scan finishes, not
		// after the copy.
		MediaScannerConnection.scanFile(activity, new String[] { destinationPhoto.getPath()}, null,
			new MediaScannerConnection.MediaScannerConnectionClient() {

				@Override
				public void onMediaScannerConnected() {

				}
				@Override
				public void onScanCompleted(String path, Uri uri) {
					UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary",  (uri != null ? "true" : "false"));
				}
			});
	}

	// Unityからのリクエストで呼び出し想定
	public static void checkCameraPermission() {
		// The grant result is sent to Unity as "true" or "false" on OnCheckCameraPermission when
		// the request finishes, not as the return value.
		RuntimePermissionRequest request = RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA);
		request.addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
			@Override
			public void onFinished(RuntimePermissionRequest request) {
				UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckCameraPermission",  (request.isGranted() ? "true" : "false"));
			}
		});
	}

	// CameraPermissionの状態を返す
	public static boolean checkShouldCameraPermission() {
		return shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
	}

	// Unityからのリクエストで呼び出し想定
	public static void checkReadPhotoLibraryPermission() {
		// Same flow as the camera check, for read storage access, reported on
		// OnCheckReadPhotoLibrary.
		RuntimePermissionRequest request = RuntimePermissionManager.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
		request.addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
			@Override
			public void onFinished(RuntimePermissionRequest request) {
				UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckReadPhotoLibrary", (request.isGranted() ? "true" : "false"));
			}
		});
	}

	// ReadPhotoLibraryPermissionの状態を返す
	public static boolean checkShouldShowReadPhotoLibraryPermission() {
		return shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	// Unityからのリクエストで呼び出し想定
	public static void checkAccessPhotoLibraryPermission() {
		// Same flow for write storage access, reported on OnCheckAccessPhotoLibrary.
		RuntimePermissionRequest request = RuntimePermissionManager.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		request.addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
			@Override
			public void onFinished(RuntimePermissionRequest request) {
				UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessPhotoLibrary", (request.isGranted() ? "true" : "false"));
			}
		});
	}

	// AccessPhotoLibraryPermissionの状態を返す
	public static boolean checkShouldShowAccessPhotoLibraryPermission() {
		return shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean shouldShowRequestPermissionRationale(String permission) {
		// Activity.shouldShowRequestPermissionRationale exists only from API 23 and is true after
		// an earlier denial that did not also ask not to be asked again.
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static int checkInstallPackage(String find_package_id) {
		int _return_bool = 0;
		PackageManager _packageManager = activity.getPackageManager();
		// Only non-system apps are compared, so a package installed as a system app yields 0 even
		// though it is present; a match yields 1.
		List<ApplicationInfo> _app_infos = _packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for( ApplicationInfo _app_info:_app_infos ) {
			if (( ApplicationInfo.FLAG_SYSTEM & _app_info.flags ) == ApplicationInfo.FLAG_SYSTEM ) {
				continue;
			} else {
				if (find_package_id.equals(_app_info.packageName)) {
					_return_bool = 1;
					break;
				}
			}
		}
		return _return_bool;
	}

	public static String getInternalCacheDir() {
		return activity.getCacheDir().getAbsolutePath();
	}
	public static String getInternalFilesDir() {
		return activity.getFilesDir().getAbsolutePath();
	}

	@TargetApi(android.os.Build.VERSION_CODES.FROYO)
	public static String getExternalCacheDir() {
		File dir = activity.getExternalCacheDir();
		dir = (dir == null ? activity.getCacheDir() : dir); // returns null when sdcard missing
		// Callers cannot tell from the path whether it points to external storage or to the
		// internal fallback.
		return dir.getAbsolutePath();
	}
	@TargetApi(android.os.Build.VERSION_CODES.FROYO)
	public static String getExternalFilesDir() {
		File dir = activity.getExternalFilesDir(null);
		dir = (dir == null ? activity.getFilesDir() : dir); // returns null when sdcard missing
		return dir.getAbsolutePath();
	}
}
