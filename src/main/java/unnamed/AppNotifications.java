package unnamed;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.renrotix.securitycamera.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.CameraItem;
import cz.renrotix.securitycamera.monitor.MonitorWorker;
import cz.renrotix.securitycamera.monitor.NotificationBroadcastReceiver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class with static notification implementations.
 * Incoming camera statuses are broadcasted to all the app components so the
 * currently active activity can display it for example in camera list or in single camera activity.
 * When no component receives the status, a system notification is displayed.
 */
public class AppNotifications {

    public static final int NOTIFICATION_TYPE_ALARM = 0;
    public static final int NOTIFICATION_TYPE_STATUS = 1;
    public static final int NOTIFICATION_TYPE_OVERHEAT = 2;
    public static final int NOTIFICATION_TYPE_BATTERY_LEVEL = 3;
    public static final int NOTIFICATION_TYPE_BATTERY_SCORE = 4;

    public enum SoundMode { NOSOUND, SOUND, SOUND_INTERVAL }

    private static final String NOTIFICATION_ARANGE_GROUP = "main_group";

    /**
     * Incoming push notification when camera goes offline
     * In first step, the status is broadcasted to all active components of the app.
     * If broadcast is not received by any of the components, notification window is displayed.
     * The geofence of the camera is removed.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void cameraBye(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            String camName = payload.getString("cameraName");

            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraBye");
            intent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
            intent.putExtra("cz.renrotix.securitycamera.cameraName", camName);
            boolean broadcastOK = LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

            if (!broadcastOK) {
                showNotification(c, cameraId, camName, NOTIFICATION_TYPE_STATUS,
                        c.getResources().getString(StringResources.notif_offline), SoundMode.SOUND, false);
            }

            // remove geofence
            GeofenceManager gfMng = GeofenceManager.getInstance(c);
            // The geofence is removed whether or not the broadcast was received.
            gfMng.removeGeofence(c, cameraId);

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming bye status");
        }
    }

    /**
     * Incoming push notification when camera goes online
     * In first step, the status is broadcasted to all active components of the app.
     * If broadcast is not received by any of the components, notification window is displayed.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void cameraUp(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            String camName = payload.getString("cameraName");

            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraUp");
            intent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
            intent.putExtra("cz.renrotix.securitycamera.cameraName", camName);
            boolean broadcastOK = LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

            if (!broadcastOK) {
                showNotification(c, cameraId, camName, NOTIFICATION_TYPE_STATUS,
                        c.getResources().getString(StringResources.notif_online), SoundMode.SOUND, false);
            }

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming cameraUp status");
        }

    }

    /**
     * Incoming push notification when camera detects significant change in battery status,
     * either a change in score (fully charged, discharging, charging) or change in level
     * In first step, the status is broadcasted to all active components of the app.
     * If broadcast is not received by any of the components, notification window is displayed.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void changeBatteryStatus(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            String camName = payload.getString("cameraName");
            // optInt yields 0 when the field is missing. In showBattNotification, version 0 means
            // no action buttons.
            int version = payload.optInt("appVersionCode");

            DeviceInfo.BatteryState battScore = DeviceInfo.getBattScore(payload.getString("battScore"));
            // A missing battLevel becomes 0, whereas oldBattLevel is required and throws when
            // absent.
            int battLevel = payload.optInt("battLevel");
            DeviceInfo.BatteryState oldBattScore = DeviceInfo.getBattScore(payload.getString("oldBattScore"));
            int oldBattLevel = payload.getInt("oldBattLevel");

            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastBatteryStatus");
            intent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
            intent.putExtra("cz.renrotix.securitycamera.cameraName", camName);
            intent.putExtra("cz.renrotix.securitycamera.batteryScore", battScore.name());
            intent.putExtra("cz.renrotix.securitycamera.batteryLevel", battLevel);
            intent.putExtra("cz.renrotix.securitycamera.batteryScoreOld", oldBattScore.name());
            intent.putExtra("cz.renrotix.securitycamera.batteryLevelOld", oldBattLevel);
            boolean broadcastOK = LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            if (!broadcastOK) {
                Log2.rootTree.d("App is in background");
                showBattNotification(c, cameraId, camName, oldBattScore, oldBattLevel, battScore, battLevel, version);
            }

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming status data");
        }
    }

    /**
     * Incoming push notification when camera detects high temperature in battery or temperature becomes ok after high temperature
     * A notification window is displayed.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void showOverheatNotification(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            String camName = payload.getString("cameraName");
            int battTemp = payload.getInt("battTemp");
            boolean overheated = payload.getBoolean("overheated");

            String text;
            if (overheated) {
                int type;
                // A missing "increasing" flag is treated as increasing. Only an explicit false
                // selects the decreasing text.
                if (payload.has("increasing") && !payload.optBoolean("increasing")) {
                    type = StringResources.notif_battery_overheat_dec;
                } else {
                    type = StringResources.notif_battery_overheat_inc;
                }
                text = c.getString(type, CameraUtils.getLocalTempString(c, battTemp) );
            } else {
                text = c.getString(StringResources.notif_battery_overheat_ok);
            }

            showNotification(c, cameraId, camName, NOTIFICATION_TYPE_OVERHEAT, text, SoundMode.SOUND, false);

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming status data");
        }

    }

    /**
     * Incoming push notification when camera location changes.
     * A valid location registers the geofence of the camera (or reports the current transition
     * when it is already registered), an invalid one removes it.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void cameraLocationChange(Context c, JSONObject payload) {
        try {
            if (!payload.has("cameraId") || !payload.has("acc")) {
                throw new SCException("Error in input json, missing cameraId or acc");
            }

            GeofenceManager gfMng = GeofenceManager.getInstance(c);

            String camId = payload.getString("cameraId");
            int acc = payload.getInt("acc");
            // A negative accuracy means the location is unknown or invalid, and the geofence is
            // removed.
            if (acc >= 0) {
                if (!payload.has("lat") || !payload.has("lon")) {
                    throw new SCException("Error in input json, missing lat or lon");
                }
                double lat = payload.getDouble("lat");
                double lon = payload.getDouble("lon");
                // app does not know yet or changed location => update
                if (!gfMng.isLocationRegistered(camId, lat, lon)) {
                    gfMng.addGeofence(c, camId, lat, lon);
                } else {
                    // geofence registered, check if update to server is needed
                    String monId = AppSettings.getInstance(c).getMonitorId();
                    if (monId != null && PermissionUtils.checkLocationPositionPermission(c)) {
                        // 1 = transition enter
                        if (gfMng.getTransitionState(c, camId) == 1) {
                            MonitorWorker.sendGeofence(c, monId, camId, 1);
                        }
                    }
                }
            } else {
                // unknown location or invalid
                gfMng.removeGeofence(c, camId);
            }

        } catch (Exception e) {
            Log2.rootTree.e(e, "Camera location change error: %s", e.getMessage());
        }
    }

    /**
     * Incoming push notification when camera detects motion
     * The unseen counter of the camera is incremented.
     * In first step, the status is broadcasted to all active components of the app.
     * If broadcast is not received by any of the components, notification window is displayed.
     * @param c application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void newAlarmAction(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            SharedPreferences sp = c.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);

            // The stored name wins over the payload. If neither exists, the device model is used.
            String camName = sp.getString("camName", payload.has("cameraName") ? payload.getString("cameraName") : Build.MODEL);
            int unseen =  sp.getInt("unseen", 0);

            // increment counter and store it to prefs
            unseen++;
            // The counter is stored before and independently of whether a notification is shown,
            // so it counts every alarm push.
            sp.edit().putInt("unseen", unseen).apply();

            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastAlarmImage");
            intent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
            intent.putExtra("cz.renrotix.securitycamera.cameraName", camName);
            intent.putExtra("cz.renrotix.securitycamera.unseen", unseen);
            boolean broadcastOK = LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            if (!broadcastOK) {
                // go for notification
                showNotification(c, cameraId, camName, NOTIFICATION_TYPE_ALARM,
                        c.getResources().getQuantityString(R.plurals.notif_alarm, unseen, unseen), SoundMode.SOUND_INTERVAL, true);
            } else {
                Log2.rootTree.d("App is in foreground, no notification");
            }

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming alarm: %s", e.getMessage());
        }

    }

    /**
     * Incoming push notification when camera is loading full hot image, and the loading failed.
     * The app broadcasts the status to all active components so they can adapt to new status.
     * @param c    application context (can be activity, application, etc.)
     * @param camId camera ID
     * @param errMsg error message
     */
    public static void fullHotImageLoadingError(Context c, String camId, String errMsg) {
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastFullHotImageError");
        intent.putExtra("cz.renrotix.securitycamera.cameraId", camId);
        if (errMsg != null && !errMsg.isEmpty()) {
            intent.putExtra("cz.renrotix.securitycamera.errorMsg", errMsg);
        }
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void fullHotImageLoadingError(Context c, JSONObject payload) {
        try {
            // optString returns "" when errorMsg is missing. The overload then leaves the extra
            // out.
            AppNotifications.fullHotImageLoadingError(c, payload.getString("cameraId"), payload.optString("errorMsg"));
        } catch (JSONException e) {
            Log2.rootTree.e(e, "Error in input json");
        }
    }

    /**
     * Broadcasts that the full alarm image has been loaded.
     * @param c    application context (can be activity, application, etc.)
     * @param camId camera ID
     * @param timeStamp time stamp
     */
    public static void fullAlarmImageLoadingOK(Context c, String camId, String timeStamp) {
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastFullAlarmImage");
        intent.putExtra("cz.renrotix.securitycamera.cameraId", camId);
        intent.putExtra("cz.renrotix.securitycamera.timeStamp", timeStamp);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    /**
     * Stops waiting for the full alarm image and broadcasts the loading error.
     * @param c    application context (can be activity, application, etc.)
     * @param camId camera ID
     * @param timeStamp time stamp
     * @param errMsg error message
     */
    public static void fullAlarmImageLoadingError(Context c, String camId, String timeStamp, String errMsg) {
        // The waiting state for this timestamp is cleared before the error broadcast, so receivers
        // already see it unset.
        AppSettings.getInstance(c).unsetAlarmImageWaitingSince(timeStamp);

        // show loading error
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastFullAlarmImageError");
        intent.putExtra("cz.renrotix.securitycamera.cameraId", camId);
        intent.putExtra("cz.renrotix.securitycamera.timeStamp", timeStamp);
        if (errMsg != null && !errMsg.isEmpty()) {
            intent.putExtra("cz.renrotix.securitycamera.errorMsg", errMsg);
        }
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void fullAlarmImageLoadingError(Context c, JSONObject payload) {
        try {
            AppNotifications.fullAlarmImageLoadingError(c, payload.getString("cameraId"), payload.getString("timeStamp"), payload.optString("errorMsg"));
        } catch (JSONException e) {
            Log2.rootTree.e(e, "Error in input json");
        }
    }

    /**
     * Incoming push notification when camera deletes some files from history because it ran out od disk space
     * A notification window with the storage location and the deleted day is displayed.
     * @param c    application context (can be activity, application, etc.)
     * @param payload JSONObject with the push payload
     */
    public static void showAfterLowDiscNotification(Context c, JSONObject payload) {
        try {
            String cameraId = payload.getString("cameraId");
            String camName = payload.getString("cameraName");
            String deletedDay = payload.getString("dayDeleted");
            // A missing location gives "", which selects the "none" text.
            String location = payload.optString("location");

            StringBuilder sb = new StringBuilder();
            if (location.equals("local")) {
                sb.append( c.getString(StringResources.notif_after_low_disk_camera));
            } else if (location.equals("gdrive")) {
                sb.append( c.getString(StringResources.notif_after_low_disk_gdrive));
            } else {
                sb.append( c.getString(StringResources.notif_after_low_disk_none));
            }
            sb.append(' ');

            // When parsing fails, "?" is shown in place of the day.
            String day = "?";
            try {
                // Assumes the default date instance is a SimpleDateFormat. Any other subclass
                // would throw ClassCastException.
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
                Date date = CameraUtils.timeStampToDate(deletedDay);
                day = formatter.format(date);
            } catch (ParseException e) {
                Log2.rootTree.e("Error parsing after disk space deleted day");
            }

            sb.append(c.getString(StringResources.notif_after_low_disk_2, day));

            showNotification(c, cameraId, camName, NOTIFICATION_TYPE_STATUS, sb.toString(), SoundMode.SOUND, false);

        } catch (JSONException e) {
            Log2.rootTree.e(e, "Wrong incoming status data");
        }
    }

    /**
     * Mutes notifications of certain type for single camera
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID
     * @param notificationType notification type; pick one from @AppNotifications constants
     * @param timeSec number of seconds from now for which the notifications are muted
     */
    public static void setCameraTypeNotifMuteTime(Context c, String cameraId, int notificationType, int timeSec ) {
        SharedPreferences sp = PreferencesProvider.getPreferences(c);
        // Camera id and type are concatenated without a separator. This key must match the one
        // built in getCameraTypeNotifMuteTime.
        String key = "notifMuteCTTo_" + cameraId + notificationType;
        // The 1000L keeps the multiplication in long, so large second counts cannot overflow int.
        // Example: 1800 s gives 1 800 000 ms added to now.
        long until = timeSec * 1000L + System.currentTimeMillis();

        sp.edit().putLong(key, until).apply();
        Log2.rootTree.d("Notification of type %1$d for camera %2$s muted for %3$s", notificationType, cameraId, CameraUtils.getRemainingTimeFromNowUntil(until));
    }

    /**
     * Returns the time in milliseconds until which notifications of given type
     * for given camera are muted (0 when never muted)
     */
    private static long getCameraTypeNotifMuteTime(SharedPreferences sp, String cameraId, int notificationType ) {
        String key = "notifMuteCTTo_" + cameraId + notificationType;
        return sp.getLong(key, 0);
    }

    /**
     * Returns unseen count for given camera. The number is counting up with every incoming alarm.
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID
     * @return number of unseen newAlarmAction input pushes
     */
    public static int getCameraUnseen(Context c, String cameraId) {
        SharedPreferences sp = c.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
        return sp.getInt("unseen", 0);
    }

    /**
     * Clear the unseen counter for given camera.
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID
     */
    public static void clearUnseen(Context c, String cameraId) {
        SharedPreferences sp = c.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
        int cameraUnseen = sp.getInt("unseen", 0);
        if (cameraUnseen != 0) {
            sp.edit().putInt("unseen", 0).apply();
            Log2.rootTree.d("Unseen counter cleared for cameraId %s", cameraId);
        }
    }

    /**
     * Dismiss single notification when user swipes it.
     * The notifications are grouped together (Android 7+).
     * When user swipes out one of these, it has to be removed from the list.
     * @param c application context (can be activity, application, etc.)
     * @param cameraId camera ID
     * @param notificationType notification type; pick one from @AppNotifications constants
     */
    public static void dismissNotification(Context c, String cameraId, int notificationType) {
        SharedPreferences sp = PreferencesProvider.getPreferences(c);

        List<NotificationEntry> notificationList = removeFromGroupNotification(sp, cameraId, notificationType);
        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);
        // Up to Android 6 every notification shares id 1, so the whole combined notification is
        // cancelled. The list has already lost this entry.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            nmw.cancel(1);
        } else {
            // The per-type id is recalculated from the same preferences, so it matches the one the
            // notification was posted with.
            nmw.cancel(getNotificationId(sp, cameraId, notificationType));
            updateGroupNotification24(c, notificationList);
        }
    }

    /**
     * Dismiss all notifications
     * @param c application context (can be activity, application, etc.)
     */
    public static void dismissAllNotifications(Context c) {
        SharedPreferences sp = PreferencesProvider.getPreferences(c);
        // Only the count is reset. The slot strings stay but are no longer read.
        sp.edit().putInt("notifsCount", 0).apply();

        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);
        nmw.cancelAll();
    }

