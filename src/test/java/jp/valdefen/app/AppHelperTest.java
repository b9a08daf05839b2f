/*
 * Drives the static AppHelper calls, plus AppConsts and CheatAppsChecker, against a StartActivity
 * launched under Robolectric. Each call is checked by what the platform shadows record: started
 * intents, window flags, dialogs, the clipboard, installed packages, written files, permission
 * requests and the messages read through TestSupport.unity(). setUp resets the shared test state
 * and launches a new activity before every test, and the assertions read that activity's shadow,
 * so the helpers are expected to act on it. Several tests consume queued intents or dialogs in a
 * fixed order, so the calls within a test must stay in sequence.
 */
package jp.valdefen.app;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.idle;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jp.valdefen.TestSupport;
import jp.valdefen.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    /**
     * Replaced in every setUp; nextStarted and the permission tests read its shadow.
     */
    private StartActivity activity;

    @Before
    public void setUp() {
        // Comes before launch so the activity created next sees the reset state rather than what
        // an earlier test left behind.
        TestSupport.reset();
        activity = launch();
    }

    /**
     * Pops the next intent the activity started, or returns null when none is queued; each call
     * consumes one, so checks must follow the order of the AppHelper calls.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Flags go on applicationInfo, so passing ApplicationInfo.FLAG_SYSTEM makes the package look
     * like a system app to checkInstallPackage.
     */
    private void installApp(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private void storeReferrer(String referrer) {
        // commit() writes synchronously, so the referrer is stored before
        // CheckReferrerSendToAppBrowser reads it; Config here is the imported
        // jp.valdefen.config.Config.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Config.PREF_KEY_REFERRER, referrer).commit();
    }

    @Test
    public void opensUrlsStorePageAndSettings() {
        // Both calls are expected to start an activity whose data is the given URL unchanged.
        AppHelper.OpenURL("https://game.example/news");
        assertEquals("https://game.example/news", nextStarted().getDataString());
        AppHelper.BootBrowserIntent("https://game.example/event");
        assertEquals("https://game.example/event", nextStarted().getDataString());

        // With true the store page for jp.valdefen.appbase opens and true is returned; with false
        // nothing is started, which the null from nextStarted confirms.
        assertTrue(AppHelper.RequestStoreReview(true));
        assertEquals("market://details?id=jp.valdefen.appbase", nextStarted().getDataString());
        assertFalse(AppHelper.RequestStoreReview(false));
        assertNull(nextStarted());

        // Expects the app-details settings screen with a package: URI for the same package.
        AppHelper.OpenSetting();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.valdefen.appbase", settings.getDataString());
    }

    @Test
    public void keepsScreenOnUntilCleared() {
        AppHelper.SetKeepScreenOn();
        // Only the FLAG_KEEP_SCREEN_ON bit is masked out, so other window flags cannot affect
        // either assertion.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppHelper.ClearKeepScreenOn();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void invitationDialogCopiesTheCodeOneDialogAtATime() {
        // The second call comes while the first dialog is open and must not show another, hence
        // one shown dialog.
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The neutral button copies the code and clears isShowingDialog; idle() runs before the
        // clipboard is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(AppHelper.isShowingDialog);

        // Trace of the final count: the first call shows dialog 1, the duplicate is ignored, this
        // call shows dialog 2 after the neutral click, the back press closes it and clears the
        // flag, and the next call shows dialog 3.
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void invitationMailCarriesTheCodeInTheBody() {
        // The positive button starts an intent whose EXTRA_INTENT holds the ACTION_SEND mail; the
        // subject is fixed and the body ends with the code passed in.
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Join me in Puzzle Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play Puzzle Game with me! My invitation code is ABC123", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copiesTextToTheClipboard() {
        AppHelper.copyToClipboard("hello");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void adsRemovedFollowsTheAdViewSetting() {
        // isAdsRemoved returns an int: 0 while no ad-view setting is stored, 1 once
        // PREF_KEY_ENABLE_AD_VIEW is false.
        assertEquals(0, AppHelper.isAdsRemoved());
        // Fully qualified because the imported Config is a different class.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(jp.valdefen.app.Config.PREF_KEY_ENABLE_AD_VIEW, false).commit();
        assertEquals(1, AppHelper.isAdsRemoved());
        assertEquals(jp.valdefen.app.Config.APP_PURCHASE_TYPE, AppHelper.getPurchaseType());
    }

    @Test
    public void localeAndFolders() {
        // getLocale is compared with the country part of the locale, not the language; the folder
        // getters return absolute paths of the activity's own directories.
        assertEquals(activity.getResources().getConfiguration().locale.getCountry(), AppHelper.getLocale());
        assertEquals(activity.getCacheDir().getAbsolutePath(), AppHelper.getInternalCacheDir());
        assertEquals(activity.getFilesDir().getAbsolutePath(), AppHelper.getInternalFilesDir());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), AppHelper.getExternalCacheDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), AppHelper.getExternalFilesDir());
    }

    @Test
    public void findsInstalledPackagesButNotSystemOnes() {
        // Expected results: 1 for an installed non-system package, 0 for one flagged FLAG_SYSTEM,
        // and 0 for a name never installed.
        installApp("com.example.friend", 0);
        installApp("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        assertEquals(1, AppHelper.checkInstallPackage("com.example.friend"));
        assertEquals(0, AppHelper.checkInstallPackage("com.example.system"));
        assertEquals(0, AppHelper.checkInstallPackage("com.example.absent"));
    }

    @Test
    public void savesAPhotoIntoDcim() throws IOException {
        File photo = new File(activity.getCacheDir(), "shot.png");
        // Four known bytes let the copy be compared byte for byte.
        Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });

        // The second argument names the copy, so it lands in DCIM/ss/shot.png, and the saved path,
        // not the source path, is handed to the media scanner.
        AppHelper.saveToPhotoLibrary(photo.getPath(), "shot.png");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ss/shot.png");
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void missingPhotoIsReportedAsNotSaved() {
        // A source file that does not exist yields one OnSavePhotoLibrary(false) message instead
        // of an exception.
        AppHelper.saveToPhotoLibrary(new File(activity.getCacheDir(), "absent.png").getPath(), "absent.png");
        assertEquals(Arrays.asList("NativeReceiver.OnSavePhotoLibrary(false)"), unity());
    }

    @Test
    public void cameraPermissionIsAnsweredAfterTheUserDecides() {
        // Without a grant the call only requests CAMERA; Unity hears nothing until the result
        // comes back.
        AppHelper.checkCameraPermission();
        assertEquals(Collections.emptyList(), unity());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);

        // Replays the request's own code and permissions with a grant, which produces
        // OnCheckCameraPermission(true).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Arrays.asList("NativeReceiver.OnCheckCameraPermission(true)"), unity());
    }

    @Test
    public void photoPermissionsDeniedOrAlreadyGranted() {
        // The read check is denied through the result path, while the access check finds
        // WRITE_EXTERNAL_STORAGE already granted and answers true with no result to wait for; the
        // message list keeps that order.
        AppHelper.checkReadPhotoLibraryPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHelper.checkAccessPhotoLibraryPermission();
        assertEquals(Arrays.asList("NativeReceiver.OnCheckReadPhotoLibrary(false)", "NativeReceiver.OnCheckAccessPhotoLibrary(true)"), unity());
    }

    @Test
    public void rationaleChecksAskThePlatform() {
        // Only CAMERA is flagged for a rationale, so both photo-library checks must return false.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(AppHelper.checkShouldCameraPermission());
        assertFalse(AppHelper.checkShouldShowReadPhotoLibraryPermission());
        assertFalse(AppHelper.checkShouldShowAccessPhotoLibraryPermission());
    }

    @Test
    public void affiliateCampaignOpensThePromotionOncePerInstall() {
        // With campaign c=4100 the call returns true and starts the promotion page for result; the
        // whole referrer is URL-encoded into the query, so "a=12&p=3&c=4100" becomes
        // "a%3D12%26p%3D3%26c%3D4100".
        storeReferrer("a=12&p=3&c=4100");
        assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, browser.requestCode);
        assertEquals("http://promo.example/ad/cnt_dpuzzle.php?referrer=a%3D12%26p%3D3%26c%3D4100", browser.intent.getDataString());

        // A second call with the same stored referrer returns false: the page opens once.
        assertFalse(AppHelper.CheckReferrerSendToAppBrowser());

        // A cancelled result for that request code finishes the activity.
        activity.onActivityResult(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondCampaignRangeOpensTheOtherPromotion() {
        // c=6500 selects cnt2_dpuzzle.php rather than cnt_dpuzzle.php.
        storeReferrer("c=6500");
        assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
        assertEquals("http://promo.example/ad/cnt2_dpuzzle.php?referrer=c%3D6500", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void otherOrMissingCampaignsOpenNothing() {
        // No referrer, c=5000 and a non-numeric c all return false without throwing, and none of
        // the three starts anything.
        assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
        storeReferrer("a=12&c=5000");
        assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
        storeReferrer("a=12&c=x");
        assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void prepareKillProcessTellsUnity() {
        AppHelper.PrepareKillProcess();
        assertEquals(Arrays.asList("PlayerStatus.ApplicationTerminate()"), unity());
    }

    @Test
    public void productNamesByIdOrFragment() {
        // Lookup accepts a full item id constant or the short "diamond5"; an unknown id gives an
        // empty string, not null.
        assertEquals("450 Diamonds Pack 2 (series 3)", AppConsts.getProductNameById(AppConsts.ITEM_ID_D3_450PK2, activity));
        assertEquals("5 Diamonds", AppConsts.getProductNameById("diamond5", activity));
        assertEquals("", AppConsts.getProductNameById("unknown_item", activity));
    }

    @Test
    public void cheatCheckFindsInstalledTools() {
        installApp("com.hexview.android.memspector", 0);
        // checkRooted returns a bit mask; with only the Memspector package installed its bit is
        // set and the GameCIH bit is clear, and getDetectedList holds the name followed by a
        // comma.
        int found = CheatAppsChecker.checkRooted();
        assertEquals(CheatAppsChecker.MASK_HAS_MEMSPECTOR, found & CheatAppsChecker.MASK_HAS_MEMSPECTOR);
        assertEquals(0, found & CheatAppsChecker.MASK_HAS_GAMECIH);
        assertTrue(CheatAppsChecker.getDetectedList().contains("Memspector,"));
    }
}
