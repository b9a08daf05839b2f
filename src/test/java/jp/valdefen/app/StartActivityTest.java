/*
 * Launches StartActivity under Robolectric and checks what it wires up at start and how launch and
 * new intents set the start parameters that AppHelper returns. It also covers the options menu,
 * key handling, the quit dialog, background-music messages around the lock screen, and the wake
 * lock. Results are read through AppHelper's static getters, the activity's public fields and
 * TestSupport.unity(), so every test resets shared state first. Config here resolves to
 * jp.valdefen.app.Config, since no other Config is imported.
 */
package jp.valdefen.app;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import jp.valdefen.TestSupport;
import jp.valdefen.util.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startsFromLauncherIntent() {
        // The Unity player view must sit inside the layout found by the name "UnityLayout", the
        // "notices" channel must exist, and the player must not be paused after setup.
        StartActivity activity = launch();

        ViewGroup unityLayout = activity.findViewById(ResourceUtil.getIdentifierById("UnityLayout"));
        assertSame(unityLayout, activity.mUnityPlayer.getParent());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("notices"));
        assertNotNull(activity.mGameHelper);
        assertFalse(activity.mUnityPlayer.paused);
    }

    @Test
    public void deepLinkGivesStartParam() {
        // The start parameter is the path plus query, with the host dropped.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://host/path?x=1")));
        assertEquals("/path?x=1", AppHelper.GetStartParam());
    }

    @Test
    public void newIntentReplacesStartParams() {
        StartActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://host/first")));

        // A deep link sets the start parameter and leaves the notification parameter null.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://host/second?y=2")));
        assertEquals("/second?y=2", AppHelper.GetStartParam());
        assertNull(AppHelper.GetNotificationStartParam());

        // An intent counts as coming from a notification when it has google.message_id; its
        // startParam extra becomes the notification parameter and the deep-link parameter turns
        // null.
        Intent fromNotification = new Intent(Intent.ACTION_MAIN)
                .putExtra("google.message_id", "m1").putExtra("startParam", "/event/7");
        activity.onNewIntent(fromNotification);
        assertEquals("/event/7", AppHelper.GetNotificationStartParam());
        assertNull(AppHelper.GetStartParam());

        // Reset leaves both parameters as empty strings, not null.
        AppHelper.ResetStartParams();
        assertEquals("", AppHelper.GetStartParam());
        assertEquals("", AppHelper.GetNotificationStartParam());
    }

    @Test
    public void otherSchemeOrPlainLaunchLeavesParamsNull() {
        // Only the examplegame scheme is taken; an https link leaves both parameters null.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/path?x=1")));
        assertNull(AppHelper.GetStartParam());
        assertNull(AppHelper.GetNotificationStartParam());

        // A startParam extra without google.message_id is ignored.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("startParam", "/no-message-id"));
        assertNull(AppHelper.GetNotificationStartParam());
    }

    @Test
    public void optionsMenuQuitsOutsideShopModeOnly() {
        StartActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        // Item 0 reads "Quit" outside shop mode, and selecting it sends ApplicationTerminate.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Quit", menu.findItem(0).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(0));
        assertEquals(Arrays.asList("PlayerStatus.ApplicationTerminate()"), unity());

        // Clearing UnityPlayer.messages empties what unity() reports, so the later empty-list
        // check sees only what follows.
        UnityPlayer.messages.clear();
        AppHelper.setShopMode(true);
        // onPrepareOptionsMenu must run again after setShopMode for the title to change; in shop
        // mode the item sends nothing to Unity.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Purchase history", menu.findItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(0));
        assertEquals(Collections.emptyList(), unity());
    }

    @Test
    public void backGoesToUnityAndMenuNeedsALongPress() {
        StartActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is handed to the Unity player's input and reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.mUnityPlayer.input.contains(back));

        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // A fresh menu press is not yet long, so onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
        // Moving the static timer back by more than LONG_PRESS_TIME makes the same press count as
        // long.
        StartActivity.timer -= StartActivity.LONG_PRESS_TIME + 100;
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
        // Key up puts the timer back to 0.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(0, StartActivity.timer);
    }

    @Test
    public void quitShowsOneDialogUntilCancelled() {
        launch();
        // The second quit comes while the dialog is open, so only one dialog is shown.
        AppHelper.quit();
        AppHelper.quit();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());

        // The negative button clears isQuitDialogOpened, after which quit shows a second dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(AppHelper.isQuitDialogOpened);
        AppHelper.quit();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unlockAfterPauseBehindLockScreenRestoresBgmOnce() {
        // Built with a controller instead of launch() so the test can drive pause and resume
        // itself.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, TestSupport.launcherIntent()).setup();
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);

        // With the keyguard in restricted input mode, pause then resume sends
        // PauseBgmFromNative(false); two user-present broadcasts then add only one
        // RestoreBgmFromNative.
        controller.pause().resume();
        assertEquals(Arrays.asList("SoundManager.PauseBgmFromNative(false)"), unity());
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.idle();
        assertEquals(Arrays.asList("SoundManager.PauseBgmFromNative(false)", "SoundManager.RestoreBgmFromNative()"), unity());
    }

    @Test
    public void resumeWithoutLockScreenClearsTheRestore() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, TestSupport.launcherIntent()).setup();
        // Without the lock screen, resume leaves nothing to restore, so the broadcast sends no
        // message.
        controller.pause().resume();
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.idle();
        assertEquals(Arrays.asList("SoundManager.PauseBgmFromNative(false)"), unity());
    }

    @Test
    public void wakeLockFollowsScreenLockMode() {
        // The wake lock is held by default; with PREF_KEY_SCREEN_LOCK_MODE stored as true a newly
        // launched activity does not hold it.
        assertTrue(launch().mWakeLock.isHeld());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Config.PREF_KEY_SCREEN_LOCK_MODE, true).commit();
        assertFalse(launch().mWakeLock.isHeld());
    }
}
