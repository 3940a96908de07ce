/*
 * Static entry points that turn push-message JSON payloads into app actions. Some hand the payload
 * straight to AppNotifications. The image messages instead enqueue a one-time MonitorWorker job
 * that waits for a network connection and carries selected payload fields plus a tag. The rest
 * pass calls to GeofenceManager, return two activity classes, report a fixed flag, or open the
 * privacy options form. No state is shared; each method stands alone.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cz.renrotix.securitycamera.monitor.DelayActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.MonitorWorker;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ConsentUtils {

    /* ---- fcm actions */

    public static void fcmAlarmImage(Context appContext, JSONObject payload) {
        // The payload is passed on unchanged; reading it is up to AppNotifications.
        AppNotifications.newAlarmAction(appContext, payload);
    }

    /**
     * Enqueues the worker with owner, camera, timestamp, link and tag "alarmImageL". optString
     * returns "" for missing keys, so absent fields become empty strings instead of errors.
     */
    public static void fcmFullAlarmImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MonitorWorker.class);
        // The job does not start until a connected network is available.
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        // An untyped map whose string entries become the worker's input Data; LinkedHashMap keeps
        // the insertion order.
        LinkedHashMap inputValues = new LinkedHashMap<>();
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.timeStamp", payload.optString("timeStamp"));
        inputValues.put("cz.renrotix.securitycamera.gDriveLink", payload.optString("gDriveLink"));
        // The tag is the only fixed value that differs between the three image jobs
        // ("alarmImageL", "hotImageL", "wideImageS"), so it is what separates their inputs.
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "alarmImageL");
        Data inputData = new Data(inputValues);
        Data.toByteArrayInternal(inputData);
        builder.setInputData(inputData);
        OneTimeWorkRequest myWorkRequest = builder.build();
        // The application context keeps the request from holding the caller's context. Plain
        // enqueue adds a new request on every call, so duplicate messages give duplicate jobs.
        WorkManager.getInstance(appContext.getApplicationContext())
                .enqueue(myWorkRequest);
    }

    /**
     * full alarm image could not be loaded
     */
    public static void fcmFullAlarmImageError(Context appContext, JSONObject payload) {
        AppNotifications.fullAlarmImageLoadingError(appContext, payload);
    }

    /**
     * Same flow as the full alarm image, but with no link field and the tag "hotImageL".
     */
    public static void fcmFullHotImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MonitorWorker.class);
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        LinkedHashMap inputValues = new LinkedHashMap<>();
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.timeStamp", payload.optString("timeStamp"));
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "hotImageL");
        Data inputData = new Data(inputValues);
        Data.toByteArrayInternal(inputData);
        builder.setInputData(inputData);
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

    /**
     * Carries only owner and camera, with no timestamp, under the tag "wideImageS".
     */
    public static void fcmWideImage(Context appContext, JSONObject payload) {
        // run MonitorWorker once the network is connected
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MonitorWorker.class);
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        LinkedHashMap inputValues = new LinkedHashMap<>();
        inputValues.put("cz.renrotix.securitycamera.ownerId", payload.optString("ownerId"));
        inputValues.put("cz.renrotix.securitycamera.cameraId", payload.optString("cameraId"));
        inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "wideImageS");
        Data inputData = new Data(inputValues);
        Data.toByteArrayInternal(inputData);
        builder.setInputData(inputData);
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
        // Gets the manager instance and the removal with the same caller context.
        GeofenceManager.getInstance(appContext).removeAllGeofences(appContext);
    }

    /**
     * restore geofences after boot
     */
    public static void geofenceRegistrationRestoreGeofencesAfterBoot(Context appContext) {
        // Restoring is left to the manager; this method only forwards the context.
        GeofenceManager.getInstance(appContext).restoreGeofencesAfterBoot(appContext);
    }

    /**
     * get MonitorActivity class
     */
    public static Class<?> getMonitorActivityClass() {
        // Lets callers get the activity class through this class rather than referring to it
        // directly.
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
        // Constant true; no runtime check is made.
        return true;
    }

    public static void googleAdsConsentShowPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissed) {
        // Shows the UMP privacy options form over the given activity; onDismissed receives the
        // dismissal callback.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onDismissed);
    }
}
