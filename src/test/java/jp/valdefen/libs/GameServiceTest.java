/*
 * Drives StartActivity's game-service sign-in under Robolectric, with each test starting from
 * TestSupport.reset() and a fresh launch(). The tests play the part of the sign-in screen by
 * answering the REQUEST_CODE_SIGNIN activity that the activity started, through onActivityResult.
 * They then check connection state, the stored "have_ever_signin" flag, the player id, the
 * achievements list screen, the messages sent to Unity on unlock and sync, and sign-out.
 * connect(), signin() or signInAndShowAchievement() must run before finishSignIn, because it reads
 * the sign-in request that those calls record.
 */
package jp.valdefen.libs;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Arrays;
import java.util.Collections;

import jp.valdefen.TestSupport;
import jp.valdefen.app.AppHelper;
import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.gms.GoogleGameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
    /**
     * Launched again in setUp, so each test gets a new activity.
     */
    private StartActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = launch();
    }

    private String everSignedIn() {
        // Reads the flag stored in the preferences file named after the package: null if it was
        // never written, "true" after a successful sign-in and "false" after a failed one.
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getString("have_ever_signin", null);
    }

    /** Answers the interactive sign-in that StartActivity started, as the sign-in screen does. */
    private void finishSignIn(String account) {
        // Takes the next recorded start-for-result and consumes it, so each call sees a later
        // request. If nothing was started, this gives null and the next line fails.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleGameHelper.REQUEST_CODE_SIGNIN, signIn.requestCode);
        Intent result = new Intent();
        // A null account leaves EXTRA_ACCOUNT out, and that alone is what turns the result into a
        // failed sign-in.
        if (account != null) {
            result.putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
        }
        // The result code is always RESULT_OK, so success or failure depends only on whether the
        // account extra is present.
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, result);
    }

    private void signIn() {
        activity.connect();
        finishSignIn("player@example.com");
    }

    @Test
    public void connectFallsBackToInteractiveSignIn() {
        activity.connect();
        // A fresh state has no earlier sign-in, so connect() only starts the interactive screen
        // and is not yet connected.
        assertFalse(activity.isConnected());
        finishSignIn("player@example.com");

        assertTrue(activity.isConnected());
        assertEquals("true", everSignedIn());
        assertNotNull(activity.getPlayerId());
        // The same player id is also published through AppHelper.
        assertEquals(activity.getPlayerId(), AppHelper.getGameServicePlayerId());
    }

    @Test
    public void signInWithoutAnAccountFails() {
        activity.signin();
        finishSignIn(null);
        assertFalse(activity.isConnected());
        // A failed attempt writes "false", not null.
        assertEquals("false", everSignedIn());
        assertNull(activity.getPlayerId());
    }

    @Test
    public void laterStartSignsInSilently() {
        signIn();
        String playerId = activity.getPlayerId();
        // The earlier sign-in survives into this second launch because no reset runs between them.
        StartActivity next = launch();
        next.signin();
        // No sign-in screen was started, so the player id below came from a silent sign-in.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertEquals(playerId, next.getPlayerId());
    }

    @Test
    public void achievementButtonSignsInThenShowsTheList() {
        activity.signInAndShowAchievement();
        finishSignIn("player@example.com");
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        // Once sign-in finishes, the activity opens the achievements list by itself.
        assertEquals(StartActivity.SHOW_ACHIEVEMENTLIST_CODE, list.requestCode);

        activity.showAchievementsList();
        // When already signed in, the list opens straight away with the same request code.
        assertEquals(StartActivity.SHOW_ACHIEVEMENTLIST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unlockReportsToUnityOnlyWhenSignedIn() {
        activity.unlockAchievement("first_clear");
        // While signed out, an unlock sends nothing to Unity.
        assertEquals(Collections.emptyList(), unity());

        signIn();
        activity.unlockAchievement("first_clear");
        assertEquals(Arrays.asList("NativeReceiver.OnAchievementUpdated({\"achievementId\":\"first_clear\",\"statusCode\":1})"), unity());
    }

    @Test
    public void syncUnlocksOnlyWhatIsStillLocked() {
        signIn();
        activity.unlockAchievement("first_clear");
        // Clears the unlock message above so that only sync messages are compared.
        com.unity3d.player.UnityPlayer.messages.clear();

        activity.syncUnlockedAchievements(Arrays.asList("first_clear", "ten_clears"));
        activity.syncUnlockedAchievements(Arrays.asList("first_clear", "ten_clears"));
        activity.syncUnlockedAchievements(Collections.<String>emptyList());
        // The first sync reports only ten_clears, since first_clear was already unlocked. The
        // repeat reports an empty array, since both are now unlocked. An empty input list gives
        // "{}", with no achievementIds key at all.
        assertEquals(Arrays.asList(
                "NativeReceiver.OnAchievementSyncUnlocked({\"achievementIds\":[\"ten_clears\"]})",
                "NativeReceiver.OnAchievementSyncUnlocked({\"achievementIds\":[]})",
                "NativeReceiver.OnAchievementSyncUnlocked({})"), unity());
    }

    @Test
    public void signOutEndsTheSession() {
        signIn();
        activity.signout();
        assertFalse(activity.isConnected());
        activity.signin();
        // After signout, signin shows the interactive screen again instead of signing in silently.
        assertEquals(GoogleGameHelper.REQUEST_CODE_SIGNIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
