/*
 * Covers push and local notifications: how the messaging token reaches Unity, and topic
 * subscription with the sandbox choice kept by ValdefenFCMHelper. It also checks the read-once
 * message and URL saved from a notification launch, and the rules convertMessageToJson applies to
 * titles, bodies and data. Pushed messages are delivered through ValdefenFirebaseMessagingService,
 * forwarded to Unity and posted as notification 0 on the "notices" channel. Alarm broadcasts to
 * LocalNotificationAlarmReceiver post a notification under their own id whose tap opens
 * StartActivity.
 */
package jp.valdefen.libs;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import jp.valdefen.TestSupport;
import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.fcm.ValdefenFirebaseMessagingService;
import jp.valdefen.unity.LocalNotificationAlarmReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private NotificationManager notifications() {
        // Robolectric shadows this system service, so posted notifications can be read back by id.
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String token() {
        // Reads the token task's result at once, with no listener and no wait.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void tokenGoesToUnityAndTheProductionTopicIsSubscribed() {
        launch();
        ValdefenFCMHelper.getToken(false);
        // The token is passed to setGCMRegistrationId bare, without quotes or JSON.
        assertEquals(Arrays.asList("NativeReceiver.setGCMRegistrationId(" + token() + ")"), unity());
        // false selects production, which subscribes exactly one topic, with no prefix.
        assertEquals(Collections.singleton("android.oshirase"), FirebaseMessaging.getInstance().topics);
    }

    @Test
    public void sandboxChoiceIsKeptForLaterSubscriptions() {
        launch();
        // true selects sandbox, and the later subscribe still uses that choice even though no flag
        // is passed to it.
        ValdefenFCMHelper.getToken(true);
        ValdefenFCMHelper.unsubscribeOshirase();
        // Unsubscribing leaves no topic subscribed.
        assertEquals(Collections.emptySet(), FirebaseMessaging.getInstance().topics);
        ValdefenFCMHelper.subscribeOshirase();
        // The sandbox choice shows as the "sandbox." prefix on the topic.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("sandbox.android.oshirase")), FirebaseMessaging.getInstance().topics);
    }

    @Test
    public void refreshedTokenGoesToUnity() {
        // No activity is launched here, so a refreshed token reaches Unity through the service
        // alone.
        Robolectric.setupService(ValdefenFirebaseMessagingService.class).onNewToken("fresh-token");
        assertEquals(Arrays.asList("NativeReceiver.setGCMRegistrationId(fresh-token)"), unity());
    }

    @Test
    public void launchFromANotificationSavesTheMessageOnce() throws Exception {
        // The message_id extra marks this launch as coming from a notification tap; title, body
        // and url carry the content.
        Intent fromNotification = TestSupport.launcherIntent()
                .putExtra("google.message_id", "m1").putExtra("title", "Event").putExtra("body", "Starts now")
                .putExtra("url", "https://game.example/event");
        launch(fromNotification);

        JSONObject saved = new JSONObject(ValdefenFCMHelper.getSavedMessage());
        assertEquals("Event", saved.getString("title"));
        assertEquals("Starts now", saved.getString("body"));
        // A second read gives "", so the saved message is handed out only once.
        assertEquals("", ValdefenFCMHelper.getSavedMessage());
        assertEquals("https://game.example/event", ValdefenFCMHelper.getSavedUrl());
        // The URL is also read once; the second read gives "".
        assertEquals("", ValdefenFCMHelper.getSavedUrl());
    }

    @Test
    public void messageJsonRules() throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "From data");
        data.put("actionargs", "7");
        data.put("key", "k1");
        // The data map holds a title but no body, so the test checks which source wins for each
        // field.
        JSONObject json = new JSONObject(ValdefenFCMHelper.convertMessageToJson("Title", "Body", data));
        // The title from data, "From data", overrides the "Title" argument.
        assertEquals("From data", json.getString("title"));
        // The body comes from the argument, because data has none.
        assertEquals("Body", json.getString("body"));
        assertEquals("k1", json.getString("key"));
        // actionargs is dropped while there is no action.
        assertEquals(false, json.has("actionargs"));

        data.put("action", "open");
        json = new JSONObject(ValdefenFCMHelper.convertMessageToJson("Title", "Body", data));
        assertEquals("open", json.getString("action"));
        // Once action is present, actionargs ("7") is kept alongside it.
        assertEquals("7", json.getString("actionargs"));
    }

    @Test
    public void receivedMessageGoesToUnityAndIsPosted() throws Exception {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "sender").putExtra("google.message_id", "m2").putExtra("google.sent_time", "1000")
                .putExtra("gcm.notification.title", "Sale").putExtra("gcm.notification.body", "Half price").putExtra("key", "sale");
        // startCommand hands the messaging-event intent to the service as a delivered message.
        Robolectric.buildService(ValdefenFirebaseMessagingService.class, message).create().startCommand(0, 1);

        // Each Unity message is a string array: index 1 is the method and index 2 the JSON
        // payload.
        String[] sent = com.unity3d.player.UnityPlayer.messages.get(0);
        assertEquals("OnFcmMessageReceived", sent[1]);
        JSONObject json = new JSONObject(sent[2]);
        assertEquals("Sale", json.getString("title"));
        assertEquals("sale", json.getString("key"));

        // Pushed messages are posted under notification id 0.
        Notification posted = shadowOf(notifications()).getNotification(0);
        assertEquals("Sale", shadowOf(posted).getContentTitle().toString());
        assertEquals("Half price", shadowOf(posted).getContentText().toString());
        assertEquals("notices", posted.getChannelId());
    }

    @Test
    public void messageWithoutATitleUsesTheAppName() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("google.message_id", "m3").putExtra("gcm.notification.body", "Hello");
        Robolectric.buildService(ValdefenFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // The message has no title extra, so the expected "Puzzle Game" title is not taken from
        // the message.
        assertEquals("Puzzle Game", shadowOf(shadowOf(notifications()).getNotification(0)).getContentTitle().toString());
    }

    @Test
    public void localNotificationIsPostedWithItsIdAndOpensTheApp() throws Exception {
        Intent alarm = new Intent(app(), LocalNotificationAlarmReceiver.class)
                .putExtra(LocalNotificationAlarmReceiver.EXTRA_ID, 42)
                .putExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE, "Stamina")
                .putExtra(LocalNotificationAlarmReceiver.EXTRA_BODY, "Your stamina is full");
        app().sendBroadcast(alarm);
        // The broadcast is delivered to the receiver only when idle() runs, so idle() comes before
        // any check.
        TestSupport.idle();

        Notification posted = shadowOf(notifications()).getNotification(42);
        assertEquals("Stamina", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your stamina is full", shadowOf(posted).getContentText().toString());
        assertEquals("notices", posted.getChannelId());
        // The EXTRA_ID value, 42, is used as the notification id, and nothing is posted at 0.
        assertNull(shadowOf(notifications()).getNotification(0));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent resolves to StartActivity.
        assertEquals(StartActivity.class.getName(), app().getPackageManager().resolveActivity(opens, 0).activityInfo.name);
        posted.contentIntent.send();
        Intent started = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Firing the tap starts a VIEW intent, which then launches the activity.
        assertNotNull(TestSupport.launch(started));
    }
}
