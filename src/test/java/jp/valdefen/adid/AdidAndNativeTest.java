/*
 * Tests how the advertising-id send is scheduled, built and posted, and how the native core bridge
 * queues actions and passes lifecycle events on, using a launched StartActivity, default
 * preferences and a local HTTP server. Each test begins from reset state, a fresh launch and an
 * empty core log.
 */
package jp.valdefen.adid;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.linecorp.nova.android.NovaCoreLog;
import com.linecorp.nova.android.NovaNative;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.valdefen.TestSupport;
import jp.valdefen.app.AppHelper;
import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.AssetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdidAndNativeTest {
    private StartActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Reset comes before launch so the launch itself starts from cleared static state.
        TestSupport.reset();
        activity = launch();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Ad tracking starts not limited; postDataCarriesTheAdvertisingId expects optout "1" in
        // that case.
        AdvertisingIdClient.limitAdTracking = false;
        // Drops log entries written during launch so later assertions see only the test's own
        // events.
        NovaCoreLog.drain();
    }

    // ---- AdidHelper

    @Test
    public void dueSendStartsOnceWhileItRuns() {
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // Tasks are captured and never run, so the first send stays in PREPARE and the second call
        // meets a send already under way.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                tasks.add(command);
            }
        });
        // The true flag is expected to select DEBUG build mode.
        AppHelper.sendAdidWithUid("user-1", true);
        assertEquals(AdidHelper.TransState.PREPARE, AdidHelper.mTransState);
        assertEquals(AdidHelper.BuildMode.DEBUG, AdidHelper.mBuildMode);
        AppHelper.sendAdidWithUid("user-1", true);
        // Only the first call queued work; a repeated call for the same user while one is pending
        // adds none.
        assertEquals(1, tasks.size());
    }

    @Test
    public void defaultBuildModeIsRefused() {
        try {
            // DEFAULT must be refused before any state changes, so the state stays INIT.
            AdidHelper.sendAdidWithUid(activity.getApplication(), "user-1", AdidHelper.BuildMode.DEFAULT);
            throw new AssertionError("DEFAULT accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(AdidHelper.TransState.INIT, AdidHelper.mTransState);
    }

    @Test
    public void sendIsDueForANewUserOrAPassedSchedule() {
        // With no stored user a send is due; storing the same user without a next send time keeps
        // it due.
        assertTrue(AdidHelper.canSendAdid(prefs, "user-1"));
        prefs.edit().putString(AdidHelper.PREF_KEY_USER_ID, "user-1").commit();
        assertTrue(AdidHelper.canSendAdid(prefs, "user-1"));

        // A next send time one minute ahead blocks the same user but not a different one; a time
        // already passed makes it due again.
        prefs.edit().putLong(AdidHelper.PREF_KEY_NEXT_SEND_TIME, System.currentTimeMillis() + 60000).commit();
        assertFalse(AdidHelper.canSendAdid(prefs, "user-1"));
        assertTrue(AdidHelper.canSendAdid(prefs, "user-2"));
        prefs.edit().putLong(AdidHelper.PREF_KEY_NEXT_SEND_TIME, System.currentTimeMillis() - 1).commit();
        assertTrue(AdidHelper.canSendAdid(prefs, "user-1"));

        // While a send is RUNNING, no send is due even for a new user.
        AdidHelper.mTransState = AdidHelper.TransState.RUNNING;
        assertFalse(AdidHelper.canSendAdid(prefs, "user-2"));
    }

    @Test
    public void postDataCarriesTheAdvertisingId() throws Exception {
        AdidHelper.mBuildMode = AdidHelper.BuildMode.DEBUG;
        // ts is the given time in whole seconds: 1700000000123 ms / 1000 = 1700000000, dropping
        // the 123 ms.
        Map<String, String> data = AdidHelper.setPostData(app(), "user-1", 1700000000123L);
        assertEquals("1700000000", data.get("ts"));
        assertEquals("jp.valdefen.appbase", data.get("bundleid"));
        assertEquals("user-1", data.get("uid"));
        assertEquals("Android", data.get("os"));
        assertEquals(AdvertisingIdClient.DEVICE_ADVERTISING_ID, data.get("adid"));
        assertEquals("1", data.get("optout"));
        assertEquals("1", data.get("debug"));

        AdidHelper.mBuildMode = AdidHelper.BuildMode.RELEASE;
        // Release mode with limited tracking must give optout "2" and no debug field.
        AdvertisingIdClient.limitAdTracking = true;
        data = AdidHelper.setPostData(app(), "user-1", 1700000000123L);
        assertEquals("2", data.get("optout"));
        assertNull(data.get("debug"));
    }

    @Test
    public void nextSendIsAtTheStoredBaseHour() throws Exception {
        Calendar sent = Calendar.getInstance();
        // Seconds are set to 38 so the stored time must visibly drop to a whole hour.
        sent.set(Calendar.SECOND, 38);
        long now = sent.getTimeInMillis();
        AdidHelper.saveNextInfo(app(), "user-1", now, prefs);
        int baseHour = prefs.getInt(AdidHelper.PREF_KEY_BASE_HOUR, -1);
        // Any of the four hours is accepted; the test checks only that the next send lands on the
        // stored one, within 24 hours.
        assertTrue(Collections.singletonList(baseHour).toString(), baseHour == 3 || baseHour == 9 || baseHour == 15 || baseHour == 21);
        long next = prefs.getLong(AdidHelper.PREF_KEY_NEXT_SEND_TIME, -1);
        assertTrue(next > now && next <= now + 24L * 3600 * 1000);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next);
        assertEquals(baseHour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        assertEquals(0, at.get(Calendar.MILLISECOND));
        assertEquals("user-1", prefs.getString(AdidHelper.PREF_KEY_USER_ID, ""));

        // Marks the next send as passed and saves again 30 hours later; the base hour must not
        // change.
        prefs.edit().putLong(AdidHelper.PREF_KEY_NEXT_SEND_TIME, now - 1).commit();
        AdidHelper.saveNextInfo(app(), "user-1", now + 3600L * 1000 * 30, prefs);
        assertEquals(baseHour, prefs.getInt(AdidHelper.PREF_KEY_BASE_HOUR, -1));
    }

    private HttpServer server(final int status, final List<String> bodies) throws Exception {
        // Port 0 takes any free port on the loopback address; each request's method and body are
        // recorded in arrival order.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/advt/newadid", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            bodies.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name()));
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void postReportsTheServersAnswer() throws Exception {
        List<String> bodies = new ArrayList<String>();
        HttpServer ok = server(200, bodies);
        HttpServer failing = server(500, bodies);
        try {
            Map<String, String> data = Collections.singletonMap("uid", "user 1");
            // The 200 server must yield true and the 500 server false; the ok server's request
            // comes first in bodies.
            assertTrue(AdidHelper.postToServer("http://127.0.0.1:" + ok.getAddress().getPort() + "/advt/newadid", data));
            assertFalse(AdidHelper.postToServer("http://127.0.0.1:" + failing.getAddress().getPort() + "/advt/newadid", data));
            // The body is form-encoded, with the space in the value written as %20.
            assertEquals("POST uid=user%201", bodies.get(0));
        } finally {
            ok.stop(0);
            failing.stop(0);
        }
    }

    // ---- NovaNative, NovaApplication and the asset service

    @Test
    public void nativeCoreIsLoadedAndStartedAtStart() {
        assertTrue(NovaNative.m_loaded);
        assertTrue(NovaNative.started());
        assertEquals(activity, NovaNative.activity());
    }

    @Test
    public void actionsQueuedWithoutAnActivityRunOnResume() {
        final List<String> ran = new ArrayList<String>();
        NovaNative.setActivity(null);
        // With no activity the action cannot run now, so runAction returns false and holds it
        // until onResume.
        assertFalse(NovaNative.runAction(() -> ran.add("action")));
        assertEquals(Collections.emptyList(), ran);

        NovaNative.setActivity(activity);
        NovaNative.onResume();
        assertEquals(Collections.singletonList("action"), ran);
        assertEquals("resumed;", NovaCoreLog.drain());
    }

    @Test
    public void eventsReachTheCoreOnlyWhenStarted() {
        Application application = activity.getApplication();
        NovaNative.setStarted(false);
        // While the core is not started, none of these events may reach the core log.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        NovaNative.runOnUiThread(5);
        assertEquals("", NovaCoreLog.drain());

        NovaNative.setStarted(true);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Only UI_HIDDEN logs background; RUNNING_LOW leaves no entry. RESULT_OK is -1, hence
        // "result 7 -1".
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        NovaNative.runOnUiThread(5);
        NovaNative.onPause();
        assertEquals("result 7 -1;background;ui 5;paused;", NovaCoreLog.drain());
    }

    @Test
    public void wifiMacAddressIsEmptyOrColonSeparated() {
        // Accepts an empty string or six two-digit upper-case hex groups joined by colons.
        assertTrue(NovaNative.getWifiMacAddress().matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void showListStartsTheAssetService() {
        // showList must return 0 and start AssetService with the argument as its asset extra.
        assertEquals(0, AppHelper.showList("start"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AssetService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("asset"));
    }
}
