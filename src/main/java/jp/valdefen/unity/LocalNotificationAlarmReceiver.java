/*
 * Posts a local notification when an alarm broadcast arrives, using the id, title and body extras
 * carried by the Intent. Tapping it opens the app through a VIEW intent built from StartActivity's
 * scheme and host. Icons and the channel id are looked up by resource name through ResourceUtil.
 * Posting again with the same id replaces the earlier notification with that id.
 */
package jp.valdefen.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.valdefen.app.StartActivity;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Logger;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentから表示対象の情報を取得
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // A missing id extra becomes 0, so alarms sent without one all share a single notification
        // slot.
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_BODY);
        int smallIconId = ResourceUtil.getIdentifierByDrawable("ic_notification0");

        // アプリを開くIntentを作成
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(StartActivity.SCHEME + "://" + StartActivity.HOST)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // NotificationCompat.Builderでプッシュ通知を作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(smallIconId);
        builder.setContentIntent(contentIntent);
        // Only the default sound is used; default vibration and lights are not requested.
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification dismisses it as well as launching the app.
        builder.setAutoCancel(true);

        // Below API 21 the large icon is set here, and a bitmap bigger than the platform's
        // notification icon size in either dimension is scaled to that exact size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 大きいアイコンを通知用のサイズに合わせる
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    ResourceUtil.getIdentifierByDrawable("ic_notification_large"));

            int width = context.getResources()
                    .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = context.getResources()
                    .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

            if (largeIconBitmap.getWidth() > width || largeIconBitmap.getHeight() > height) {
                Bitmap resizedIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap, width, height, true);
                builder.setLargeIcon(resizedIconBitmap);
            } else {
                builder.setLargeIcon(largeIconBitmap);
            }

            // タイトルをセットする
            builder.setTicker(title);

        }

        // From API 26 a notification must name a channel; the id comes from a string resource, and
        // this receiver does not create the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = context.getString(ResourceUtil.getIdentifierByString("notification_channel_id"));
            builder.setChannelId(CHANNEL_ID);
        }

        // NotificationManagerでプッシュ通知を表示
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The Intent's id decides whether this adds a new notification or replaces an existing
        // one.
        notificationManager.notify(id, notification);

        Logger.dLog("Unity", "SuccessReceive");
    }
}