    /**
     * This method adds new notification to the list of displayed notifications.
     * An existing notification of the same camera and type is replaced.
     * The list is stored in shared preferences.
     * @param sp preference object to read latest notification list
     * @param entry entry to be added to list in shared preferences
     * @return updated list with all the notifications
     */
    private static List<NotificationEntry> addToGroupNotification(SharedPreferences sp, NotificationEntry entry) {
        // load existing list
        List<NotificationEntry> originalList = loadNotificationList(sp);

        // find item with same cameraId and notificationType and remove it
        for (int i = 0; i < originalList.size(); i++) {
            // At most one entry per camera and type is kept. Only the first match is removed,
            // which is enough while that rule holds.
            NotificationEntry item = originalList.get(i);
            if (NotificationEntry.getCameraId(item).equals(NotificationEntry.getCameraId(entry)) && NotificationEntry.getNotificationType(item) == NotificationEntry.getNotificationType(entry)) {
                originalList.remove(i);
                break;
            }
        }
        // overheat notification goes to the end of the list,
        // other notifications are inserted just before the trailing overheat notifications
        if (NotificationEntry.getNotificationType(entry) == NOTIFICATION_TYPE_OVERHEAT) {
            originalList.add(entry);
        } else {
            int n = originalList.size() - 1;
            while (n >= 0) {
                if (NotificationEntry.getNotificationType(originalList.get(n)) == NOTIFICATION_TYPE_OVERHEAT) {
                    n--;
                } else {
                    break;
                }
            }
            originalList.add(n+1, entry);
        }

        // save updated list
        saveNotificationList(sp, originalList);
        return originalList;
    }

