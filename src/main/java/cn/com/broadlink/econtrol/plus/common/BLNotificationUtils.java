/*
 * Posts a single status-bar notification that uses the app icon as both small and large icon. It
 * has the default sound and a custom vibration pattern, and it is auto-cancelled, so tapping it
 * fires the given PendingIntent and removes it.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import cn.com.broadlink.econtrol.plus.R;

import java.util.Random;

public class BLNotificationUtils {

    public static void showNotification(Context context, String title, String contentText, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon)).build();

        // Plain assignment, so FLAG_AUTO_CANCEL replaces every flag the builder set instead of
        // being added to them.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;

        // The pattern means wait 0 ms, vibrate 100 ms, pause 200 ms, then vibrate 300 ms.
        long[] vibrate = {0, 100, 200, 300};

        notification.vibrate = vibrate;
        // The id is a random non-negative int below Integer.MAX_VALUE, seeded with the current
        // time, so new notifications usually stack. Two calls seeded in the same millisecond get
        // the same id, and the later one replaces the earlier one.
        manager.notify(new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE), notification);
    }
}
