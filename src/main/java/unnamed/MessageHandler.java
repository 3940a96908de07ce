/*
 * Dispatches every message posted to the camera thread's looper. Before anything else, each
 * message checks whether the user is logged out or a finish was requested, and ends the thread if
 * so. MSG_ORDER messages are JSON orders keyed by "objType", such as RTC calls, config changes,
 * image and deletion requests, home status and pauses. Every other code is an internal timer or
 * event: its pending duplicates are removed first, and periodic codes post their own next run. The
 * branches work through the CameraThread fields and package methods. All exceptions are caught and
 * logged, and every message is reported as handled.
 */
package unnamed;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cz.renrotix.securitycamera.common.SCException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Handler callback for CameraThread, so every method call here runs on the camera thread and can
 * use its components without locking.
 */
public class MessageHandler implements Handler.Callback {
    /**
     * Owning thread whose fields (camConfig, camStates, cameraManager, cameraStorage, thisHandler)
     * are read and changed directly.
     */
    final CameraThread cameraThread;

    public MessageHandler(CameraThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    /**
     * Called by CamRtcCall when the data call ends. Clearing the field is what allows the next
     * startRtcDataCall order to be accepted.
     */
    private void finishRtcDataCall(int RtcStatus) {
        Log2.rootTree.d("RTC data call done, reason=%d", RtcStatus);
        cameraThread.camRtcDataCall = null;
    }

    @SuppressWarnings("fallthrough")
    @Override
    public boolean handleMessage(Message msg) {
        // One try block covers all branches, so a missing JSON key or a thrown SCException ends
        // only the current message.
        try {
            // Checked on every message: once the user id is gone, the thread shuts down on the
            // next message, which the 20-second heartbeat guarantees while the thread runs.
            if (cameraThread.gNotifier.getUserId() == null) {
                cameraThread.userLoggedOut();
                return true;
            }
            // Any nonzero finish value set elsewhere stops the camera; stopSelf reads the
            // individual bits to decide what to write.
            if (CameraStates.getTimeToFinishValue() > 0) {
                Log2.rootTree.d("New message and time to finish");
                cameraThread.stopSelf();
                return true;
            }
            //*** First react on camera orders, and only as second comes camera messages:
            if (msg.what == CameraThread.MSG_ORDER) {
                JSONObject json = (JSONObject) msg.obj;
                String objType = json.getString("objType");
                Log2.rootTree.d("New ORDER: %s", objType);

                // A server error order is only logged, compared without regard to case.
                if (objType.equalsIgnoreCase("error")) {
                    Log2.rootTree.e("Received error message from server: %s", json.optString("msg"));
                    return true;
                }

                if (objType.equals("startRtcCall")) {
                    // RTC calls need loaded camera vectors, states and a camera id; otherwise the
                    // order is dropped.
                    if (cameraThread.camConfig == null || !cameraThread.camConfig.isCameraVectorsLoaded() || cameraThread.camStates == null || cameraThread.gNotifier.getCameraId() == null) {
                        Log2.rootTree.e("Cannot process startRtc, camConfig or camStates or cameraId is null");
                        return true;
                    }
                    Log2.rootTree.d("Processing order: StartRtc");
                    String monitorId = json.getString("monitorId");
                    String userId = json.optString("userId");
                    String userName = json.optString("userName");
                    String hdVideoLevel = json.optString("hdVideoLevel");
                    String sessionNo = json.optString("sessionNo");
                    int clientAppVersion = json.optInt("monitorAppCode");
                    // "monitorId" and "iceServers" are required, and getString or getJSONArray
                    // throws JSONException when they are missing, ending this order in the catch.
                    // The other fields fall back to empty strings, 0 or false.
                    List<PeerConnection.IceServer> iceServers = IceServerDecoder.getDecodedIces(json.getJSONArray("iceServers"));
                    String offerSdpHash = null;
                    if (json.has("offerSdp")) {
                        offerSdpHash = json.getString("offerSdp");
                    }
                    // The offer SDP is optional; without it the call is queued with a null offer.
                    SessionDescription offerSdp = offerSdpHash != null ?
                            new SessionDescription(SessionDescription.Type.OFFER, offerSdpHash) : null;
                    // An empty video level defaults to "SD".
                    if (hdVideoLevel.isEmpty()) {
                        hdVideoLevel = "SD";
                    }
                    boolean withIces = json.optBoolean("stillIces");
                    RoomSessionInfo rdata = new RoomSessionInfo(monitorId, sessionNo, userId, userName, hdVideoLevel, clientAppVersion, withIces);
                    RtcOffer offerData = new RtcOffer(iceServers, offerSdp);
                    // The call is queued in the session controller rather than started here.
                    cameraThread.cameraManager.queueRtcCall(rdata, offerData);


                } else if ("startRtcDataCall".equals(objType)) {
                    // Only one data call may exist at a time; a second order is dropped until
                    // finishRtcDataCall clears the field.
                    if (cameraThread.camRtcDataCall != null || cameraThread.camConfig == null || cameraThread.camStates == null || cameraThread.gNotifier.getCameraId() == null) {
                        Log2.rootTree.e("Cannot process startRtcDataCall, camConfig or camStates or cameraId is null");
                        return true;
                    }
                    Log2.rootTree.d("Processing order: StartRtcDataCall");
                    String monitorId = json.getString("monitorId");
                    String userId = json.optString("userId");
                    String userName = json.optString("userName");
                    String sessionNo = json.optString("sessionNo");
                    int clientAppVersion = json.optInt("monitorAppCode");
                    List<PeerConnection.IceServer> iceServers = IceServerDecoder.getDecodedIces(json.getJSONArray("iceServers"));
                    String offerSdpHash = null;
                    if (json.has("offerSdp")) {
                        offerSdpHash = json.getString("offerSdp");
                    }
                    SessionDescription offerSdp = offerSdpHash != null ?
                            new SessionDescription(SessionDescription.Type.OFFER, offerSdpHash) : null;
                    boolean withIces = json.optBoolean("stillIces");
                    // Data calls always use the level "D" instead of the order's video level.
                    RoomSessionInfo rdata = new RoomSessionInfo(monitorId, sessionNo, userId, userName, "D", clientAppVersion, withIces);
                    RtcOffer offerData = new RtcOffer(iceServers, offerSdp);
                    // The new call is kept in camRtcDataCall and removes itself through the finish
                    // callback.
                    cameraThread.camRtcDataCall = new CamRtcCall(cameraThread.appContext, rdata, offerData, cameraThread.camConfig, cameraThread.cameraStorage, false,
                            reason -> finishRtcDataCall(reason));

                } else if (objType.equals("sendHotImage")) {
                    // A hot image order without monitorId throws SCException and is dropped.
                    if (json.optString("monitorId").isEmpty()) {
                        throw new SCException("Order sendHotImage without monitorId");
                    }
                    if (cameraThread.camStates != null) {
                        cameraThread.camStates.setHotImageApplicants();
                    }
                    // Registers the requester and starts the MSG_SEND_HOT_IMAGE loop only if it is
                    // not already pending, so repeated orders keep the same loop alive without
                    // starting a second one.
                    if (!cameraThread.thisHandler.hasMessages(CameraThread.MSG_SEND_HOT_IMAGE)) {
                        Log2.rootTree.d("Starting with hot images");
                        cameraThread.thisHandler.sendEmptyMessage(CameraThread.MSG_SEND_HOT_IMAGE);
                    }

                } else if (objType.equals("newCameraConfig")) {
                    if (cameraThread.camConfig == null || cameraThread.camStates == null) {
                        return true;
                    }
                    JSONObject jsonos = json.getJSONObject("newConfig");
                    // The returned changes object tells which groups of settings changed; it
                    // controls torch handling, camera reconfiguration and the final hot image
                    // below.
                    CameraSettingsManager.SettingsChanges cs = cameraThread.camConfig.setCameraSettings(jsonos);
                    // The scheduler messages are rebuilt only when the schedule keys were part of
                    // the new config.
                    if (jsonos.has("schedulerOn") || jsonos.has("schedulerData")) {
                        cameraThread.setSchedulerEvents();
                    }
                    // When the camera number changed, the timed torch period is cancelled and dark
                    // scene mode is cleared.
                    if (cs.cameraNoChanged) {
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TORCH_ON_PERIOD);
                        cameraThread.camStates.setDarkSceneMode(cameraThread.appContext, false);
                    }

                    // On a torch mode change, all pending torch timers are cancelled, then light
                    // detection is reconfigured. Outside "inDark" pending shots are dropped. With
                    // the torch on a shot runs now. At night the night handler decides. Otherwise
                    // the first shot waits one day interval.
                    if (cs.torchChanged) {
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TORCH_ON_PERIOD);
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TORCH_MDSHOT_DONE);
                        String torchState = cameraThread.camConfig.getTorchState();
                        boolean isDarkAmbientLight = "inDark".equals(torchState);
                        if (!isDarkAmbientLight) {
                            cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                        } else if (cameraThread.camConfig.isTorchCurrentlyOn()) {
                            cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                            cameraThread.thisHandler.sendEmptyMessage(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                        } else if (cameraThread.camStates.isNight()) {
                            cameraThread.thisHandler.sendEmptyMessage(CameraThread.MSG_ON_NIGHT_CHANGED);
                        } else {
                            cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                            cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT,
                                    AppConfig.getInstance().LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC() * 1000L);
                        }
                        // A mode starting with "on" turns the torch on. A longer value than "on"
                        // also has an end time, and the torch-off message is scheduled for it only
                        // if that time is still in the future.
                        if (torchState.startsWith("on")) {
                            long untilMs;
                            cameraThread.camConfig.setTorchIsCurrentlyOn(true);
                            if (torchState.length() > 2) {
                                untilMs = cameraThread.camConfig.getTorchOnUntil();
                                if (untilMs > System.currentTimeMillis()) {
                                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TORCH_ON_PERIOD, untilMs - System.currentTimeMillis());
                                }
                            }
                        } else if ("off".equals(torchState)) {
                            cameraThread.camConfig.setTorchIsCurrentlyOn(false);
                        } else if ("mdRun".equals(torchState)) {
                            // In "mdRun" the torch follows whether a detection session is running.
                            cameraThread.camConfig.setTorchIsCurrentlyOn(cameraThread.cameraManager.isDetectionSession());
                        } else if ("mdShot".equals(torchState)) {
                            cameraThread.camConfig.setTorchIsCurrentlyOn(false);
                        }
                    }
                    // Enabling home detection re-runs the permission check, which starts location
                    // updates; disabling it stops them.
                    if (jsonos.has("homeDetection")) {
                        if (cameraThread.camConfig.isHomeDetection()) {
                            cameraThread.camStates.checkLocationPermissionAndServices(cameraThread.appContext, cameraThread.locationPermissionResult);
                        } else {
                            cameraThread.camStates.stopLocationUpdates(cameraThread.appContext);
                        }
                    }

                    // The siren is released when it was set to 0 or less, or whenever motion is
                    // turned off.
                    if ((jsonos.has("siren") && cameraThread.camConfig.getSiren() <= 0) || !cameraThread.camConfig.isMotionTurnedOn()) {
                        SirenPlayer.release();
                    }
                    if (jsonos.has("wrTs") && !cameraThread.camConfig.isTimestampInImage()) {
                        cameraThread.cameraManager.releaseTimestampInImage();
                    }
                    if (jsonos.has("name")) {
                        cameraThread.cameraStorage.setCameraName(cameraThread.camConfig.getCameraUserName());
                    }
                    if (jsonos.has("ishr") && cameraThread.camConfig.getAlarmStorage().isGDrive()) {
                        cameraThread.cameraStorage.setStorageTypeGDrive();
                    }
                    // A change of either key rebuilds the HLS server; only "ip" also rebuilds the
                    // RTSP server.
                    if (jsonos.has("ga") || jsonos.has("ip")) {
                        cameraThread.cameraManager.setupHlsServer();
                        if (jsonos.has("ip"))
                            cameraThread.cameraManager.setupRtspServer();
                    }

                    int state;
                    // A "turnedOn" key cancels any pause and selects mask 3 for the Firestore
                    // update instead of 1.
                    if (jsonos.has("turnedOn")) {
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_UNPAUSE_MOTION_DETECTION);
                        cameraThread.camStates.setMotionDetectionPaused(0);
                        state = 3;
                    } else {
                        state = 1;
                    }
                    // The camera session is reconfigured before the status write and the detection
                    // restart, and a fresh hot image is taken after both when anything changed.
                    if (cs.hasChanges()) {
                        cameraThread.cameraManager.setCameraSettings(cs, true);
                    }
                    cameraThread.firestoreCameraData.send(state);

