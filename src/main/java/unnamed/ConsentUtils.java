package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cz.renrotix.securitycamera.monitor.DelayActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.MonitorWorker;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Static entry points that route incoming message actions, geofence actions and fixed class
 * lookups to their handlers.
 */
public class ConsentUtils {

    /* ---- fcm actions */

    public static void fcmAlarmImage(Context appContext, JSONObject payload) {
        AppNotifications.newAlarmAction(appContext, payload);
    }

    public static void fcmFullAlarmImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        WorkRequestBuilder builder = new OneTimeWorkBuilder(MonitorWorker.class);
        // The trigger set stays empty, so no content URI triggers are registered. On API 24 and up
        // it is copied into a set; below that, the shared empty set is used.
        LinkedHashSet triggerSet = new LinkedHashSet<>();
        NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
        Set triggers = Build.VERSION.SDK_INT >= 24 ? CollectionUtils.toSet(triggerSet) : EmptySets.INSTANCE;
        // Network connectivity is the only requirement here; all four boolean flags are false.
        builder.workSpec.constraints = new Constraints(networkRequest, NetworkType.CONNECTED,
                false, false, false, false, -1L, -1L, triggers);
        LinkedHashMap inputValues = new LinkedHashMap<>();
        // optString yields an empty string for a missing key, so absent fields reach the worker as
        // empty values rather than failing.
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.timeStamp", payload.optString("timeStamp"));
        inputValues.put("cz.renrotix.securitycamera.gDriveLink", payload.optString("gDriveLink"));
        // All three enqueue methods run the same MonitorWorker. They differ only in this tag and
        // in which payload keys they copy.
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "alarmImageL");
        Data inputData = new Data(inputValues);
        DataSerializer.toByteArray(inputData);
        builder.workSpec.input = inputData;
        OneTimeWorkRequest myWorkRequest = builder.build();
        // The application context is passed, so the request holds no shorter-lived context.
        WorkManager.getInstance(appContext.getApplicationContext())
                .enqueue(myWorkRequest);
    }

    /**
     * full alarm image could not be loaded
     */
    public static void fcmFullAlarmImageError(Context appContext, JSONObject payload) {
        AppNotifications.fullAlarmImageLoadingError(appContext, payload);
    }

    public static void fcmFullHotImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        WorkRequestBuilder builder = new OneTimeWorkBuilder(MonitorWorker.class);
        LinkedHashSet triggerSet = new LinkedHashSet<>();
        NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
        Set triggers = Build.VERSION.SDK_INT >= 24 ? CollectionUtils.toSet(triggerSet) : EmptySets.INSTANCE;
        builder.workSpec.constraints = new Constraints(networkRequest, NetworkType.CONNECTED,
                false, false, false, false, -1L, -1L, triggers);
        LinkedHashMap inputValues = new LinkedHashMap<>();
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.timeStamp", payload.optString("timeStamp"));
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "hotImageL");
        Data inputData = new Data(inputValues);
        DataSerializer.toByteArray(inputData);
        builder.workSpec.input = inputData;
        OneTimeWorkRequest myWorkRequest = builder.build();
        WorkManager.getInstance(appContext.getApplicationContext())
                .enqueue(myWorkRequest);
    }

    /**
     * full hot image could not be loaded
     */
    public static void fcmFullHotImageError(Context appContext, JSONObject payload) {
        AppNotifications.fullHotImageLoadingError(appContext, payload);
    }

    public static void fcmWideImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        WorkRequestBuilder builder = new OneTimeWorkBuilder(MonitorWorker.class);
        LinkedHashSet triggerSet = new LinkedHashSet<>();
        NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
        Set triggers = Build.VERSION.SDK_INT >= 24 ? CollectionUtils.toSet(triggerSet) : EmptySets.INSTANCE;
        builder.workSpec.constraints = new Constraints(networkRequest, NetworkType.CONNECTED,
                false, false, false, false, -1L, -1L, triggers);
        LinkedHashMap inputValues = new LinkedHashMap<>();
        // Unlike the full image requests, this one carries no timeStamp and no gDriveLink.
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "wideImageS");
        Data inputData = new Data(inputValues);
        DataSerializer.toByteArray(inputData);
        builder.workSpec.input = inputData;
        OneTimeWorkRequest myWorkRequest = builder.build();
        WorkManager.getInstance(appContext.getApplicationContext())
                .enqueue(myWorkRequest);
    }

    public static void fcmCameraUp(Context appContext, JSONObject payload) {
        AppNotifications.cameraUp(appContext, payload);
    }

    public static void fcmCameraBye(Context appContext, JSONObject payload) {
        AppNotifications.cameraBye(appContext, payload);
    }

    /**
     * battery status has changed
     */
    public static void fcmBatteryStatus(Context appContext, JSONObject payload) {
        AppNotifications.changeBatteryStatus(appContext, payload);
    }

    /**
     * battery has been overheated
     */
    public static void fcmBatteryOverheat(Context appContext, JSONObject payload) {
        AppNotifications.showOverheatNotification(appContext, payload);
    }

    public static void fcmAfterLowDisc(Context appContext, JSONObject payload) {
        AppNotifications.showAfterLowDiscNotification(appContext, payload);
    }

    /**
     * location has been changed
     */
    public static void fcmLocationChanged(Context appContext, JSONObject payload) {
        AppNotifications.cameraLocationChange(appContext, payload);
    }

    /* ---- geofences actions */

    /**
     * remove all geofences
     */
    public static void geofenceRegistrationRemoveAllGeofences(Context appContext) {
        GeofenceManager.getInstance(appContext).removeAllGeofences(appContext);
    }

    /**
     * restore geofences after boot
     */
    public static void geofenceRegistrationRestoreGeofencesAfterBoot(Context appContext) {
        GeofenceManager.getInstance(appContext).restoreGeofencesAfterBoot(appContext);
    }

    /**
     * get MonitorActivity class
     */
    public static Class<?> getMonitorActivityClass() {
        return MonitorActivity.class;
    }

    /**
     * get DelayActivity class
     */
    public static Class<?> getDelayActivityClass() {
        return DelayActivity.class;
    }

    /**
     * returns whether the app runs on api21 favour
     */
    public static boolean isApi21Favour() {
        // Always true; no runtime check is made.
        return true;
    }

    public static void googleAdsConsentShowPrivacyOptionsForm(Activity activity, ConsentInfo consentInfo) {
        ConsentFormHelper.showPrivacyOptionsForm(activity, consentInfo);
    }
}