    /**
     * This method removes single notification from single camera given by notificationType type and camera ID cameraId
     * It updates the list in shared preferences.
     * @param sp preference object to read latest notification list
     * @param cameraId id of camera to find the notification
     * @param notificationType the type of notification which should be removed
     * @return updated list with all the notifications
     */
    private static List<NotificationEntry> removeFromGroupNotification(SharedPreferences sp, String cameraId, int notificationType) {
        // load existing list
        List<NotificationEntry> originalList = loadNotificationList(sp);

        //find pointed item, same cameraId and notificationType and remove it
        for (int i = 0; i < originalList.size(); i++) {
            NotificationEntry item = originalList.get(i);
            if (NotificationEntry.getCameraId(item).equals(cameraId) && NotificationEntry.getNotificationType(item) == notificationType) {
                originalList.remove(i);
                break;
            }
        }

        // save updated list
        saveNotificationList(sp, originalList);
        return originalList;
    }

    /**
     * This method loads the list of notifications from shared preferences
     * @param sp shared preference holding the notification list to restore
     * @return list of notifications
     */
    private static List<NotificationEntry> loadNotificationList(SharedPreferences sp) {
        List<NotificationEntry> result = new ArrayList<>();

        int existingCount = sp.getInt("notifsCount", 0);
        // Reads slots 0..count-1. Empty or malformed slots are skipped rather than failing the
        // whole list.
        for (int i = 0; i < existingCount; i++) {
            String rawString = sp.getString("notifList" + i, "");
            if (!rawString.isEmpty()) {
                String [] p = rawString.split(";");
                if (p.length == 4) {
                    // The type field was written from an int, so parseInt expects a number here. A
                    // non-numeric value throws NumberFormatException to the caller.
                    NotificationEntry item = new NotificationEntry(p[0], Integer.parseInt(p[1]), p[2], p[3]);
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * This method saves latest list of notifications to shared preferences
     * @param sp shared preference to write to
     * @param notificationList notification list to store
     */
    private static void saveNotificationList(SharedPreferences sp, List<NotificationEntry> notificationList) {
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < notificationList.size(); i++) {
            NotificationEntry item = notificationList.get(i);
            // Fields are joined with ';' in the order id, type, name, message. The loader accepts
            // only exactly four parts. A ';' inside the name or message changes the part count,
            // and so does an empty trailing message, because String.split drops trailing empty
            // strings. Such entries are skipped on load.
            String data = NotificationEntry.getCameraId(item) + ";" + NotificationEntry.getNotificationType(item) + ";" + NotificationEntry.getCameraName(item) + ";" + NotificationEntry.getMessage(item);
            editor.putString("notifList" + i, data);
        }
        // Keys at or beyond the new count keep their old values, but they are ignored because the
        // loader reads only up to "notifsCount".
        editor.putInt("notifsCount", notificationList.size());

        editor.apply();
    }

    /**
     * This method returns notification id to look for in existing notifications
     * in order to replace or remove particular notification from the notification drawer.
     * Every camera gets its own base id (next step of 1000) stored in preferences,
     * the notification type is added to it.
     * @param sp shared preferences which are used for storing notification IDs
     * @param cameraId id of camera
     * @param notificationType int identification of notification
     * @return id for notification in the notification manager
     */
    private static int getNotificationId(SharedPreferences sp, String cameraId, int notificationType) {
        // Each camera gets its own base id in steps of 1000: the first camera gets 1000, the next
        // 2000, and so on. The type (0..4) is added to the base, so the second camera's overheat
        // notification is 2002. Bases never take the value 1, so they cannot clash with the
        // summary or single notification id 1.
        String key = "notifId_" + cameraId;
        int id = sp.getInt(key, 0);
        // A stored 0 means no id has been assigned yet. The new base is saved together with
        // "notifLastId" so the next camera gets a different base.
        if (id == 0) {
            id = sp.getInt("notifLastId", 0) + 1000;

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, id);
            editor.putInt("notifLastId", id);
            editor.apply();
        }
        return id + notificationType;
    }

    /**
     * This method returns full text of battery-related push notification
     * @param c application context (can be activity, application, etc.)
     * @param battType status pushed type (battery level, discharging, charging, etc.)
     * @param battLevel battery level
     * @return full text of battery-related push notification
     */
    public static String getBatteryText(Context c, DeviceInfo.BatteryState battType, int battLevel) {
        String battText;
        if (battType == DeviceInfo.BatteryState.FULL) {
            battText = c.getResources().getString(StringResources.notif_battery_full);
        } else if (battType == DeviceInfo.BatteryState.DISCHARGING) {
            // Below 5% a discharging battery reports the "empty" text instead of the level.
            if (battLevel >= 5) {
                battText = c.getResources().getString(StringResources.notif_battery_discharging, battLevel);
            } else {
                battText = c.getResources().getString(StringResources.notif_battery_empty);
            }
        } else if (battType == DeviceInfo.BatteryState.CHARGING) {
            battText = c.getResources().getString(StringResources.notif_battery_charging);
        } else {
            battText = c.getResources().getString(StringResources.notif_battery_unknown);
        }

        return battText;
    }

    /**
     * Checks whether the camera is in the stored list of shared cameras of current user
     */
    private static boolean isSharedCamera(Context c, String cameraId) {
        String lastId = AppSettings.getInstance(c).getUserId();
        // The preferences file is named after the current user id. Shared camera ids are stored
        // comma-separated by storeSharedCameras.
        SharedPreferences sp = c.getSharedPreferences(lastId, Context.MODE_PRIVATE);
        boolean sharedCamera = false;
        String sc = sp.getString("sharedCameras", null);
        if (sc != null) {
            String[] items = sc.split(",");
            for (String item : items) {
                if (cameraId.equals(item)) {
                    sharedCamera = true;
                    break;
                }
            }
        }
        return sharedCamera;
    }

    /**
     * Checks whether notifications are enabled by user, also for given channel on Android 8+
     */
    private static boolean isNotificationEnabledByUser(Context c, String channelId) {
        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);
        if (nmw.areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null && !channelId.isEmpty()) {
                NotificationChannel channel = nmw.getNotificationChannel(channelId);
                // IMPORTANCE_NONE means the user blocked this channel. A missing channel counts as
                // enabled.
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static int getNotificationInterval(Context c, SharedPreferences sp) {
        String[] notifIntValues = c.getResources().getStringArray(R.array.pref_notif_int_dialog_values);
        // The interval is stored as a string of seconds. The default is the array entry at index
        // DEFAULT_NOTIF_INTERVAL. A non-numeric value throws NumberFormatException.
        String prefValue = sp.getString("notif_interval", notifIntValues[AppConfig.getInstance().DEFAULT_NOTIF_INTERVAL()]);
        return Integer.parseInt(prefValue);
    }

    private static long getLastNotificationTime(SharedPreferences sp) {
        return sp.getLong("lastNotifTime", 0);
    }

    /**
     * Interval check in seconds. "lastNotifTime" defaults to 0, so with no earlier interval
     * notification the gap is huge and this returns false. Example: last at 100 000 ms, now 160
     * 000 ms, gives 60 s; with a 120 s interval this is still below.
     */
    private static boolean isBellowNotifInterval(Context c, SharedPreferences sp) {
        long delta = (System.currentTimeMillis() - getLastNotificationTime(sp)) / 1000;
        int interval = getNotificationInterval(c, sp);
        return delta < interval;
    }

    private static void setLastIntervalNotification(SharedPreferences sp) {
        sp.edit().putLong("lastNotifTime", System.currentTimeMillis()).apply();
    }

    private static void showBattNotification(Context c, String cameraId, String camName,
                                             DeviceInfo.BatteryState oldScore, int oldBatt, DeviceInfo.BatteryState score, int batt, int version) {
        // When the score is unchanged, only a level change while discharging notifies. The sound
        // is used only at exactly 50 or 20.
        if (score == oldScore) {
            // if only level changed; sound at 50% or 20%
            if (batt != oldBatt) {
                if (score == DeviceInfo.BatteryState.DISCHARGING) {
                    if (batt == 50 || batt == 20 ) {
                        showNotification(c, cameraId, camName, NOTIFICATION_TYPE_BATTERY_LEVEL,
                                getBatteryText(c, score, batt), SoundMode.SOUND, false);
                    } else {
                        showNotification(c, cameraId, camName, NOTIFICATION_TYPE_BATTERY_LEVEL,
                                getBatteryText(c, score, batt), SoundMode.NOSOUND, false);
                    }
                }
            }
        } else {
            // action buttons only for cameras with app version 205 and up
            boolean receivedFromLogo = version >= 205;
            showNotification(c, cameraId, camName, NOTIFICATION_TYPE_BATTERY_SCORE,
                    getBatteryText(c, score, batt), SoundMode.SOUND, receivedFromLogo);
        }
    }

    /**
     *
     * On Android lower than 7, the version of showNotification16 is called.
     * On Android 7 and up, the version of showNotification24 is called.
     *
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID  - used to determine cameraId for action buttons
     * @param camName  camera name
     * @param notificationType notification type; pick one from @AppNotifications constants
     * @param msg message (like unseen count info)
     * @param soundMode mode of the sound
     * @param addPauseDet add action buttons (pause motion detection, battery status)?
     */
    private static void showNotification(Context c, String cameraId, String camName, int notificationType, String msg, SoundMode soundMode, boolean addPauseDet) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            showNotification16(c, cameraId, camName, notificationType, msg, soundMode, addPauseDet);
        } else {
            showNotification24(c, cameraId, camName, notificationType, msg, soundMode, addPauseDet);
        }
    }


    /**
     * The body of the showNotification() method for Android lower than 7.0.
     * All notifications are shown in a single notification summarizing the notification list.
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID  - used to determine cameraId for action buttons
     * @param camName  camera name
     * @param notificationType notification type; pick one from @AppNotifications constants
     * @param msg message (like unseen count info)
     * @param soundMode mode of the sound
     * @param addPauseDet add action buttons (pause motion detection, battery status)?
     */
    private static void showNotification16(Context c, String cameraId, String camName, int notificationType, String msg, SoundMode soundMode, boolean addPauseDet) {
        SharedPreferences sp = PreferencesProvider.getPreferences(c);

        // if the interval from last notification is too short, do not do anything here
        if (soundMode == SoundMode.SOUND_INTERVAL) {
            if (isBellowNotifInterval(c, sp)) {
                return;
            }
        }

        // is notification in setting disabled?
        // overheat notification ignores the global switch, battery and status notifications have their own switches
        if (notificationType != NOTIFICATION_TYPE_OVERHEAT && !sp.getBoolean("notif_global_onoff", true)
                || notificationType == NOTIFICATION_TYPE_BATTERY_LEVEL && !sp.getBoolean("notif_status_batt", true)
                || notificationType == NOTIFICATION_TYPE_BATTERY_SCORE && !sp.getBoolean("notif_status_batt", true)
                || notificationType == NOTIFICATION_TYPE_STATUS && !sp.getBoolean("notif_status_onoff", true)) {
            return;
        }

        // is notification type for this camera muted?
        long until = getCameraTypeNotifMuteTime(sp, cameraId, notificationType);
        // A stored value of 0 (never muted) or a past time lets the notification through.
        if (until > System.currentTimeMillis()) {
            return;
        }

        // load exiting notifications, add new one and update shared preferences
        List<NotificationEntry> notificationList = addToGroupNotification(sp, new NotificationEntry(cameraId, notificationType, camName, msg));

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh the same
        // PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int priority = NotificationCompat.PRIORITY_DEFAULT;
        Intent delNotifIntent = new Intent(c, NotificationBroadcastReceiver.class);
        delNotifIntent.setAction("cz.renrotix.securitycamera.broadcastNotificationsAllDeleted");
        // This fires only when the single combined notification is removed. The action name marks
        // the whole list as deleted.
        PendingIntent onDeletePendingIntent = PendingIntent.getBroadcast(c, 0, delNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (notificationType == NOTIFICATION_TYPE_OVERHEAT) {
            priority = NotificationCompat.PRIORITY_MAX;
        } else if (notificationType == NOTIFICATION_TYPE_BATTERY_LEVEL || notificationType == NOTIFICATION_TYPE_BATTERY_SCORE ) {
            priority = NotificationCompat.PRIORITY_HIGH;
        } else if (notificationType == NOTIFICATION_TYPE_ALARM) {
            priority = NotificationCompat.PRIORITY_HIGH;
        }
        String CHANNEL_ID = "notif_channel_group";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID);
        builder.setSmallIcon(DrawableIds.ic_app_white_2);
        builder.setLights(Color.RED, 1000, 200);
        builder.setPriority(priority);
        builder.setShowWhen(false);
        builder.setContentIntent(intent);
        builder.setDeleteIntent(onDeletePendingIntent);

        // set title text and content text based on notification list
        setGroupNotification16Body(c, builder, notificationList);

        // set sound/ringtone/vibration
        setNotificationSound(c, sp, builder, soundMode, notificationType, cameraId);

        // add pause detection button, not for shared cameras
        if (addPauseDet) {
            // The action buttons are added only when the list holds just this one entry. Once
            // other notifications are merged in, the single notification stands for several
            // cameras and gets no buttons.
            if (notificationType == NOTIFICATION_TYPE_ALARM && notificationList.size() == 1 && !isSharedCamera(c, cameraId)) {
                Intent pauseDetIntent = new Intent(c, NotificationBroadcastReceiver.class);
                pauseDetIntent.setAction("cz.renrotix.securitycamera.broadcastPauseMotionDetection");
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.notificationType", notificationType);
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.timeSec", 1800);
                // Request code 0 is shared, so a later pause intent replaces the extras (camera
                // id) of an earlier one.
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(c, 0, pauseDetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.addAction(DrawableIds.ic_pause_detection,
                        c.getString(StringResources.notif_action_pause_detection),
                        pausePendingIntent);
            }
            if (notificationType == NOTIFICATION_TYPE_BATTERY_SCORE && notificationList.size() == 1 && !isSharedCamera(c, cameraId)) {
                // there is only 1 batt score notification => add battery status button
                Intent stopIntent = new Intent(c, NotificationBroadcastReceiver.class);
                stopIntent.setAction("cz.renrotix.securitycamera.broadcastNotificationBattStatus");
                stopIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                stopIntent.putExtra("cz.renrotix.securitycamera.notificationType", notificationType);
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(c, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.addAction(DrawableIds.ic_cross_white,
                        c.getString(StringResources.notif_action_battery_status),
                        stopPendingIntent);
            }
        }

        // notify
        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);
        try {
            Notification notification = builder.build();
            // Below Android 7 everything goes under id 1. dismissNotification cancels the same id.
            nmw.notify(1, notification);
        } catch (Exception e) {
            // build or notify can throw when the chosen ringtone URI cannot be read. The entry
            // stays in the list even so.
            Log2.rootTree.e("We have external ringtone which cannot be accessed: %s", e.getMessage());
        }
    }
    /**
     * The body of the showNotification() method for Android 7 and up.
     * Every camera and notification type gets its own notification, all of them are grouped
     * under a summary notification.
     * @param c    application context (can be activity, application, etc.)
     * @param cameraId camera ID  - used to determine cameraId for action buttons
     * @param camName  camera name
     * @param notificationType notification type; pick one from @AppNotifications constants
     * @param msg message (like unseen count info)
     * @param soundMode mode of the sound
     * @param addPauseDet add action buttons (pause motion detection, battery status)?
     */
    private static void showNotification24(Context c, String cameraId, String camName, int notificationType, String msg, SoundMode soundMode, boolean addPauseDet) {
        SharedPreferences sp = PreferencesProvider.getPreferences(c);

        // dont show any messages without notification permission
        if (!PermissionUtils.isMonitorNotificationPermission(c)) {
            return;
        }

        // if the interval from last notification is too short, do not do anything here
        if (soundMode == SoundMode.SOUND_INTERVAL) {
            if (isBellowNotifInterval(c, sp)) {
                return;
            }
        }

        // on Android 8+ silent notifications are not shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && soundMode == SoundMode.NOSOUND) {
            return;
        }

        // below Android 8, is notification in setting disabled?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // overheat notification ignores the global switch, battery and status notifications have their own switches
            if (notificationType != NOTIFICATION_TYPE_OVERHEAT && !sp.getBoolean("notif_global_onoff", true)
                    || notificationType == NOTIFICATION_TYPE_BATTERY_LEVEL && !sp.getBoolean("notif_status_batt", true)
                    || notificationType == NOTIFICATION_TYPE_BATTERY_SCORE && !sp.getBoolean("notif_status_batt", true)
                    || notificationType == NOTIFICATION_TYPE_STATUS && !sp.getBoolean("notif_status_onoff", true)) {
                return;
            }
        }

        // is notification type for this camera muted?
        long until = getCameraTypeNotifMuteTime(sp, cameraId, notificationType);
        if (until > System.currentTimeMillis()) {
            return;
        }

        // load exiting notifications, add new one and update shared preferences
        List<NotificationEntry> notificationList = addToGroupNotification(sp, new NotificationEntry(cameraId, notificationType, camName, msg));

        PendingIntent intent = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This id is computed before the PendingIntents, because it also serves as their request
        // code. That keeps each notification's intents distinct instead of overwriting one
        // another.
        int notificationId = getNotificationId(sp, cameraId, notificationType);
        String CHANNEL_ID;
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        if (notificationType == NOTIFICATION_TYPE_OVERHEAT) {
            CHANNEL_ID = "notif_channel_overheat";
            priority = NotificationCompat.PRIORITY_MAX;
        } else if (notificationType == NOTIFICATION_TYPE_BATTERY_LEVEL || notificationType == NOTIFICATION_TYPE_BATTERY_SCORE ) {
            // Battery notifications use a per-camera channel derived from the camera id. Alarms
            // use the raw camera id as the channel id, so those channels are expected to exist
            // under these ids.
            CHANNEL_ID = "batt-" + cameraId;
            priority = NotificationCompat.PRIORITY_HIGH;
        } else if (notificationType == NOTIFICATION_TYPE_ALARM) {
            CHANNEL_ID = cameraId;
            priority = NotificationCompat.PRIORITY_HIGH;
        } else {
            CHANNEL_ID = "notif_channel_status";
        }
        // create receiver for on delete notification
        Intent delNotifIntent = new Intent(c, NotificationBroadcastReceiver.class);
        delNotifIntent.setAction("cz.renrotix.securitycamera.broadcastNotificationDeleteThis");
        delNotifIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
        delNotifIntent.putExtra("cz.renrotix.securitycamera.notificationType", notificationType);
        // FLAG_ONE_SHOT: the delete intent can fire once, for the one notification it belongs to.
        PendingIntent onDeletePendingIntent = PendingIntent.getBroadcast(c, notificationId, delNotifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID);
        builder.setSmallIcon(DrawableIds.ic_app_white_2);
        builder.setLights(Color.RED, 1000, 200);
        builder.setGroup(NOTIFICATION_ARANGE_GROUP);
        builder.setPriority(priority);
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        builder.setShowWhen(false);
        builder.setContentIntent(intent);
        builder.setContentTitle(camName);
        builder.setContentText(msg);
        builder.setDeleteIntent(onDeletePendingIntent);

        // set sound/ringtone/vibration
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setNotificationSound(c, sp, builder, soundMode, notificationType, cameraId);
        } else if (soundMode == SoundMode.SOUND_INTERVAL) {
            setLastIntervalNotification(sp);
        }

