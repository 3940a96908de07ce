package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Removes the app's notification channels and groups (after sign-out or a role change), so the
 * next role creates its own.
 */
public final class NotificationUtils {
    private NotificationUtils() {}

    public static void deleteAllNotificationChannels(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancelAll();
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            nm.deleteNotificationChannel(channel.getId());
        }
        for (NotificationChannelGroup group : nm.getNotificationChannelGroups()) {
            nm.deleteNotificationChannelGroup(group.getId());
        }
    }
}