                    // After every config change, detection is started or stopped according to the
                    // combined on, schedule, home and alarm-limit rule. The torch session is also
                    // stopped unless a hardware torch is currently on.
                    if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                        cameraThread.cameraManager.startDetectionSession();
                    } else {
                        cameraThread.cameraManager.stopDetectionSession();
                        if (!cameraThread.camConfig.isTorchHwSupported() || !cameraThread.camConfig.isTorchCurrentlyOn())
                            cameraThread.cameraManager.stopCameraTorchSession();
                    }

                    if (cs.hasChanges()) {
                        cameraThread.takeHotImageOnce();
                    }

                } else if (objType.equals("sendFullHotImage")) {
                    // Full images are published by cameraStorage; here a missing "monitorId"
                    // throws JSONException, while for alarm images it is optional and "timeStamp"
                    // is required.
                    String monitorId = json.getString("monitorId");
                    cameraThread.cameraStorage.publishHotImageL(monitorId);

                } else if (objType.equals("sendFullAlarmImage")) {
                    String monitorId = json.optString("monitorId");
                    String timeStamp = json.getString("timeStamp");
                    boolean withGDriveLink = json.optBoolean("acceptGDriveLink");
                    cameraThread.cameraStorage.publishAlarmImageL(monitorId, timeStamp, withGDriveLink);

                } else if (objType.equals("deleteAlarms")) {
                    // Image and video timestamps are deleted separately. The event log records
                    // their combined count; for example, 3 images and 2 videos log "5".
                    if (json.has("timeStamps") || json.has("tsVideos")) {
                        JSONArray videoTimestamps = null, imageTimestamps = null;
                        int arraySize = 0;
                        if (json.has("timeStamps")) {
                            imageTimestamps = json.getJSONArray("timeStamps");
                            arraySize = imageTimestamps.length();
                        }
                        if (json.has("tsVideos")) {
                            videoTimestamps = json.getJSONArray("tsVideos");
                            arraySize += videoTimestamps.length();
                        }
                        EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 3, (byte) 5, Integer.toString(arraySize));

                        if (imageTimestamps != null)
                            cameraThread.cameraStorage.deleteAlarmTimeStamps(cameraThread.appContext, imageTimestamps, false);
                        if (videoTimestamps != null)
                            cameraThread.cameraStorage.deleteAlarmTimeStamps(cameraThread.appContext, videoTimestamps, true);

                    }
                    // Whole days are joined with commas for the event log, such as ["a","b"]
                    // giving "a,b". The "overLimit" flag chooses between the over-limit deletion
                    // and a normal deletion with its own event code.
                    if (json.has("wholeDays")) {
                        JSONArray wholeDays = json.getJSONArray("wholeDays");
                        StringBuilder wholeDaysStr = new StringBuilder();
                        for (int i = 0; i < wholeDays.length(); i++) {
                            if (i > 0) wholeDaysStr.append(",");
                            wholeDaysStr.append(wholeDays.getString(i));
                        }
                        if (json.has("overLimit") && json.optBoolean("overLimit")) {
                            EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 1, (byte) 6, wholeDaysStr.toString());
                            cameraThread.cameraStorage.deleteWholeDaysOverLimit(cameraThread.appContext, json.getJSONArray("wholeDays"));
                        } else {
                            EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 3, (byte) 6, wholeDaysStr.toString());
                            cameraThread.cameraStorage.deleteWholeDays(cameraThread.appContext, json.getJSONArray("wholeDays"));
                        }
                    }


                } else if (objType.equals("homeStatus")) {
                    // Both fields are required and SCException is thrown otherwise. Only "ENTER"
                    // and "EXIT" act; any other transition does nothing.
                    String monitorId = json.optString("monitorId");
                    String transition = json.optString("transition");
                    if (monitorId.isEmpty() || transition.isEmpty()) {
                        throw new SCException("Wrong params to homeStatus");
                    }
                    boolean sendSuccess = false;
                    if (transition.equals("ENTER")) {
                        String model = json.optString("model");
                        // Entering stops detection unconditionally; leaving restarts it only when
                        // the detection rule allows it. Status is republished only when the home
                        // book actually changed.
                        sendSuccess = cameraThread.camStates.addToHomeBook(cameraThread.appContext, monitorId, model);
                        cameraThread.cameraManager.stopDetectionSession();
                    } else if (transition.equals("EXIT")) {
                        sendSuccess = cameraThread.camStates.removeFromHomeBook(cameraThread.appContext, monitorId);
                        if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                            cameraThread.cameraManager.startDetectionSession();
                        }
                    }
                    if (sendSuccess) {
                        cameraThread.firestoreCameraData.send(2);
                    }

                } else if (objType.equals("monitorDeleted")) {
                    String monitorId = json.optString("monitorId");
                    if (monitorId.isEmpty()) {
                        throw new SCException("Wrong params to monitorDeleted");
                    }
                    // A deleted monitor is dropped from the home book, and detection may restart
                    // because that monitor can no longer count as someone at home.
                    boolean sendSuccess = cameraThread.camStates.removeFromHomeBook(cameraThread.appContext, monitorId);
                    if (sendSuccess) {
                        cameraThread.firestoreCameraData.send(2);
                    }

                    if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                        cameraThread.cameraManager.startDetectionSession();
                    }

                } else if (objType.equals("switchOn")) {
                    EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 3, (byte) 1);
                    cameraThread.firestoreCameraData.send(2);

                } else if (objType.equals("sendWideImage")) {
                    if (cameraThread.camConfig.isCameraVectorsLoaded()) {
                        cameraThread.cameraManager.sendWideImage();
                    }

                } else if (objType.equals("pauseDetection")) {
                    // The pause defaults to 60 seconds. For example, "pauseSec" 90 gives 90000 ms
                    // and logs 1 minute, since the division is integer.
                    int pauseMs = json.optInt("pauseSec", 60) * 1000;
                    EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 3, (byte) 7, Integer.toString(pauseMs / 1000 / 60));
                    cameraThread.camConfig.setPauseMotionDetection();
                    cameraThread.camStates.setMotionDetectionPaused(System.currentTimeMillis() + pauseMs);

                    // A new pause replaces any pending unpause, so the latest order sets when
                    // detection resumes.
                    cameraThread.thisHandler.removeMessages(CameraThread.MSG_UNPAUSE_MOTION_DETECTION);
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_UNPAUSE_MOTION_DETECTION, pauseMs);
                    cameraThread.firestoreCameraData.send(3);

                    cameraThread.cameraManager.stopDetectionSession();

                } else if ("stopBattStates".equals(objType)) {
                    EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 3, (byte) 37, "0");

                    // Turns battery charging state messages off for good; notifyBatteryStatus then
                    // skips reports whose state changed.
                    cameraThread.camConfig.setSendBatteryChargingStates(false);
                    cameraThread.firestoreCameraData.send(3);

                } else if (objType.equals("smarthome")) {
                    // The HLS server is rebuilt after the smart home flag changes, even when
                    // camConfig is null.
                    boolean isSmarthome = json.optBoolean("smarthome");
                    if (cameraThread.camConfig != null) {
                        cameraThread.camConfig.setSmartHomeActive(isSmarthome);
                    }
                    cameraThread.cameraManager.setupHlsServer();
                }

            } else {
                // Removing pending copies of this code first makes each internal code run once per
                // burst; periodic branches below post their next run afterwards.
                cameraThread.thisHandler.removeMessages(msg.what);
                if (msg.what == CameraThread.MSG_CHECK_FB_TOKEN) {
                    // The token check repeats after the Firestore failure interval until a token
                    // is stored.
                    if (!FbTokenHelper.isFbTokenStored(cameraThread.appContext)) {
                        FbTokenHelper.getFbToken(cameraThread.appContext);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_CHECK_FB_TOKEN, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
                    }

                } else if (msg.what == CameraThread.MSG_SEND_HOT_IMAGE) {
                    Log2.rootTree.d("New message SEND HOT IMAGE");

                    // While someone has requested hot images, each tick schedules the next one
                    // after HOT_IMAGE_PERIOD and takes an image. If no image was stored since the
                    // previous tick, it publishes the status instead of waiting.
                    if (cameraThread.camStates != null && cameraThread.camStates.isHotImageApplicants()) {
                        if (!cameraThread.camStates.isHotImageSent()) {
                            Log2.rootTree.d("No hot image was stored since last request, sending status data now");
                            cameraThread.firestoreCameraData.send(2);
                        }
                        cameraThread.camStates.setHotImageSent(false);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_SEND_HOT_IMAGE, AppConfig.getInstance().HOT_IMAGE_PERIOD());
                        // A pending light detection shot is dropped while the torch is off,
                        // because the hot image loop is running the camera.
                        if (cameraThread.thisHandler.hasMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT) && !cameraThread.camConfig.isTorchCurrentlyOn()) {
                            cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                        }
                        if (cameraThread.camConfig.isCameraVectorsLoaded())
                            cameraThread.takeHotImageOnce();
                        // Requesters are cleared after each tick, so the loop stops unless a new
                        // sendHotImage order arrives before the next tick.
                        cameraThread.camStates.clearHotImageApplicants();
                        return true;
                    } else {
                        Log2.rootTree.d("No applicants for hot image, no more hot images");
                        // When the loop ends in "inDark" mode, light detection resumes with the
                        // night interval if the torch is on, or the day interval otherwise.
                        if ("inDark".equals(cameraThread.camConfig.getTorchState())) {
                            if (!cameraThread.thisHandler.hasMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT)) {
                                int secs = cameraThread.camConfig.isTorchCurrentlyOn() ? AppConfig.getInstance().LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC() : AppConfig.getInstance().LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC();
                                cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT, secs * 1000L);
                            }
                        }
                    }

                } else if (msg.what == CameraThread.MSG_LOW_SPACE_STATUS) {
                    Log2.rootTree.d("New message MSG_LOW_SPACE_STATUS");
                    cameraThread.firestoreCameraData.send(2);

                } else if (msg.what == CameraThread.MSG_MAKE_DISC_SPACE) {
                    Log2.rootTree.d("New message MSG_MAKE_DISC_SPACE");
                    cameraThread.cameraStorage.makeFileDiscSpace();
                } else if (msg.what == CameraThread.MSG_MAKE_GDRIVE_SPACE) {
                    Log2.rootTree.d("New message MSG_MAKE_GDRIVE_SPACE");
                    // GDrive space is freed only when deletion on GDrive is allowed.
                    if (!cameraThread.camConfig.getAlarmStorage().isGDriveDontDelete()) {
                        cameraThread.cameraStorage.makeGDriveSpace();
                    }
                } else if (msg.what == CameraThread.MSG_CLEANUP_ALARM_DIRS) {
                    cameraThread.cleanUpAlarmDirs();

                } else if (msg.what == CameraThread.MSG_SEND_BATTERYSTATUS) {
                    Log2.rootTree.d("New message MSG_SEND_BATTERYSTATUS");
                    Bundle b = msg.getData();
                    // The previous state travels as its enum name in the Bundle and is turned back
                    // into a BatteryState here.
                    DeviceInfo.BatteryState oldBattState = DeviceInfo.getBattScore(b.getString("oldBattScore"));
                    int oldBattLevel = b.getInt("oldBattLevel");
                    cameraThread.notifyBatteryStatus(oldBattState, oldBattLevel);

                } else if (msg.what == CameraThread.MSG_SEND_BATTERYOVERHEAT) {
                    Log2.rootTree.d("New message MSG_SEND_BATTERYOVERHEAT");
                    cameraThread.notifyBatteryOverheat();

                } else if (msg.what == CameraThread.MSG_REFRESH_FIREBASE_CONFIG) {
                    Log2.rootTree.d("New message MSG_REFRESH_FIREBASE_CONFIG");
                    // Fetches remote constants and re-arms the next refresh with the period those
                    // constants now give.
                    AppConfig.getInstance().fetchFirebaseConstants();
                    cameraThread.thisHandler.removeMessages(CameraThread.MSG_REFRESH_FIREBASE_CONFIG);
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_REFRESH_FIREBASE_CONFIG, AppConfig.getInstance().CAMERA_REFRESH_FB_CONFIG_PERIOD());

                } else if (msg.what == CameraThread.MSG_DISPOSE_CAMERA) {
                    Log2.rootTree.d("New message MSG_DISPOSE_CAMERA");
                    cameraThread.disposeSelf();

                } else if (msg.what == CameraThread.MSG_TORCH_ON_PERIOD) {
                    Log2.rootTree.d("New message MSG_TORCH_OFF");
                    // The timed torch period has ended: it is marked timed out, the torch is
                    // turned off and the status is republished.
                    cameraThread.camConfig.setTorchTimeouted();
                    EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 4, (byte) 16);
                    cameraThread.cameraManager.turnTorchOff(true);
                    cameraThread.firestoreCameraData.send(1);

                } else if (msg.what == CameraThread.MSG_SCHEDULER_MOTION_ON) {
                    Log2.rootTree.d("New message MSG_SCHEDULER_MOTION_ON");
                    // The scheduler switch-on rebuilds both scheduler timers and then starts
                    // detection if the full detection rule allows it.
                    cameraThread.setSchedulerEvents();
                    if (cameraThread.camConfig.isMotionTurnedOn())
                        EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 4, (byte) 14);
                    if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                        cameraThread.cameraManager.startDetectionSession();
                    }

                } else if (msg.what == CameraThread.MSG_SCHEDULER_MOTION_OFF) {
                    Log2.rootTree.d("New message MSG_SCHEDULER_MOTION_OFF");
                    if (cameraThread.camConfig.isMotionTurnedOn())
                        EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 4, (byte) 15);
                    // At the scheduler switch-off, detection is stopped without checking any other
                    // condition.
                    cameraThread.cameraManager.stopDetectionSession();

                } else if (msg.what == CameraThread.MSG_ON_DAY_ALARMS_LIMIT_REACHED) {
                    Log2.rootTree.d("New message MSG_ON_DAY_ALARMS_LIMIT_REACHED");
                    if (cameraThread.camConfig.isMotionTurnedOn())
                        EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 4, (byte) 23);
                    // Reaching the daily alarm limit stops detection and republishes status; after
                    // a reset, detection restarts only if the detection rule allows it.
                    cameraThread.cameraManager.stopDetectionSession();
                    cameraThread.firestoreCameraData.send(2);

                } else if (msg.what == CameraThread.MSG_ON_DAY_ALARMS_LIMIT_RESET) {
                    Log2.rootTree.d("New message MSG_ON_DAY_ALARMS_LIMIT_RESET");
                    if (cameraThread.camConfig.isMotionTurnedOn())
                        EventLogUploader.getInstance(cameraThread.appContext).writeEvent((byte) 4, (byte) 24);
                    if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                        cameraThread.cameraManager.startDetectionSession();
                        cameraThread.firestoreCameraData.send(2);
                    }

                } else if (msg.what == CameraThread.MSG_LOCATION_SERVICES_PERMITED) {
                    Log2.rootTree.d("New message MSG_LOCATION_SERVICES_PERMITED");
                    if (cameraThread.camStates != null) {
                        // Repeats the location permission check, for example after location
                        // services were enabled.
                        cameraThread.camStates.checkLocationPermissionAndServices(cameraThread.appContext, cameraThread.locationPermissionResult);
                    }

                } else if (msg.what == CameraThread.MSG_RECONNECT_NETWORK) {
                    Log2.rootTree.d("New message MSG_RECONNECT_NETWORK");
                    cameraThread.reconnectNetwork();

                } else if (msg.what == CameraThread.MSG_HEARTBEAT) {
                    // The heartbeat re-arms itself every 20 seconds and broadcasts locally, so
                    // listeners can tell the thread is still processing messages.
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_HEARTBEAT, 20000);
                    Intent i = new Intent("cz.renrotix.securitycamera.broadcastServiceThreadHeartbeat");
                    LocalBroadcastManager.getInstance(cameraThread.appContext).sendBroadcast(i);

                } else if (msg.what == CameraThread.MSG_UNPAUSE_MOTION_DETECTION) {
                    // Ending a pause clears both the config flag and the paused-until time, then
                    // restarts detection if allowed.
                    cameraThread.camConfig.setUnpauseMotionDetection();
                    cameraThread.camStates.setMotionDetectionPaused(0);
                    cameraThread.firestoreCameraData.send(3);
                    if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                        cameraThread.cameraManager.startDetectionSession();
                    }

                } else if (msg.what == CameraThread.MSG_QUEUE_RTSP_SESSION) {
                    Log2.rootTree.d("New message MSG_QUEUE_RTSP_SESSION");
                    Bundle b = msg.getData();
                    // The session parameters come from the Bundle keys declared in CameraThread.
                    cameraThread.cameraManager.queueRtspSession(b.getString(CameraThread.MEDIA_SESSION_PARAMS));

                } else if (msg.what == CameraThread.MSG_FINISH_RTSP_SESSION) {
                    Log2.rootTree.d("New message MSG_FINISH_RTSP_SESSION");
                    cameraThread.cameraManager.onRtspSessionFinished();

                } else if (msg.what == CameraThread.MSG_QUEUE_HLS_SESSION) {
                    Log2.rootTree.d("New message MSG_QUEUE_HLS_SESSION");
                    Bundle b = msg.getData();
                    ClientLiveSession.ClientType clientType = (ClientLiveSession.ClientType)b.getSerializable(CameraThread.MEDIA_SESSION_CLIENT_TYPE);
                    cameraThread.cameraManager.queueHlsSession(b.getString(CameraThread.MEDIA_SESSION_PARAMS), clientType);

                } else if (msg.what == CameraThread.MSG_HLS_SESSION_FINISHED) {
                    cameraThread.cameraManager.onHlsSessionFinished();

                } else if (msg.what == CameraThread.MSG_RTC_SESSION_FINISHED) {
                    // arg1 carries the finish reason of the RTC call.
                    cameraThread.cameraManager.rtcCallFinished(msg.arg1);

                } else if (msg.what == CameraThread.MSG_LOAD_CAMERA_LIST) {
                    // These checks protect against components that cleanAll may already have
                    // cleared.
                    if (cameraThread.camConfig == null || cameraThread.camStates == null) {
                        return true;
                    }
                    cameraThread.camConfig.loadCameraList(false);
                    cameraThread.camStates.setCannotOpenHWCamera(cameraThread.appContext, !cameraThread.camConfig.isCameraVectorsLoaded());
                    if (!cameraThread.camConfig.isCameraVectorsLoaded()) {
                        // Each failure raises the delay by 20 percent, for example 10000, 12000,
                        // 14400, 17280 ms, until it reaches the 600000 ms cap.
                        cameraThread.loadCameraListPeriod += (int) (0.2f * (float) cameraThread.loadCameraListPeriod);
                        if (cameraThread.loadCameraListPeriod > 600000) {
                            cameraThread.loadCameraListPeriod = 600000;
                        }
                        Log2.rootTree.e("Camera list not loaded, retry in %d seconds", cameraThread.loadCameraListPeriod / 1000);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_LOAD_CAMERA_LIST, cameraThread.loadCameraListPeriod);
                    }
                } else if (msg.what == CameraThread.MSG_ON_NIGHT_CHANGED) {
                    // Night changes matter only in "inDark" mode with a hardware torch or the
                    // display used as a torch.
                    if (cameraThread.camConfig == null || !(cameraThread.camConfig.isTorchHwSupported() || cameraThread.camConfig.isUsingDisplayAsTorch()) || !"inDark".equals(cameraThread.camConfig.getTorchState())) {
                        return true;
                    }
                    Log2.rootTree.d("New message MSG_ON_NIGHT_CHANGED, night=%s", cameraThread.camStates.isNight());
                    // At night the torch is turned on and light detection switches to the night
                    // interval; by day the torch goes off and the day interval applies.
                    if (cameraThread.camStates.isNight()) {
                        cameraThread.cameraManager.turnTorchOn(true);
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT,
                                AppConfig.getInstance().LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC() * 1000L);
                    } else {
                        cameraThread.cameraManager.turnTorchOff(true);
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT,
                                AppConfig.getInstance().LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC() * 1000L);
                    }

                } else if (msg.what == CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT) {
                    // Light detection shots repeat only while the torch mode is "inDark". The next
                    // delay subtracts the time the shot took; for example, with a 60-second
                    // interval and a 2-second shot, the next shot is 58 seconds later.
                    if ("inDark".equals(cameraThread.camConfig.getTorchState())) {
                        long prevSendTime = System.currentTimeMillis();
                        cameraThread.cameraManager.takeLightDetectionShot();
                        int secs = cameraThread.camConfig.isTorchCurrentlyOn() ? AppConfig.getInstance().LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC() : AppConfig.getInstance().LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC();
                        long nextSendDelta = (prevSendTime + secs * 1000L) - System.currentTimeMillis();
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT, nextSendDelta);
                    }

                } else if (msg.what == CameraThread.MSG_ON_MOTION_DETECTED) {
                    // In "mdShot" mode a motion event at night turns the torch on for
                    // TORCH_MOTION_DETECTION_SHOT_SEC. Each new event removes the pending
                    // switch-off and schedules a new one, so continued motion keeps the torch on.
                    if (cameraThread.camConfig != null && "mdShot".equals(cameraThread.camConfig.getTorchState())) {
                        if (cameraThread.camStates == null || !cameraThread.camStates.isNight()) {
                            return true;
                        }
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_TORCH_MDSHOT_DONE);
                        cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TORCH_MDSHOT_DONE, AppConfig.getInstance().TORCH_MOTION_DETECTION_SHOT_SEC() * 1000L);
                        cameraThread.cameraManager.turnTorchOn(false);
                    }

                } else if (msg.what == CameraThread.MSG_TORCH_MDSHOT_DONE) {
                    cameraThread.cameraManager.turnTorchOff(true);

                } else if (msg.what == CameraThread.MSG_INITIAL_CAMERA_SEQUENCE) {
                    // Runs once after init: it starts detection if allowed, takes the first hot
                    // image, resumes a torch that was on, and in "inDark" mode schedules the first
                    // light detection shot after the day interval. Nothing happens if the camera
                    // vectors are not loaded.
                    if (cameraThread.camConfig.isCameraVectorsLoaded()) {
                        if (cameraThread.isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
                            cameraThread.cameraManager.startDetectionSession();
                        }
                        cameraThread.cameraManager.sendHotImage();
                        if (cameraThread.camConfig.isTorchCurrentlyOn()) {
                            cameraThread.cameraManager.startCameraTorchSession();
                        }
                        if ("inDark".equals(cameraThread.camConfig.getTorchState())) {
                            cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_TAKE_LIGHT_DETECTION_SHOT, AppConfig.getInstance().LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC() * 1000L);
                        }
                    }

                } else if (msg.what == CameraThread.MSG_SEND_CONNECTION_STATE) {
                    // Connection state is written every 15 minutes (900000 ms).
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_SEND_CONNECTION_STATE, 15*60*1000);
                    StateLogWriter.getInstance(cameraThread.appContext).writeConnection();

                } else if (msg.what == CameraThread.MSG_UPDATE_CAMERA_BLOCK_STATE) {
                    Log2.rootTree.d("+++ received message MSG_UPDATE_CAMERA_BLOCK_STATUS");
                    // Status is republished and the session controller notified only when the
                    // block state actually changed.
                    if (cameraThread.camStates.updateCameraBlockState(cameraThread.appContext)) {
                        cameraThread.firestoreCameraData.send(2);
                        cameraThread.cameraManager.onCameraBlockStateChanged();
                    }

                } else if (msg.what == CameraThread.MSG_RETRY_OPEN_CAMERA) {
                    Log2.rootTree.d("+++ received message MSG_RETRY_OPEN_CAMERA");
                    // A retry either reloads the camera list when it never loaded, or restarts the
                    // hot image loop at once when the camera reported a hardware error.
                    if (!cameraThread.camConfig.isCameraVectorsLoaded()) {
                        cameraThread.thisHandler.sendEmptyMessage(CameraThread.MSG_LOAD_CAMERA_LIST);
                    } else if (cameraThread.camStates.getCameraHwError() != 0) {
                        cameraThread.camStates.setHotImageApplicants();
                        cameraThread.thisHandler.removeMessages(CameraThread.MSG_SEND_HOT_IMAGE);
                        cameraThread.thisHandler.sendEmptyMessage(CameraThread.MSG_SEND_HOT_IMAGE);
                    }

                } else if (msg.what == CameraThread.MSG_ADJUST_MIDNIGHT) {
                    Log2.rootTree.d("+++ received message MSG_ADJUST_MIDNIGHT");
                    // Re-arms itself hourly and replaces the pending midnight message with one
                    // computed from the current clock.
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_ADJUST_MIDNIGHT, 1000*60*60);
                    cameraThread.thisHandler.removeMessages(CameraThread.MSG_IS_MIDNIGHT);
                    long lT = CameraUtils.getNextMidnightTimeInMillis();
                    cameraThread.thisHandler.sendEmptyMessageDelayed(CameraThread.MSG_IS_MIDNIGHT, lT - System.currentTimeMillis());
                    Log2.rootTree.d("Adjusted next midnight after %1$s, at %2$s", CameraUtils.getRemainingTimeFromNowUntil(lT), CameraUtils.formatTimestampToFullString(lT));
                } else if (msg.what == CameraThread.MSG_IS_MIDNIGHT) {
                    Log2.rootTree.d("+++ received message MSG_IS_MIDNIGHT");
                    // The midnight announcement is not re-posted here; MSG_ADJUST_MIDNIGHT
                    // schedules the next one.
                    cameraThread.camStates.announceMidnight(cameraThread.appContext);
                }
            }

        } catch (JSONException e){
            Log2.rootTree.e(e, "thisHandler: JSONException in msg " + msg + ": " + e.getMessage());
        } catch (SCException e){
            Log2.rootTree.e(e, "thisHandler: SCException in msg " + msg + ": " + e.getMessage());
        } catch (Throwable e) {
            Log2.rootTree.e(e, "thisHandler: Throwable in msg " + msg + ": " + e.getMessage());
        }
        // Returning true for every message, including skipped ones, means the Handler never falls
        // back to its own handleMessage.
        return true;
    }
}
