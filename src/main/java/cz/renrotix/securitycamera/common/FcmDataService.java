/*
 * Receives Firebase Cloud Messaging traffic: refreshed registration tokens are handed to a
 * background work request, and each data message is decoded into a JSON order whose objType string
 * selects the action. The order arrives either as plain JSON under jsonData or as Base64-encoded,
 * zlib-compressed JSON under jsonComp. After decoding, the order is written to the communication
 * log. A few types are handled whatever the device role; the rest are routed by whether
 * AppSettings says this device is a camera or a monitor. Camera orders start or stop the camera
 * service, update the camera's Firestore document, enqueue UniversalWorker jobs or forward the
 * JSON by local broadcast; monitor orders go to ConsentUtils helpers or local broadcasts.
 */
package cz.renrotix.securitycamera.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.renrotix.securitycamera.camera.CameraService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CameraUtils;
import unnamed.CommLogFile;
import unnamed.ConsentUtils;
import unnamed.EventLogUploader;
import unnamed.Log2;
import unnamed.StateLogWriter;

/**
 * Every branch runs on the thread that delivers the FCM callback; slow work such as the token
 * update, the ping and connection measurements and camera disposal is handed to WorkManager rather
 * than done here.
 */
public class FcmDataService extends FirebaseMessagingService {

    /**
     * Only the first 30 characters of the token are logged. The full token reaches UniversalWorker
     * through the input Data, and the workerManagerTag value tells that worker which job to run.
     */
    @Override
    public void onNewToken(String s) {
        Log2.rootTree.d("Got refreshed fbToken %s", CameraUtils.shortenString(s, 30));
        //put update token into background thread
        OneTimeWorkRequest.Builder updateTokenBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
        // requires a connected network
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        updateTokenBuilder.setConstraints(constraints);
        LinkedHashMap tokenValues = new LinkedHashMap<>();
        tokenValues.put("cz.renrotix.securitycamera.token", s);
        tokenValues.put("cz.renrotix.securitycamera.workerManagerTag", "fbTokenUpdate");
        Data tokenData = new Data(tokenValues);
        Data.toByteArrayInternal(tokenData);
        updateTokenBuilder.setInputData(tokenData);
        // With LINEAR backoff the delay grows by 20 seconds for each attempt: a job that keeps
        // asking to retry waits 20 s, then 40 s, then 60 s. This happens only when the worker
        // itself reports a retry.
        OneTimeWorkRequest udateToken = updateTokenBuilder.setBackoffCriteria(
                BackoffPolicy.LINEAR,
                20L,
                TimeUnit.SECONDS).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueue(udateToken);
    }

    /**
     * Maps the RemoteMessage priority constants to log text. Any value outside the three known
     * constants falls through to "?".
     */
    private String translatePriority(int priority)
    {
        switch (priority)
        {
            case RemoteMessage.PRIORITY_NORMAL:
                return "normal";

            case RemoteMessage.PRIORITY_HIGH:
                return "high";

            case RemoteMessage.PRIORITY_UNKNOWN:
                return "unknown";
        }
        return "?";
    }