        // add pause detection button, not for shared cameras
        if (addPauseDet) {
            if (notificationType == NOTIFICATION_TYPE_ALARM && !isSharedCamera(c, cameraId)) {
                Intent pauseDetIntent = new Intent(c, NotificationBroadcastReceiver.class);
                pauseDetIntent.setAction("cz.renrotix.securitycamera.broadcastPauseMotionDetection");
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.notificationType", notificationType);
                pauseDetIntent.putExtra("cz.renrotix.securitycamera.timeSec", 1800);
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(c, notificationId, pauseDetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.addAction(DrawableIds.ic_pause_detection,
                        c.getString(StringResources.notif_action_pause_detection),
                        pausePendingIntent);
            }

            // add battery status button
            if (notificationType == NOTIFICATION_TYPE_BATTERY_SCORE && !isSharedCamera(c, cameraId)) {
                Intent stopIntent = new Intent(c, NotificationBroadcastReceiver.class);
                stopIntent.setAction("cz.renrotix.securitycamera.broadcastNotificationBattStatus");
                stopIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                stopIntent.putExtra("cz.renrotix.securitycamera.notificationType", notificationType);
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(c, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.addAction(DrawableIds.ic_cross_white,
                        c.getString(StringResources.notif_action_battery_status),
                        stopPendingIntent);
            }
        }

        // notify
        if (isNotificationEnabledByUser(c, CHANNEL_ID)) {
            updateGroupNotification24(c, notificationList);
        }
        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);
        try {
            Notification notification = builder.build();
            nmw.notify(notificationId, notification);
        } catch (Exception e) {
            Log2.rootTree.e("We have external ringtone which cannot be accessed: %s", e.getMessage());
        }
    }

