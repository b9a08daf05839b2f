/*
 * Turns each incoming FCM message into a call to ValdefenFCMHelper and a system notification, and
 * passes refreshed tokens straight to the same helper without storing them. onMessageReceived
 * reads the title and body from the message's notification part, adds sent time, message id and
 * sender to the data map, hands everything to the helper, then posts the notification through
 * sendNotification. A second path, sendNotificationV2, builds a richer notification from a JSON
 * option string: it picks a layout, icon and tag, may download an image over HTTP and pad it to a
 * 1.8:1 picture, and opens a URL on tap through createPendingIntent.
 */
package jp.valdefen.libs.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.app.StartActivity;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM token refreshes and incoming messages, forwarding both to ValdefenFCMHelper and
 * posting a notification for every message that carries a data map.
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "ValdefenFirebaseMessagingService";

    @Override
    public void onNewToken(String token) {
        // Token 更新時に呼ばれる
        Logger.dLog(TAG, "Refreshed token: " + token);
        // The token is only logged and forwarded; nothing in this class keeps it.
        ValdefenFCMHelper.onTokenRefresh( token );
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Log.d(TAG, "From: " + from);

        Map<String, String> data = message.getData();

        // An empty map is not null, so a message without data still runs the rest of the method.
        if (data == null) return;

        // A message with no notification part keeps these empty strings, so its notification has
        // an empty title rather than the app name.
        String title   = "";
        String message_content = "";

        RemoteMessage.Notification n = message.getNotification();
        if( n != null ) {
            title   = n.getTitle();
            message_content = n.getBody();
        }

        // The app_name fallback applies only when a notification part exists but has no title; a
        // null body is passed on as it is.
        if (title == null) {
            title = getString(ResourceUtil.getIdentifierByString("app_name"));
        }

        if( data != null ) {
            // The data map is enriched before it is handed on, so ValdefenFCMHelper sees sent time,
            // message id and sender alongside the payload keys; a null id or sender becomes the
            // text "null".
            data.put( "google.sent_time",   String.valueOf(message.getSentTime())  );
            data.put( "google.message_id", String.valueOf(message.getMessageId()) );
            data.put( "from", String.valueOf(message.getFrom()) );
            // The helper is called before the notification is posted, so it sees each message even
            // if posting fails afterwards.
            ValdefenFCMHelper.onMessageReceived( title, message_content, data );

            sendNotification(title, message_content);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle,String messageBody) {
        // CLEAR_TOP makes a tap bring an existing StartActivity to the top and finish the
        // activities above it, instead of stacking another copy.
        Intent intent = new Intent( this,  StartActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // Request code 0 with FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE stops
        // receivers from changing its contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(ResourceUtil.getIdentifierByDrawable("ic_notification0"))
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Android 8.0 以降は、チャンネルを指定する
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Without a channel id the notification is not shown on Android 8.0 and later.
            notificationBuilder.setChannelId(getString(ResourceUtil.getIdentifierByString("notification_channel_id")));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the notification posted by the previous
        // one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * option パラメータを解析し、通知をします
     *
     * @param context       コンテキスト
     * @param messageTitle  メッセージのタイトル (未使用)
     * @param messageBody   メッセージ
     * @param url           アプリを起動するときの URL
     * @param option        メッセージオプション
     */
    private void sendNotificationV2( Context context, String messageTitle, String messageBody, String url, String option ) {
        // messageTitle is only logged; the title shown comes from the notification_title string or
        // from the option JSON.
        Logger.dLog(TAG, "sendNotification: subject = " + messageTitle + ", message = " + messageBody + ", url = " + url + ", option = " + option);

        int smallIconId      = ResourceUtil.getIdentifierByDrawable("ic_notification0");
        int style            = 0;
        String title         = getString(ResourceUtil.getIdentifierByString("notification_title"));
        String tag           = "";
        Bitmap largeIconBmp  = null;
        Bitmap bigPictureBmp = null;

        JSONObject optionJson = null;
        // Option text that is not valid JSON is logged and then handled as if no option were
        // given, which gives style 0, an empty tag and the default icon.
        if( option != null ) {
            try {
                optionJson = new JSONObject(option);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // option があれば style, tag, 小アイコンを設定
        if( optionJson != null ) {
            // style の取得
            style = optionJson.optInt("layout", 0);

            // tag の取得
            tag = optionJson.optString("tag", "");

            // 小アイコンの取得
            smallIconId = getIdentifier(context, "ic_notification" + optionJson.optInt("icon", -1), "drawable");

            // デフォルトアイコンを利用
            if (smallIconId == 0) {
                // getIdentifier returns 0 when no drawable has that name; for example an option
                // without icon builds the name ic_notification-1, finds nothing and ends up here.
                smallIconId = ResourceUtil.getIdentifierByDrawable("ic_notification0");
            }
        }

        // style can only be 1 to 5 when optionJson parsed, so optionJson is non-null in these
        // branches; missing title or message keys give empty strings, not the defaults.
        if( style == 1 || style == 2 ) {
            // タイトルの取得
            title = optionJson.optString("title", "");

            // メッセージの取得
            messageBody = optionJson.optString("message", "");

            String imgUrl = optionJson.optString("img", "");
            if( ! imgUrl.equals("") ) {
                // getImage blocks the calling thread until the download finishes or fails; a null
                // result falls back to the bundled large icon.
                largeIconBmp = getImage(imgUrl);
            }

            if (largeIconBmp == null) {
                largeIconBmp = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
            }
        }
        else if( style == 3 ) {
            // タイトルの取得
            title = optionJson.optString("title", "");

            // メッセージの取得
            messageBody = optionJson.optString("message", "");

            // In layout 3 the large icon is always the bundled one, and the downloaded image
            // becomes the expanded big picture instead.
            largeIconBmp = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));

            // 大アイコンの取得
            String imgUrl = optionJson.optString("img", "");

            if( ! imgUrl.equals("") ) {
                bigPictureBmp = getImage(imgUrl);
                bigPictureBmp = convertBigPicture(bigPictureBmp);
            }
        }
        else if( style == 4 || style == 5 ) {
            // Layouts 4 and 5 keep the default title and the messageBody argument and use the
            // image only as the big picture.
            largeIconBmp = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));

            // 大アイコンの取得
            String imgUrl = optionJson.optString("img", "");

            if( ! imgUrl.equals("") ) {
                bigPictureBmp = getImage(imgUrl);
                bigPictureBmp = convertBigPicture(bigPictureBmp);
            }
        }
        else {
            // Style 0 and any unknown layout value end here with the plain default look.
            largeIconBmp = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
        }

        PendingIntent pendingIntent = createPendingIntent(url, tag);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // タイトルの設定
        notificationBuilder.setContentTitle(title);

        // ティッカーの設定
        notificationBuilder.setTicker(title);

        // メッセージ本文の設定
        notificationBuilder.setContentText(messageBody);

        // インテントの設定
        notificationBuilder.setContentIntent(pendingIntent);

        // 通知音の設定
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // タップ時に通知を消す
        notificationBuilder.setAutoCancel(true);

        // BigPicture の設定
        if( bigPictureBmp != null ) {
            // The big picture style is set only when the image was downloaded, decoded and padded.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPictureBmp));
        }

        // Lollipop 未満は大アイコンも指定
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 小アイコンの設定
            notificationBuilder.setSmallIcon(smallIconId);

            // 大アイコンの設定
            notificationBuilder.setLargeIcon(largeIconBmp);
        }
        // Lollipop以降はモノクロの小アイコンを指定
        else {
            // 小アイコンの設定
            notificationBuilder.setSmallIcon(smallIconId);
        }

        // Android 8.0 以降は、チャンネルを指定する
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            notificationBuilder.setChannelId(getString(ResourceUtil.getIdentifierByString("notification_channel_id")));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // notifyId が同じ通知済の通知を削除
        notificationManager.cancel(tag, ResourceUtil.getIdentifierByString("app_name"));

        // 新しい通知の通知
        notificationManager.notify(tag, ResourceUtil.getIdentifierByString("app_name"), notificationBuilder.build());
    }

    /**
     * Returns null when the URL is malformed, the connection or read throws IOException, or the
     * bytes cannot be decoded as an image.
     */
    private Bitmap getImage(String imageUrl) {
        Bitmap bmp = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.connect();
            InputStream inputStream = http.getInputStream();
            bmp = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private int getIdentifier(Context context, String name, String defType) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        // getIdentifier looks the name up in this package's resources and returns 0 when nothing
        // matches.
        int resId = res.getIdentifier(name, defType, pkgName );
        return resId;
    }

    /**
     * 通知領域へ表示する PendingIntent を作成します
     *
     * @param url       通知領域から起動して場合の URL
     * @param notifyTag 通知領域から起動して場合の notifyTag
     *
     * @return 通知領域へ表示する PendingIntent
     */
    private PendingIntent createPendingIntent( String url, String notifyTag ) {
        url = url.replaceFirst( "http://", "colopldpuzzle://" );

        // 起動時に URL を変える
        long timeStamp = System.currentTimeMillis();
        // A url with a query gets &rt=<current millis> and one without gets ?rt=<current millis>.
        // Since the data URI counts when matching PendingIntents, each call yields a new intent
        // rather than updating an older one.
        url = url + (url.contains("?") ? "&" : "?") + "rt=" + timeStamp;

        // PendingIntent の生成
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );

        // 起動時に notifyId が同じ通知済の通知を削除する
        intent.putExtra( "notifyid",    ResourceUtil.getIdentifierByString("app_name") );
        // These extras carry the tag and id used in sendNotificationV2, so whatever handles the
        // launch can cancel that notification.
        intent.putExtra( "notifytag",   notifyTag );

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE
        );

        return pendingIntent;
    }

    /**
     * Bitmap を縦横比 1.8:1 になるよう中央寄せで余白を付けて変換
     *
     * @param convertBmp 変換する Bitmap
     * @return 変換した Bitmap
     */
    private Bitmap convertBigPicture(Bitmap convertBmp) {
        // A null image from a failed download goes back to the caller as null, and no big picture
        // is set.
        if (convertBmp == null) return null;

        int width = convertBmp.getWidth();
        int height = convertBmp.getHeight();
        Bitmap.Config config = convertBmp.getConfig();

        // 元画像のピクセルを取得
        int[] pixelArray = new int[width * height];
        // The pixels are copied first because convertBmp is then pointed at a new, larger bitmap.
        convertBmp.getPixels(pixelArray, 0, width, 0, 0, width, height);

        int largeIconWidth;
        int largeIconHeight;

        // For example 360x100 is wider than 1.8:1, so the canvas becomes 360x200 with the image at
        // y 50; 100x100 is not, so the canvas becomes 180x100 with the image at x 40.
        if (width > height * 1.8f) {
            largeIconWidth  = width;
            largeIconHeight = (int)(width / 1.8f);

            convertBmp = Bitmap.createBitmap(largeIconWidth, largeIconHeight, config);
            // The offset centres the original vertically; the rows above and below keep the new
            // bitmap's initial pixels.
            convertBmp.setPixels(pixelArray, 0, width, 0, (convertBmp.getHeight() - height) / 2, width, height);

        } else {
            largeIconWidth  = (int)(height * 1.8f);
            largeIconHeight = height;

            convertBmp = Bitmap.createBitmap(largeIconWidth, largeIconHeight, config);
            // Same centring applied horizontally, with the padding on the left and right.
            convertBmp.setPixels(pixelArray, 0, width, (convertBmp.getWidth() - width) / 2, 0, width, height);

        }

        return convertBmp;
    }
}
