package cz.renrotix.securitycamera.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.AppNotifications;
import unnamed.CameraUtils;
import unnamed.Log2;

/**
 * Handles the action buttons and dismiss events of camera notifications.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public NotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Asked to pause motion detection for specific camera
        if ("cz.renrotix.securitycamera.broadcastPauseMotionDetection".equals(action)){
            String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
            int notifType = intent.getIntExtra("cz.renrotix.securitycamera.notificationType", 0);
            int pauseTime = intent.getIntExtra("cz.renrotix.securitycamera.timeSec", 0);

            // A. Remove this pause notification
            AppNotifications.dismissNotification(context, cameraId, notifType);

            // A1. Mute this notification type for a while
            AppNotifications.setCameraTypeNotifMuteTime(context, cameraId, notifType,60);

            // B. Get Ids
            String monitorId = AppSettings.getInstance(context).getMonitorId();

            // A null id stops the camera update, but the local dismissal above has already
            // happened.
            if (monitorId == null || cameraId == null){
                return; // don't inform camera if Ids are null
            }

            // C. Write setting status, then notify camera
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> updates = new HashMap<>();
            // isSetting is written before the command is sent; the success listener sends the
            // command.
            updates.put("status.isSetting", FieldValue.serverTimestamp());
            Context mainAppContext = context.getApplicationContext();
            db.collection("cameras").document(cameraId).update(updates)
                    .addOnSuccessListener(aVoid -> sendPauseDetection(cameraId, monitorId, pauseTime, mainAppContext, aVoid));

            return;
        }

        // All notifications were dismissed, update if needed
        if ("cz.renrotix.securitycamera.broadcastNotificationsAllDeleted".equals(action)){
            AppNotifications.dismissAllNotifications(context);
            return;
        }

        // User asked to delete this notification
        if ("cz.renrotix.securitycamera.broadcastNotificationDeleteThis".equals(action)) {
            String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
            int notifType = intent.getIntExtra("cz.renrotix.securitycamera.notificationType",0);
            AppNotifications.dismissNotification(context, cameraId, notifType);
            return;
        }

        // Cancel save task worker
        if ("cz.renrotix.securitycamera.broadcastNotificationSaveTaskCancel".equals(action)) {
            WorkManager workManager = WorkManager.getInstance(context);
            // A missing worker UUID ends the action with no effect.
            UUID workerUUID = (UUID) intent.getSerializableExtra("workerUUID");
            if (workerUUID != null) {
                // The cancel runs on the WorkManager serial executor, so it is ordered with the
                // other work operations.
                workManager.cancelWorkById(workerUUID);
            }
            return;
        }

        // Battery status notification: stop battery states on camera
        if ("cz.renrotix.securitycamera.broadcastNotificationBattStatus".equals(action)) {
            String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
            int notifType = intent.getIntExtra("cz.renrotix.securitycamera.notificationType",0);

            // A. Remove this batt status notification
            AppNotifications.dismissNotification(context, cameraId, notifType);

            // B. Get Ids
            String monitorId = AppSettings.getInstance(context).getMonitorId();

            if (monitorId == null || cameraId == null){
                return; // don't inform camera if Ids are null
            }

            // C. Write setting status, then notify camera
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> updates = new HashMap<>();
            updates.put("status.isSetting", FieldValue.serverTimestamp());
            Context mainAppContext = context.getApplicationContext();
            db.collection("cameras").document(cameraId).update(updates)
                    .addOnSuccessListener(aVoid -> sendStopBattStates(cameraId, monitorId, mainAppContext, aVoid));

            return;
        }

    }


    // Send message with command to stop battery states for camera given by params
    public static void sendStopBattStates(String cameraId, String monitorId, Context mainAppContext, Void aVoid) {

        Log2.rootTree.d("Status isSetting successfully written!");

        // C. notify camera
        JSONObject json = new JSONObject();
        // timeToLive 0 is sent with every command built in this class.
        CameraUtils.jsonPut(json,"timeToLive",0);
        CameraUtils.jsonPut(json,"objType","stopBattStates");
        CameraUtils.jsonPut(json,"cameraId",cameraId);
        CameraUtils.jsonPut(json,"monitorId",monitorId);

        NetWheel wheel = NetWheel.getInstance(mainAppContext);
        wheel.sendToCallable("jsonForCameraC", json);
    }

    // Send message with command to pause motion detection for current camera
    // by a given amount of time
    public static void sendPauseDetection(String cameraId, String monitorId, int pauseTime, Context mainAppContext, Void aVoid) {

        // status writing to Firestore was successful
        Log2.rootTree.d("Status isSetting successfully written!");

        // C. notify camera
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json,"timeToLive",0);
        CameraUtils.jsonPut(json,"objType","pauseDetection");
        CameraUtils.jsonPut(json,"cameraId",cameraId);
        CameraUtils.jsonPut(json,"monitorId",monitorId);
        CameraUtils.jsonPut(json,"pauseSec",pauseTime);

        NetWheel wheel = NetWheel.getInstance(mainAppContext);
        wheel.sendToCallable("jsonForCameraC", json);
    }
}
