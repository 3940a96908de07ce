/*
 * Resets and rebuilds the notification setup. deleteAllNotificationChannels cancels shown
 * notifications and then removes every channel and group. createNotificationChannels creates three
 * groups, then two channels for each real camera and three common channels, with each channel tied
 * to its group through NotificationHelper. Channel ids are either camera ids or fixed strings, so
 * a repeated call targets the same channels.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.os.Build;

import java.util.List;

import cz.renrotix.securitycamera.monitor.CameraItem;

import androidx.core.app.NotificationManagerCompat;

/**
 * Removes the app's notification channels and groups (after sign-out or a role change), so the
 * next role creates its own.
 */
public final class NotificationUtils {
    private NotificationUtils() {}

    public static void deleteAllNotificationChannels(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Cancels every shown notification before its channel is deleted.
        nm.cancelAll();
        // Channels and groups are removed by the ids the manager reports, so ids this code never
        // created are removed as well.
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            nm.deleteNotificationChannel(channel.getId());
        }
        for (NotificationChannelGroup group : nm.getNotificationChannelGroups()) {
            nm.deleteNotificationChannelGroup(group.getId());
        }
    }

    /**
     * Creates the monitor's channels (Android 8+): per camera one for motion alerts (id = camera
     * id) and one for battery states ("batt-" + camera id), plus the common overheat, status and
     * grouped channels, each in its channel group. Existing channels keep the user's settings.
     */
    public static void createNotificationChannels(Context context, List<CameraListItem> cameras) {
        // Channels and groups exist only from Android 8 on; on older systems nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.createNotificationChannelGroup(new NotificationChannelGroup("00_notif_channels_group_motion",
                context.getString(StringResources.notif_channels_group_motion)));
        nm.createNotificationChannelGroup(new NotificationChannelGroup("10_notif_channels_group_batt",
                context.getString(StringResources.notif_channels_group_batt)));
        nm.createNotificationChannelGroup(new NotificationChannelGroup("20_notif_channels_group_common",
                context.getString(StringResources.notif_channels_group_common)));
        for (CameraListItem item : cameras) {
            // Only real cameras get channels; other list entries and demo cameras are skipped.
            if (!(item instanceof CameraItem) || ((CameraItem) item).isDemo()) {
                continue;
            }
            CameraItem cam = (CameraItem) item;
            String name = cam.getCameraData().getName();
            // A camera without a name gets its id as the channel title.
            if (name == null) {
                name = cam.getCameraId();
            }
            // Motion alerts get lights, red light colour and vibration, while the battery channel
            // keeps what createDefaultNotificationChannel sets up.
            NotificationChannel motion = NotificationHelper.createNotificationChannel(cam.getCameraId(), name);
            motion.setDescription(context.getString(StringResources.notif_channel_motion_desc));
            NotificationHelper.setMotionGroup(motion);
            NotificationHelper.enableLights(motion);
            NotificationHelper.setLightColorRed(motion);
            NotificationHelper.enableVibration(motion);
            nm.createNotificationChannel(motion);
            NotificationChannel batt = NotificationHelper.createDefaultNotificationChannel("batt-" + cam.getCameraId(), name);
            batt.setDescription(context.getString(StringResources.notif_channel_batt_desc));
            NotificationHelper.setBatteryGroup(batt);
            nm.createNotificationChannel(batt);
        }
        // The common channels are created once per call, after the camera loop; only overheat
        // vibrates, and the grouped channel has no description.
        NotificationChannel overheat = NotificationHelper.createNotificationChannel("notif_channel_overheat",
                context.getString(StringResources.notif_channel_overheat_name));
        overheat.setDescription(context.getString(StringResources.notif_channel_overheat_desc));
        NotificationHelper.setCommonGroup(overheat);
        NotificationHelper.enableVibration(overheat);
        nm.createNotificationChannel(overheat);
        NotificationChannel status = NotificationHelper.createNotificationChannel("notif_channel_status",
                context.getString(StringResources.notif_channel_status_name));
        status.setDescription(context.getString(StringResources.notif_channel_status_desc));
        NotificationHelper.setCommonGroup(status);
        nm.createNotificationChannel(status);
        NotificationChannel group = NotificationHelper.createNotificationChannel("notif_channel_group",
                context.getString(StringResources.notif_channel_others_name));
        NotificationHelper.setCommonGroup(group);
        nm.createNotificationChannel(group);
    }
}
