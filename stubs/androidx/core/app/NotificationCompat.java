/*
 * Stand-in for androidx.core's NotificationCompat.Builder, handing on to the platform
 * android.app.Notification.Builder. The members keep the short names that the app calls.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** Ongoing. */
        public Builder j(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Priority. */
        public Builder k(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Small icon. */
        public Builder l(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content title. */
        public Builder f(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public Builder g(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public Builder e(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Custom content view, kept as the notification's contentView. */
        public Builder h(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        /** Auto-cancel. */
        public Builder d(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