    /**
     * Parses one incoming message into jsonData and objType, logs it, then dispatches on objType.
     * Any decoding failure returns before the communication log is written and before any action
     * is taken.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Context context = getApplicationContext();

        String s = message.getCollapseKey();
        if (!(s == null) && !s.isEmpty())
        {
            Log2.rootTree.d("     collapse_key = %s", s);
        }

        // priority: 0 = unknown, 1 = high, 2 = normal
        int priority = message.getPriority();

        // Get the sent priority
        int originalPriority = message.getOriginalPriority();

        // Get the message TTL
        Integer ttl = message.getTtl();

        // Get the message sent time
        Long sentTime = message.getSentTime();

        // sentTime is in milliseconds and the result is in whole seconds, truncated: a message
        // sent 90,500 ms ago logs age=90.
        long messageAge = (System.currentTimeMillis() - sentTime) / 1000;
        Log2.rootTree.d("Incoming FCM with priority=%1$s, originally=%2$s, ttl=%3$d, age=%4$d seconds",
                translatePriority(priority),
                translatePriority(originalPriority),
                ttl,
                messageAge
        );

        Map<String, String> messageData = message.getData();
        // Every data entry is logged. Only the jsonComp value is cut down: a 120-character value
        // is logged as its first 50 characters followed by "...". Other keys are logged in full.
        for (Map.Entry<String, String> item : messageData.entrySet()) {
            if ("jsonComp".equals(item.getKey())) {
                //avoid logging very long lines
                if (((String) item.getValue()).length() > 50) {
                    Log2.rootTree.d("FCM jsonComp = %s...", ((String) item.getValue()).substring(0, 50));
                } else {
                    Log2.rootTree.d("FCM jsonComp = %s", item.getValue());
                }
            } else {
                Log2.rootTree.d("FCM " + item.getKey() + " = " + item.getValue());
            }
        }
        if (message.getNotification() != null) Log2.rootTree.d("FCM notification: %s", message.getNotification().toString());

        JSONObject jsonData;
        String objType;
        // If both keys are present, jsonData wins and jsonComp is ignored. A message with neither
        // key stops at the final else below.
        if (messageData.containsKey("jsonData")) {
            //uncompressed json
            try {
                jsonData = new JSONObject((String) messageData.get("jsonData"));
                // optString returns an empty string when objType is missing, so objType is never
                // null. An empty type matches none of the cases below.
                objType = jsonData.optString("objType");
            } catch (Exception e) {
                Log2.rootTree.e(e, "Wrong JSON format of jsonData");
                return;
            }
        } else if (messageData.containsKey("jsonComp")) {
            //compressed json
            try {
                // Any exception in this block ends the method after logging. That includes invalid
                // Base64, a stream that is not zlib data, and inflated text that is not a JSON
                // object.
                byte[] dataUncomp = Base64.decode((String) messageData.get("jsonComp"), Base64.DEFAULT);
                ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                ByteArrayInputStream input = null;
                InflaterInputStream inputStream = null;
                try {
                    input = new ByteArrayInputStream(dataUncomp);
                    inputStream = new InflaterInputStream(input);
                    int len = 0;
                    // The inflated size is not known in advance, so the stream is drained in
                    // 100-byte chunks into the growing output buffer until read returns -1.
                    byte[] buf = new byte[100];
                    while ((len = inputStream.read(buf)) != -1) {
                        decoded.write(buf, 0, len);
                    }
                } finally {
                    // Errors from close are swallowed so that they cannot replace an exception
                    // already thrown by the read loop.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // decode all bytes at once so that multibyte characters are not split
                jsonData = new JSONObject(new String(decoded.toByteArray()));
                Log2.rootTree.d("Decoded json: %s", jsonData.toString());
                objType = jsonData.optString("objType");
            } catch (Exception e) {
                Log2.rootTree.e(e, "Error decoding jsonGzip");
                return;
            }
        } else {
            Log2.rootTree.e("JSON does not contain json data");
            return;
        }
        AppSettings appSettings = AppSettings.getInstance(context);
        // The order is logged only after a successful parse, so malformed messages never reach the
        // communication log.
        CommLogFile.getInstance(context).write("FCM_IN", jsonData.toString());


        // disposeCamera, getCommLogs and getErrorMessages are handled before the role check and
        // return at once, so they act the same on camera and monitor devices.
        if (objType.equals("disposeCamera")) {
            OneTimeWorkRequest.Builder disposeCameraBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
            LinkedHashMap disposeValues = new LinkedHashMap<>();
            disposeValues.put("cz.renrotix.securitycamera.workerManagerTag", "disposeCamera");
            Data disposeData = new Data(disposeValues);
            Data.toByteArrayInternal(disposeData);
            disposeCameraBuilder.setInputData(disposeData);
            OneTimeWorkRequest disposeCameraWorker = disposeCameraBuilder.build();
            WorkManager.getInstance(context).enqueue(disposeCameraWorker);
            return;
        }
        if (objType.equals("getCommLogs")) {
            //this is used by camera AND monitor!!!
            CommLogFile.getInstance(context).upload();
            return;
        }

        // SCException is created only to be passed to the logger and is never thrown.
        if (objType.equals("getErrorMessages")) {
            //reports an artificial exception
            Log2.logThrowable(new SCException("GetErrorMessages"));
            return;
        }

        // The forced token refresh runs asynchronously and its result is only logged. No case
        // below matches this type, but on a camera whose finished flag is false the service start
        // below still runs for it.
        if (objType.equals("updateAccountToken")) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                Log2.rootTree.d("Asking to refresh account token...");
                Task refreshUserTokenTask = firebaseUser.getIdToken(true);
                refreshUserTokenTask.addOnCompleteListener(result -> {
                    if (result.isSuccessful()) {
                        Log2.rootTree.d("Account token refreshed successfully");
                    } else {
                        Log2.rootTree.e("Error refreshing account token");
                    }
                });
            }
            //continue with the objType processing below
        }


        // Devices whose role is neither camera nor monitor do nothing more after the common
        // handling above.
        if (appSettings.getIAm() == AppSettings.MODE_CAMERA) {
            //this device is camera
            if (appSettings.getUserId() == null) {
                //anonymous
                return;
            }
            String camIdPrefs = appSettings.getCameraId();
            if (camIdPrefs == null) {
                return;
            }
            SharedPreferences camSettings = getSharedPreferences(camIdPrefs, Context.MODE_PRIVATE);
            // The flag is read from a preferences file named after the camera id. A missing flag
            // counts as false, so a camera that never stored it takes the else branch, which
            // starts the app and dispatches the full set of orders.
            boolean finishedCorretly = camSettings.getBoolean("cameraFinishedCorretly", false);
            int operationMode = appSettings.getCameraOperationMode();
            // When the flag is true, only switchOn and sendHotImage are acted on; every other
            // objType is ignored.
            if (finishedCorretly) {

                if ("switchOn".equals(objType)) {
                    //log the switch on request event
                    EventLogUploader.getInstance(context).writeEvent(
                            (byte) 3,
                            (byte) 1
                    );


                    // optBoolean is false when turnedOn is absent. This code only ever writes true
                    // and never clears the stored value.
                    if (jsonData.optBoolean("turnedOn")) {
                        //store the switched on state also in the HW config
                        SharedPreferences hwConfigPref = getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
                        hwConfigPref.edit()
                                .putBoolean("turnedOn", true)
                                .apply();
                    }

                    // Any operation mode other than 0, 1 or 2 makes switchOn do nothing beyond the
                    // event log and the stored flag.
                    if (operationMode == 0) {
                        //start or switch app on as service
                        CameraService.startCameraApp(context, true, false);
                    } else if (operationMode == 2) {
                        //mixed mode, so it is necessary to start service at least
                        CameraService.startCameraAppModeMixed(context, true);
                    } else if (operationMode == 1) {
                        //tell camera thread that cameraOnline was changed
                        Intent i = new Intent("cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }

                } else if ("sendHotImage".equals(objType)) {
                    //sendHotImage also updates the camera heartbeat and online status
                    FieldValue heartBeat = FieldValue.serverTimestamp();

                    // FieldValue.serverTimestamp makes Firestore fill in its own time on write, so
                    // the heartbeat does not depend on this device's clock. The dotted field paths
                    // change only those two fields inside status and leave its other fields as
                    // they are.
                    if (operationMode == 0) {
                        // Below Android 12 the update is sent even if the service is not running.
                        // On Android 12 and later it needs the service to be running.
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || CameraService.isServiceRunning(context)) {
                            Log2.rootTree.d("Updating status.online=true for service mode");
                            FirebaseFirestore.getInstance().collection("cameras").document(camIdPrefs)
                                    .update("status.heartBeat", heartBeat, "status.online", Boolean.TRUE);
                        }
                    } else if (operationMode == 2) {
                        Log2.rootTree.d("Updating status.online=true for mixed mode");
                        // In mixed mode the update is sent with no check on whether the service is
                        // running.
                        FirebaseFirestore.getInstance().collection("cameras").document(camIdPrefs)
                                .update("status.heartBeat", heartBeat, "status.online", Boolean.TRUE);
                    } else if (LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("cz.renrotix.securitycamera.broadcastDummyMsgCamStatus"))) {
                        //the application received the broadcast
                        Log2.rootTree.d("Updating status.online=true for application mode");
                        // sendBroadcast returns true only when some registered receiver matched
                        // the dummy intent, so in any other mode the camera is marked online only
                        // while that receiver is registered.
                        FirebaseFirestore.getInstance().collection("cameras").document(camIdPrefs)
                                .update("status.heartBeat", heartBeat, "status.online", Boolean.TRUE);
                    }
                }
            } else {
                // In mode 0 the app is started for every order that reaches this point, with no
                // running check. Mode 2 starts the service only if it is not already running.
                // Other modes start nothing here.
                if (operationMode == 0) {
                    CameraService.startCameraApp(context, false, false);
                } else     if (operationMode == 2) {
                    if (!CameraService.isServiceRunning(context)) {
                        CameraService.startCameraAppModeMixed(context, false);
                    }
                }
                //camera did not finish correctly, so the orders are passed to the application
                switch (objType) {
                    // This switch runs on every call that reaches this branch. It covers the
                    // orders the device acts on when the finished flag is false or missing.
                    case "stopBattStates":
                    case "homeStatus":
                    case "switchOn":
                    case "sendWideImage":
                    case "deleteAlarms":
                    case "sendHotImage":
                    case "pauseDetection":
                    case "newCameraConfig":
                    case "smarthome":
                    case "sendFullAlarmImage":
                    case "sendFullHotImage":
                    case "monitorDeleted":
                    case "startRtcCall":
                    case "startRtcDataCall":
                        // These types are not handled here: the whole JSON order is forwarded as a
                        // string extra, and whatever receiver is registered for this action
                        // interprets it.
                        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraOrderIn");
                        intent.putExtra("cz.renrotix.securitycamera.jsonData", jsonData.toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        break;

                    case "sendStateLogs":
                        // sendStateLogs passes the camera id together with the full order to
                        // StateLogWriter.
                        StateLogWriter.getInstance(context).runUploadJob(camIdPrefs, jsonData);
                        break;

                    case "switchOff":
                        //log the switch off request event
                        EventLogUploader.getInstance(context).writeEvent(
                                (byte) 3,
                                (byte) 2
                        );


                        // Modes 0 and 2 stop the service softly. Any other mode, not just 1, gets
                        // the stop broadcast instead.
                        if ((operationMode == 2) || (operationMode == 0)) {
                            //service or mixed mode, so it is necessary to stop service at least
                            CameraService.stopCameraAppSoft(context);
                        } else {
                            //tell camera thread that cameraOnline was changed
                            Intent i = new Intent("cz.renrotix.securitycamera.broadcastStopCamStatusCameraThread");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }

                        break;

                    case "sendEventLogs":
                        //upload of failed events
                        EventLogUploader.getInstance(context).runUploadJob(
                                jsonData.optString("monitorId")
                        );
                        break;

                    case "deleteEventLogs":
                        //delete logs in cloud
                        EventLogUploader.getInstance(context).runDeleteJob(jsonData);
                        break;

                    case "measureCamPing":
                        OneTimeWorkRequest.Builder measureCamPingBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
                        LinkedHashMap camPingValues = new LinkedHashMap<>();
                        camPingValues.put("cz.renrotix.securitycamera.workerManagerTag", "measureCamPing");
                        // A missing startPingTs becomes 0 and a missing requestId becomes an empty
                        // string. The worker receives these defaults rather than an error.
                        camPingValues.put("pingTime", jsonData.optLong("startPingTs"));
                        camPingValues.put("requestId", jsonData.optString("requestId"));
                        Data camPingData = new Data(camPingValues);
                        Data.toByteArrayInternal(camPingData);
                        measureCamPingBuilder.setInputData(camPingData);
                        OneTimeWorkRequest measureCamPingWorker = measureCamPingBuilder.build();
                        WorkManager.getInstance(context).enqueue(measureCamPingWorker);
                        break;

                    case "measureConn":
                        OneTimeWorkRequest.Builder measureConnBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
                        LinkedHashMap connValues = new LinkedHashMap<>();
                        connValues.put("cz.renrotix.securitycamera.workerManagerTag", "measureCamConnection");
                        // The upload target comes straight from the order. A missing uploadUrl is
                        // passed on as an empty string.
                        connValues.put("uploadUrl", jsonData.optString("uploadUrl"));
                        Data connData = new Data(connValues);
                        Data.toByteArrayInternal(connData);
                        measureConnBuilder.setInputData(connData);
                        OneTimeWorkRequest measureConnWorker = measureConnBuilder.build();
                        WorkManager.getInstance(context).enqueue(measureConnWorker);
                        break;

                    case "rtcHeartBeat":
                        // Only sessionNo is forwarded with the heartbeat broadcast; the rest of
                        // the order is dropped.
                        Intent pingIntent = new Intent("cz.renrotix.securitycamera.broadcastRctHeartbeat");
                        pingIntent.putExtra("cz.renrotix.securitycamera.sessionNo", jsonData.optString("sessionNo"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(pingIntent);
                        break;

                    case "rtcMsgToCamera":
                        rtcMessage(context, jsonData);
                        break;

                    // Unknown camera order types are silently ignored.
                    default:
                }
            }

        } else if (appSettings.getIAm() == AppSettings.MODE_MONITOR) {
            //this device is monitor

            switch (objType) {
                // The monitor answers a ping only through a local broadcast carrying the
                // requestId, which is an empty string if the order had none.
                case "measureMonPing":
                    Intent pingIntent = new Intent("cz.renrotix.securitycamera.pingIncoming");
                    pingIntent.putExtra("requestId", jsonData.optString("requestId"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pingIntent);
                    break;

                // Each of these image, battery, location and camera-state types goes to its own
                // ConsentUtils handler, which receives the parsed JSON.
                case "batteryStatus":
                    ConsentUtils.fcmBatteryStatus(context, jsonData);
                    break;

                case "batteryOverheat":
                    ConsentUtils.fcmBatteryOverheat(context, jsonData);
                    break;

                case "wideImage":
                    Log2.rootTree.d("Wide image incoming");
                    ConsentUtils.fcmWideImage(context, jsonData);
                    break;

                case "afterLowDisc":
                    ConsentUtils.fcmAfterLowDisc(context, jsonData);
                    break;

                case "alarmImage":
                    ConsentUtils.fcmAlarmImage(context, jsonData);
                    break;

                case "locationChanged":
                    ConsentUtils.fcmLocationChanged(context, jsonData);
                    break;

                case "cameraUp":
                    ConsentUtils.fcmCameraUp(context, jsonData);
                    break;

                case "cameraBye":
                    ConsentUtils.fcmCameraBye(context, jsonData);
                    break;

                case "fullAlarmImage":
                    Log2.rootTree.d("Full alarm image incoming");
                    ConsentUtils.fcmFullAlarmImage(context, jsonData);
                    break;

                case "fullAlarmImageError":
                    Log2.rootTree.d("Full alarm image loading error");
                    ConsentUtils.fcmFullAlarmImageError(context, jsonData);
                    break;

                case "fullHotImage":
                    Log2.rootTree.d("Full hot image incoming");
                    ConsentUtils.fcmFullHotImage(context, jsonData);
                    break;

                case "fullHotImageError":
                    Log2.rootTree.d("Full hot image loading error");
                    ConsentUtils.fcmFullHotImageError(context, jsonData);
                    break;

                // As with the camera's forwarded orders, the whole JSON goes out as a string extra
                // for the receiver to parse.
                case "eventLogsReady":
                    //event logs are ready for download by the monitor
                    Intent intent = new Intent("cz.renrotix.securitycamera.eventLogsReady");
                    intent.putExtra("cz.renrotix.securitycamera.jsonData", jsonData.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;

                case "rtcMsgToMonitor":
                    rtcMessage(context, jsonData);
                    break;

                // Unknown monitor order types are silently ignored.
                default:
            }
        }
    }

    /**
     * Queues the RTC messages of one order into the shared AppSettings.rtcDataIn list, then
     * signals receivers by a broadcast that carries no data. Receivers have to read the list
     * itself. Any JSON or validation error is logged and nothing is broadcast.
     */
    private void rtcMessage(Context context, JSONObject jsonData) {
        try {
            Log2.rootTree.d("Incoming RTC message");
            AppSettings appSettings = AppSettings.getInstance(context);
            String monitorId = jsonData.optString("monitorId");
            // Either id is accepted, with monitorId taking precedence. An order carrying neither
            // throws SCException, which is caught at the end of this method.
            if (monitorId.isEmpty()) {
                monitorId = jsonData.optString("cameraId");
            }
            if (monitorId.isEmpty()) {
                throw new SCException("no valid monitorId or cameraId");
            }
            String sessionNo = jsonData.optString("sessionNo");
            // getJSONArray throws if messages is missing or is not an array, so such an order
            // queues nothing.
            JSONArray jsonArray = jsonData.getJSONArray("messages");
            // The list is locked for the whole loop, so code that synchronizes on the same list
            // sees either none or all of this batch. If getJSONObject fails part way, the entries
            // already added stay queued and no broadcast follows.
            synchronized (appSettings.rtcDataIn) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry records the sessionNo and its own time of receipt. An order
                    // without sessionNo tags its entries with an empty string.
                    appSettings.rtcDataIn.add(
                            new AppSettings.RtcData(sessionNo, jsonArray.getJSONObject(i), System.currentTimeMillis())
                    );
                }
            }
            // The broadcast is sent after the lock is released, so receivers that lock the list to
            // read it are not blocked by this method.
            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastRctMessage");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            Log2.rootTree.e(e, "Error in RTC message");
        } catch (SCException e) {
            Log2.rootTree.e(e, "Error in RTC message");
        }
    }


}
