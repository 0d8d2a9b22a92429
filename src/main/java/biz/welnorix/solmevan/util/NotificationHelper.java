/*
 * Posts the app's only notification. On Android O and later it first creates a default-importance
 * channel named after the app, because Notification.Builder there needs a channel id.
 */
package biz.welnorix.solmevan.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.solmevan.iliketorbiere.R;

public class NotificationHelper {
    private static final String CHANNEL_ID = "jeco_point";
    /**
     * A fixed id makes every call replace the previous notification rather than add another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Posts the notification; a null title shows the app name.
     */
    public static void showNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel whose id already exists does not add a second
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The platform map icon is the small icon, and the message is set as given.
        builder.setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title != null ? title : appName)
                .setContentText(message);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