    /**
     * This method refreshes the parent notification which aranges multiple notifications,
     * or removes it when the list is empty.
     * This works on Android 7+
     * @param c application context (can be activity, application, etc.)
     * @param notifList current list of all ative notifications in the group
     */
    private static void updateGroupNotification24(Context c, List<NotificationEntry> notifList) {
        // dont show any messages without notification permission
        if (!PermissionUtils.isMonitorNotificationPermission(c)) {
            return;
        }

        NotificationManagerCompat nmw = NotificationManagerCompat.from(c);

        // An empty list means no children remain, so the summary with id 1 is cancelled.
        if (!notifList.isEmpty()) {
            PendingIntent intent = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String CHANNEL_ID = "notif_channel_group";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID);
            builder.setSmallIcon(DrawableIds.ic_app_white_2);
            builder.setGroupSummary(true);
            builder.setGroup(NOTIFICATION_ARANGE_GROUP);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            builder.setContentIntent(intent);
            Notification notification = builder.build();

            nmw.notify(1, notification);
        } else {
            nmw.cancel(1);
        }
    }

    /**
     * This method refreshes body of the single notification which summarizes multiple notifications
     * This works on Android 6 and lower
     * It sets the title and body lines based on the notification list
     * @param c application context (can be activity, application, etc.)
     * @param builder builder which is initialized with small icon and other common settings used for all notifications
     * @param notifList current list of all ative notifications in the group
     */
    private static void setGroupNotification16Body(Context c, NotificationCompat.Builder builder, List<NotificationEntry> notifList) {
        int totalNotifCount = notifList.size();
        // With an empty list nothing is set, so the builder keeps no title or text.
        if (totalNotifCount == 1) {
            builder.setContentTitle(NotificationEntry.getCameraName(notifList.get(0)));
            builder.setContentText(NotificationEntry.getMessage(notifList.get(0)));
        } else if (totalNotifCount > 1){
            // from latest put max 5 items to big text
            int maxEntries = 5;
            String groupName = c.getResources().getQuantityString(R.plurals.notif_multi_title, totalNotifCount, totalNotifCount);
            builder.setContentTitle(groupName);
            // The last entry in the list is treated as the latest. It becomes the collapsed text.
            NotificationEntry extraNotif = notifList.get(notifList.size() - 1);
            builder.setContentText(NotificationEntry.getCameraName(extraNotif) + ": " + NotificationEntry.getMessage(extraNotif));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(groupName);
            StringBuilder bigText = new StringBuilder();

            // Lists up to the 5 newest entries, newest first. Example: with 7 entries, indices 6,
            // 5, 4, 3, 2 are shown. With 3 entries, the loop stops when n drops below 0.
            int i = 0;
            while (i < maxEntries) {
                int n = totalNotifCount - 1 - i;
                if (n < 0) {
                    break;
                }
                NotificationEntry notif = notifList.get(n);
                String iMsgText = NotificationEntry.getCameraName(notif) + ": " + NotificationEntry.getMessage(notif);
                if (i > 0 ) {
                    bigText.append("\n");
                }
                bigText.append(iMsgText);
                i++;
            }
            bigTextStyle.bigText(bigText.toString());
            builder.setStyle(bigTextStyle);
        }
    }

    /**
     * This method applies the settings of notification sound
     * NOTE: this method is used only for Androids lower than 8.0, where the sound
     * cannot be set per notification channel.
     * @param c application context (can be activity, application, etc.)
     * @param sp shared preferences which hold the notification sound info
     * @param builder the notification builder to set the sound to
     * @param soundMode mode of the sound
     * @param notificationType notification type; pick one from @AppNotifications constants
     * @param cameraId camera id for which the notification is created
     */
    private static void setNotificationSound(Context c, SharedPreferences sp, NotificationCompat.Builder builder, SoundMode soundMode, int notificationType, String cameraId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // sound allowed?
            String keyName = "notif_sound_onoff";
            // The sound is skipped for NOSOUND, for the sound switch turned off, or, when
            // "notif_no_shared" is set, for shared cameras.
            if (soundMode != SoundMode.NOSOUND && sp.getBoolean(keyName, true)) {
                // if sound notification disabled by shared cameras
                boolean shared = sp.getBoolean("notif_no_shared", false);
                if (!shared || !isSharedCamera(c, cameraId)) {
                    // no sound when too close to the last notification, otherwise remember its time
                    if (soundMode == SoundMode.SOUND_INTERVAL) {
                        // A second interval check. If another interval notification was recorded
                        // meanwhile, the notification stays silent, but it is still shown.
                        if (isBellowNotifInterval(c, sp)) {
                        return;
                        }
                        setLastIntervalNotification(sp);
                    }

                    // Overheat has its own ringtone preference. An empty value falls back to the
                    // system default notification sound.
                    String keyNameRt = notificationType == NOTIFICATION_TYPE_OVERHEAT ? "notif_overheat_ringtone" : "notif_ringtone";
                    // get sound or ringtone if possible
                    Uri soundUri;
                    String rtUriStr = sp.getString(keyNameRt, "");
                    if (rtUriStr.isEmpty()) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        soundUri = Uri.parse(rtUriStr);
                        // grant systemui read access to the ringtone
                        c.grantUriPermission("com.android.systemui", soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // default stream, sonification content for notification usage
                    builder.setSound(soundUri);

                    // setting vibration
                    if (notificationType == NOTIFICATION_TYPE_OVERHEAT) {
                        // The pattern alternates wait and vibrate durations in milliseconds,
                        // starting with a 100 ms wait.
                        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300});
                    }
                }
            }
        }
    }

    /**
     * Stores ids of all shared cameras to user shared preferences.
     * @param c application context (can be activity, application, etc.)
     * @param cameraList list with all the cameras info
     */
    public static void storeSharedCameras(Context c, List<CameraListItem> cameraList ) {
        // The list is read by the action buttons on all versions and by the sound logic below Android 8.
        String lastId = AppSettings.getInstance(c).getUserId();

        // store shared cameras into user shared preferences
        StringBuilder sbShared = new StringBuilder();
        String delim = "";
        for (CameraListItem item: cameraList) {
            if (item instanceof CameraItem) {
                CameraItem cam = (CameraItem) item;
                if (cam.isShared()) {
                    sbShared.append(delim);
                    sbShared.append(cam.getCameraId());
                    delim = ",";
                }
            }
        }
        // Overwrites the whole list. An empty camera list stores "", which matches no camera id.
        SharedPreferences sp = c.getSharedPreferences(lastId, Context.MODE_PRIVATE);
        sp.edit().putString("sharedCameras", sbShared.toString()).apply();
    }

    /**
     * This class holds information about single notification
     * The notifications are displayed together when user swipes the notification drawer down
     */
    public static class NotificationEntry {
        private final String cameraId;
        private final int notificationType;
        private final String cameraName;
        private final String message;

        private NotificationEntry(String cameraId, int notificationType, String cameraName, String message) {
            this.cameraId = cameraId;
            this.notificationType = notificationType;
            this.cameraName = cameraName;
            this.message = message;
        }

        public static String getCameraId(NotificationEntry n) {
            return n.cameraId;
        }

        public static String getCameraName(NotificationEntry n) {
            return n.cameraName;
        }

        public static String getMessage(NotificationEntry n) {
            return n.message;
        }

        public static int getNotificationType(NotificationEntry n) {
            return n.notificationType;
        }
    }
}
