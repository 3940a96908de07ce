package unnamed;

import android.app.NotificationManager;

/**
 * Static wrappers around NotificationManager queries about whether and how prominently this app
 * may post notifications.
 */
public abstract class NotificationStateHelper {
    /**
     * Return true if notifications are enabled
     * @param notificationManager a NotificationManager used to get the information
     * @return a boolean indicating if notifications are enabled i.e. true for enabled and false for disabled
     */
    public static boolean isNotificationEnabled(NotificationManager notificationManager) {
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Return the importance of notification as integer value
     * @param notificationManager a NotificationManager used to get the information
     * @return a integer value describing the notification importance as NotificationManager.IMPORTANCE_* value
     */
    public static int getNotificationImportance(NotificationManager notificationManager) {
        return notificationManager.getImportance();
    }
}
