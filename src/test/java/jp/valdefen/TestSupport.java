/*
 * Each test calls reset before launch so that static fields left by an earlier test cannot leak
 * in; launch drives StartActivity through its start-up lifecycle, idle runs queued main-thread
 * work, and unity renders the recorded Unity messages as text for assertions.
 */
package jp.valdefen;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.firebase.messaging.FirebaseMessaging;
import com.linecorp.nova.android.NovaCoreLog;
import com.linecorp.nova.android.NovaNative;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.app.AppHelper;
import jp.valdefen.app.StartActivity;
import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.libs.billing.BillingController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as the launcher does, and clears the process-wide state that the app and the
 * stand-ins keep between tests (Robolectric resets only Android's own).
 */
public final class TestSupport {
    /**
     * Holds static helpers only.
     */
    private TestSupport() {
    }

    public static void reset() {
        UnityPlayer.messages.clear();
        AppHelper.isQuitDialogOpened = false;
        AppHelper.isShowingDialog = false;
        AppHelper.shopMode = false;
        AppHelper.soundResume = 0;
        StartActivity.timer = 0;
        GoogleSignIn.signedInAccount = null;
        Games.unlockedAchievements.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.catalogue.clear();
        BillingController.mSkuInfo.clear();
        FirebaseMessaging.getInstance().topics.clear();
        ActivityResultListenerManager.listeners.clear();
        AdidHelper.mTransState = AdidHelper.TransState.INIT;
        // If the native core is loaded, it is marked started and its log emptied, so each test
        // begins with a started core and an empty log.
        if (NovaNative.m_loaded) {
            NovaNative.setStarted(true);
            NovaCoreLog.drain();
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    public static StartActivity launch() {
        return launch(launcherIntent());
    }

    public static StartActivity launch(Intent intent) {
        // setup runs create, start and resume and makes the activity visible, as a real launch
        // would.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    public static void idle() {
        // Runs every task now queued on the main looper, which would otherwise stay waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages Unity received, as "object.method(argument)". */
    public static List<String> unity() {
        List<String> sent = new ArrayList<String>();
        // Locked on the list itself while copying; each entry is an array of object name, method
        // and argument.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                sent.add(message[0] + "." + message[1] + "(" + message[2] + ")");
            }
        }
        return sent;
    }
}
