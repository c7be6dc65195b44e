/*
 * Builds the notification that controls DimScreenService, using a custom RemoteViews layout. On
 * API 26 and later it first creates the channel that the builder then names. With isPro, the add,
 * sub and stop buttons send ADD, SUB and STOP actions to the service and the notification cannot
 * be cleared. Otherwise a single button starts the service with isOn, and the notification
 * auto-cancels. The level shown comes from the "bb" preference, and setNotificationText later
 * rewrites that text on a notification that was already built.
 */
package nu.mellera.brightness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

class NotificationHelper {

    public Notification createNotification(Context context, boolean isPro) {
        if (context == null)
            return null;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id packageName + ".one" must match the id passed to the builder below,
            // or the notification would not be posted on API 26 and later.
            NotificationChannel notificationChannel = new NotificationChannel(packageName + ".one", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(true);
            if (mNotifyMgr != null) mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // The icon is looked up by name. If the resource is absent, getIdentifier returns 0 and
        // the method returns null, so callers must handle a null notification.
        int iconId = context.getResources().getIdentifier("ic_stat_image_brightness_7", "drawable", packageName);

        if (iconId == 0)
            return null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, packageName + ".one").setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(iconId);
        builder.setContentTitle(context.getString(R.string.pref_widget_title));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            builder.setContentText(context.getString(R.string.notification_text));

        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed
        // there and no flags are passed earlier.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        if (contentIntent != null)
            builder.setContentIntent(contentIntent);

        RemoteViews remoteviewsSmall = new RemoteViews(context.getPackageName(), R.layout.notificationremoteview);

        PendingIntent btnPendingIntent;

        if (isPro) {
            Intent addIntent = new Intent(context, DimScreenService.class);
            addIntent.setAction("nu.mellera.brightness.pro.ADD");
            // All service PendingIntents use request code 0. The ADD, SUB and STOP intents still
            // stay distinct because their actions differ.
            PendingIntent addPendingIntent = WidgetUpdater.createServiceIntent(context, addIntent);

            Intent subIntent = new Intent(context, DimScreenService.class);
            subIntent.setAction("nu.mellera.brightness.pro.SUB");
            PendingIntent subPendingIntent = WidgetUpdater.createServiceIntent(context, subIntent);


            remoteviewsSmall.setOnClickPendingIntent(R.id.add, addPendingIntent);
            remoteviewsSmall.setOnClickPendingIntent(R.id.sub, subPendingIntent);

            Intent stopIntent = new Intent(context, DimScreenService.class);
            stopIntent.setAction("nu.mellera.brightness.pro.STOP");
            btnPendingIntent = WidgetUpdater.createServiceIntent(context, stopIntent);
            remoteviewsSmall.setOnClickPendingIntent(R.id.Stop, btnPendingIntent);

            remoteviewsSmall.setInt(R.id.Stop, "setColorFilter", Color.rgb(0, 150, 136));
            remoteviewsSmall.setTextViewText(R.id.notification_button_text, context.getString(R.string.notification_text));

        } else {
            // This intent has no action, only the isOn extra.
            Intent notificationIntent = new Intent(context, DimScreenService.class);
            notificationIntent.putExtra("isOn", true);
            btnPendingIntent = WidgetUpdater.createServiceIntent(context, notificationIntent);

            remoteviewsSmall.setOnClickPendingIntent(R.id.Stop, btnPendingIntent);

            remoteviewsSmall.setInt(R.id.Stop, "setColorFilter",
                    Color.rgb(0xF4, 0x43, 0x36));
            // In this branch add and sub are greyed out and get no click intent.
            remoteviewsSmall.setInt(R.id.add, "setColorFilter", Color.LTGRAY);
            remoteviewsSmall.setInt(R.id.sub, "setColorFilter", Color.LTGRAY);
            remoteviewsSmall.setTextViewText(R.id.notification_button_text, context.getString(R.string.service_name));

            // These calls override the setOngoing(true) made when the builder was created.
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }

        // The stored level defaults to 70, so with nothing saved the text reads "70%".
        remoteviewsSmall.setTextViewText(R.id.notification_percent, PreferenceManager.getDefaultSharedPreferences(context).getInt("bb", 70) + "%");

        builder.setContent(remoteviewsSmall);
        final Notification notification = builder.build();

        if (isPro)
            notification.flags = Notification.FLAG_NO_CLEAR;

        return notification;
    }

    public static int getDefaultAlpha(Context context) {
        // Returns 20 no matter which context is passed.
        return 20;
    }

    public static void setNotificationText(Notification notification, String s) {
        // The text is changed only on the Notification object. It appears on screen only once the
        // notification is posted again, and contentView must be non-null, which the setContent
        // call above ensures.
        notification.contentView.setTextViewText(R.id.notification_percent, s);
    }
}
