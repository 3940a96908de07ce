/*
 * Decides which single session may use the camera at a time: motion detection, torch, a WebRTC
 * call, an HLS live stream or an RTSP stream. Requests come in through the queue methods. Motion
 * capture and torch are stopped at once so the new session can start. A running call or stream is
 * asked to stop, and the request is parked as the one waiting session. When the stopped session
 * reports back through the public finished methods, the parked request is replayed; if nothing is
 * parked, finalSessionCloseCheck clears the Firestore call status and resumes detection or torch.
 * Listener callbacks do not act directly: they post messages to mainHandler.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FieldValue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;

import org.json.JSONObject;

import cz.renrotix.securitycamera.common.AppSettings;

/**
 * The controller passes itself as the listener to every capturer, server and call it creates, so
 * all their events come back through the overrides at the end of this class.
 */
public class CameraSessionController implements MotionListener, StreamingListener, ServerListener, RtcCallEvents {

    /**
     * Values are stored both in camStates as the current session and in waitingSession as the
     * parked request; only WEBRTC, HLS and RTSP are ever parked here.
     */
    public enum CameraSessionType {
        NONE,
        WEBRTC,
        HLS,
        RTSP,
        MOTION_DETECTION,
        TORCH,
        NIGHT_DETECTOR,
    }

    /**
     * A WebRTC request held back while another call or stream is being stopped, replayed later by
     * startRtcCall.
     */
    public static class RtcWaitingSession {
        private final RoomSessionInfo connectionParams;
        private final RtcOffer signalingParams;

        public RtcWaitingSession(RoomSessionInfo connectionParams, RtcOffer signalingParams) {
            this.connectionParams = connectionParams;
            this.signalingParams = signalingParams;
        }

        /**
         * Accessors are static and take the instance, so callers must pass a non-null session.
         */
        public static RoomSessionInfo getConnectionParams(RtcWaitingSession waitingSession) {
            return waitingSession.connectionParams;
        }

        public static RtcOffer getSignalingParams(RtcWaitingSession waitingSession) {
            return waitingSession.signalingParams;
        }
    }

    /**
     * A parked HLS request; the client type is kept because startHlsSession uses it to choose the
     * user id and name written to Firestore.
     */
    public static class HlsWaitingSession {
        private final String mediaParams;
        private final ClientLiveSession.ClientType clientType;

        public HlsWaitingSession(ClientLiveSession.ClientType clientType, String mediaParams) {
            this.clientType = clientType;
            this.mediaParams = mediaParams;
        }

        public static ClientLiveSession.ClientType getClientType(HlsWaitingSession waitingSession) {
           return waitingSession.clientType;
        }
        public static String getMediaParams(HlsWaitingSession waitingSession) {
            return waitingSession.mediaParams;
        }
    }

    /**
     * A parked RTSP request, replayed through startRtspSession by onHlsSessionFinished or
     * rtcCallFinished.
     */
    public static class RtspWaitingSession {
        private final String mediaParams;

        public RtspWaitingSession(String mediaParams) {
            this.mediaParams = mediaParams;
        }

        public static String getMediaParams(RtspWaitingSession waitingSession) {
            return waitingSession.mediaParams;
        }
    }

    /**
     * At most one request is parked. Each queue method clears it first, so a newer request
     * replaces an older one. The data object's type must match the kind: RtcWaitingSession for
     * WEBRTC, HlsWaitingSession for HLS, RtspWaitingSession for RTSP.
     */
    private CameraSessionType waitingSession;
    private Object waitingSessionData;
    /**
     * The thread that built the controller; checkIsOnValidThread compares the caller against it.
     */
    private final Thread thread;
    private final Handler mainHandler;
    private final Context context;
    private final CameraSettingsManager camConfig;
    private final CameraStorage cameraStorage;
    private final CameraStates camStates;
    private final FirestoreCameraSender firestoreCameraData;

    /**
     * A non-null motionCapturer, torchSession or camRtcCall means that session holds the camera.
     * The two servers exist whenever their feature is enabled and hold the camera only while
     * isStreaming is true.
     */
    private MotionCapturer motionCapturer;
    private CamRtcCall camRtcCall;
    private TorchSession torchSession;
    private HlsServer hlsServer;
    private RtspServer rtspServer;
    private final AppSettings appSettings;

    public CameraSessionController(Context context, Handler mainHandler,
                                   CameraSettingsManager camConfig,
                                   CameraStorage cameraStorage,
                                   CameraStates camStates,
                                   FirestoreCameraSender firestoreCameraData) {

        this.context = context;
        this.mainHandler = mainHandler;
        this.camConfig = camConfig;
        this.cameraStorage = cameraStorage;
        this.camStates = camStates;
        this.firestoreCameraData = firestoreCameraData;

        // The constructor must run on the thread that later calls the queue, start and finished
        // methods.
        thread = Thread.currentThread();
        camRtcCall = null;
        waitingSession = CameraSessionType.NONE;
        waitingSessionData = null;

        // Supplies the camera id, which every start method requires, and the user id that
        // queueRtcCall compares against.
        appSettings = AppSettings.getInstance(context);

    }

    /**
     * Runs after a call or stream ends with nothing parked. It resets the session kind, removes
     * the call status from the camera's Firestore document, then brings back the background
     * session the settings ask for.
     */
    private void finalSessionCloseCheck() {
        clearWaitingSession();
        camStates.setCurrentCameraSession(CameraSessionType.NONE);

        String cameraId = appSettings.getCameraId();

        if (cameraId != null) {
            final DocumentReference monitorDocRef = FirebaseFirestore.getInstance()
                    .collection("cameras")
                    .document(cameraId);

            // Deleting the status.inRtc map removes the userId, userName and created fields that
            // the start methods send under that prefix.
            String fieldPrefix = "status.inRtc";
            monitorDocRef.update(fieldPrefix, FieldValue.delete());
        }

        // Detection wins over torch. If detection conditions fail, torch starts only when both the
        // stored torch flag and hardware support are true; otherwise the camera stays idle.
        if (isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
            startDetectionSession();
        } else {
            if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
                startCameraTorchSession();
            }
        }
    }

    /**
     * Stops every camera user but leaves the HLS and RTSP servers themselves running, so they can
     * stream again after unblocking. The parked request is cleared so no finished callback replays
     * it.
     */
    private void cameraBlocked() {
        Log2.rootTree.d("Blocking cameras...");
        clearWaitingSession();
        if (motionCapturer != null) {
            motionCapturer.release();
            motionCapturer = null;
        }
        if (torchSession != null) {
            stopCameraTorchSession();
        }

        if (hlsServer != null && hlsServer.isStreaming()) {
            hlsServer.stopLiveStreamSync();
        }

        if (rtspServer != null && rtspServer.isStreaming()) {
            rtspServer.stopLiveStreamSync();
        }

        if (camRtcCall != null) {
            camRtcCall.finishSync(1);
        }

        // A local broadcast tells other components in the same app that blocking has finished.
        Intent i = new Intent("cz.renrotix.securitycamera.broadcastCameraBlockBlocked");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        Log2.rootTree.d("Blocking cameras done");
    }

    /**
     * Only the background sessions are resumed. Calls and streams that were stopped by blocking
     * are not restarted and must be requested again.
     */
    private void cameraUnblocked() {
        Log2.rootTree.d("Unblocking cameras...");

        if (isTurnedOnScheduledNotHomeNoAlarmsLimit()) {
            startDetectionSession();
        } else {
            if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
                startCameraTorchSession();
            }
        }

        Log2.rootTree.d("Unblocking cameras done");
    }

    private boolean isPermissionMissing() {
        String permission = Manifest.permission.CAMERA;
        return !PermissionUtils.checkPermission(context, permission);
    }

    // true when motion detection should run: turned on and scheduled, nobody home (with home detection), alarms limit not reached
    private boolean isTurnedOnScheduledNotHomeNoAlarmsLimit() {
        // With home detection off, the middle clause is true whatever isSomeoneHome returns. When
        // isDayAlarmsCounterOff is true, detection is blocked regardless of the schedule.
        return (camConfig.isTurnedOnAndScheduled() &&
                (!camConfig.isHomeDetection() || !camStates.isSomeoneHome()) &&
                !camStates.isDayAlarmsCounterOff());
    }

    /**
     * Called by queueRtcCall once the camera is free, and by the finished methods to replay a
     * parked request. Clearing the parked request first stops it from being replayed twice. Each
     * guard returns silently and leaves the camera idle.
     */
    private void startRtcCall(RoomSessionInfo sessionParams, RtcOffer offer) {
        checkIsOnValidThread();
        clearWaitingSession();

        if (isPermissionMissing()) return;
        if ((camConfig == null) || (camStates == null) || (appSettings.getCameraId() == null)) {
            Log2.rootTree.e("Camera config or states not loaded, cannot start RTC call");
            return;
        }
        if (!camConfig.isCameraVectorsLoaded()) {
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start RTC call, camera is blocked");
            return;
        }

        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 18);

        // The session kind is set before the call object exists. The image methods and
        // setCameraSettings look at this kind together with camRtcCall to decide whether the
        // camera is busy.
        camStates.setCurrentCameraSession(CameraSessionType.WEBRTC);
        HashMap<String,Object> insertMap = new HashMap<>(3);
        insertMap.put("status.inRtc.userId", sessionParams.userId);
        insertMap.put("status.inRtc.userName", sessionParams.userName);
        // A server timestamp means the creation time comes from Firestore, not from the device
        // clock.
        insertMap.put("status.inRtc.created", FieldValue.serverTimestamp());
        firestoreCameraData.send(2, insertMap);

        // For example, "on" gives true, "auto" in a dark scene gives true, and "auto" in a light
        // scene or any other value gives false.
        boolean nightVision = "on".equals(camConfig.getNightVision())
                || ("auto".equals(camConfig.getNightVision())
                && camStates.isDarkScene());

        // Passing this as the events listener routes the call's end to onRtcCallDone.
        camRtcCall = new CamRtcCall(context, sessionParams,offer, camConfig, cameraStorage, nightVision, this);
    }

    private void startHlsSession(String mediaParams, ClientLiveSession.ClientType clientType) {
        checkIsOnValidThread();
        clearWaitingSession();

        if (isPermissionMissing()) return;
        if ((camConfig == null) || (camStates == null) || (appSettings.getCameraId() == null)) {
            Log2.rootTree.e("Camera hlsServer or config or states not loaded, cannot start HLS live stream");
            return;
        }
        // hlsServer must already have been created by setupHlsServer; a request that arrives
        // before that, or after the feature was turned off, is dropped here.
        if (hlsServer == null || (!camConfig.isSmartHomeActiveAndEnabled() && !camConfig.isIpCamEnabled())) {
            Log2.rootTree.e("Cannot start hls live stream, smartHome or IP cam not enabled");
            return;
        }
        if (!camConfig.isCameraVectorsLoaded()) {
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start HLS session, camera is blocked");
            return;
        }

        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 19);
        camStates.setCurrentCameraSession(CameraSessionType.HLS);

        Log2.rootTree.d("Starting HLS session");
        HashMap<String,Object> insertMap = new HashMap<>(3);
        // One client type gets id "1" and the smart-home user name; every other type gets "2" and
        // the IP-camera name. RTSP uses "3", so the stored id tells the three stream kinds apart.
        insertMap.put("status.inRtc.userId", clientType == ClientLiveSession.ClientType.CHROMECAST ? "1" : "2");
        insertMap.put("status.inRtc.userName", context.getString((clientType == ClientLiveSession.ClientType.CHROMECAST ?
                StringResources.cam_smarthome_user_name : StringResources.cam_ip_user_name)));
        insertMap.put("status.inRtc.created", FieldValue.serverTimestamp());
        firestoreCameraData.send(2, insertMap);

        // The stream's end comes back as onHlsLiveStreamFinished and later onHlsSessionFinished.
        this.hlsServer.startLiveStream(mediaParams);
    }

    private void startRtspSession(String mediaParams) {
        checkIsOnValidThread();
        clearWaitingSession();

        if (isPermissionMissing()) return;
        if ((camConfig == null) || (camStates == null) || (appSettings.getCameraId() == null)) {
            Log2.rootTree.e("Camera config or states not loaded, cannot start RTSP session");
            return;
        }
        if (rtspServer == null || !camConfig.isIpCamEnabled()) {
            Log2.rootTree.e("Cannot start RTSP session, RTSP is null or IP cam not enabled");
            return;
        }
        if (!camConfig.isCameraVectorsLoaded()) {
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start RTSP session, camera is blocked");
            return;
        }

        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 19);
        camStates.setCurrentCameraSession(CameraSessionType.RTSP);

        Log2.rootTree.d("Starting RTSP session");
        HashMap<String,Object> insertMap = new HashMap<>(3);
        insertMap.put("status.inRtc.userId", "3");
        insertMap.put("status.inRtc.userName", context.getString(StringResources.cam_ip_user_name));
        insertMap.put("status.inRtc.created", FieldValue.serverTimestamp());
        firestoreCameraData.send(2, insertMap);

        // Unlike HLS, the media parameters are handed to the already running server through
        // setMediaAvailable.
        rtspServer.setMediaAvailable(mediaParams);
    }

    private void clearWaitingSession() {
        setWaitingSession(CameraSessionType.NONE, null);
    }

    private void setWaitingSession(CameraSessionType waitingSession, Object data) {
        this.waitingSession = waitingSession;
        this.waitingSessionData = data;
    }

    /**
     * Entry point for a WebRTC request. Motion capture or torch is stopped and the call starts at
     * once. If an HLS or RTSP stream or another call is running, the request replaces it only when
     * its userId equals this app's user id; that session is stopped and the request parked. Any
     * other user's request is dropped without a log.
     */
    public void queueRtcCall(RoomSessionInfo sessionParams, RtcOffer offer) {
        checkIsOnValidThread();

        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 3);

        // Clearing before the blocked check means a blocked request also throws away any earlier
        // parked request.
        clearWaitingSession();
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start RTC call, camera is blocked");
            return;
        }

        Log2.rootTree.d( "+++ Requesting RTC call");

        if (motionCapturer != null) {
            motionCapturer.release();
            motionCapturer = null;
            startRtcCall(sessionParams, offer);
        } else if (torchSession != null) {
            stopCameraTorchSession();
            startRtcCall(sessionParams, offer);
        } else if (hlsServer != null && hlsServer.isStreaming()) {
            if (sessionParams.userId.equals(appSettings.getUserId())) {
                setWaitingSession(CameraSessionType.WEBRTC, new RtcWaitingSession(sessionParams, offer));
                // The parked call starts from onHlsSessionFinished once the stream has stopped.
                hlsServer.stopLiveStreamSync();
            }
        } else if (rtspServer != null && rtspServer.isStreaming()) {
            if (sessionParams.userId.equals(appSettings.getUserId())) {
                setWaitingSession(CameraSessionType.WEBRTC, new RtcWaitingSession(sessionParams, offer));
                Log2.rootTree.d("+++ Terminating RTSP connection sync");
                rtspServer.stopLiveStreamSync();
                Log2.rootTree.d("+++ RTSP connection terminated sync");
            }
        } else if (camRtcCall == null) {
            startRtcCall(sessionParams, offer);
        } else {
            if (sessionParams.userId.equals(appSettings.getUserId())) {
                setWaitingSession(CameraSessionType.WEBRTC, new RtcWaitingSession(sessionParams, offer));
                // The running call keeps the camera until rtcCallFinished runs, which then replays
                // the parked WEBRTC request.
                camRtcCall.disconnect(2);
            }
        }
    }

    /**
     * Unlike queueRtcCall, there is no user check here: any RTSP request takes over from a running
     * HLS stream or call.
     */
    public void queueRtspSession(String streamAddress) {
        checkIsOnValidThread();

        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 30);

        clearWaitingSession();

        if (rtspServer == null || camConfig == null || !camConfig.isIpCamEnabled()) {
            Log2.rootTree.e("Cannot start rtsp session, rtspServer, camConfig are null or IP cam not enabled");
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start RTSP session, camera is blocked");
            return;
        }

        if (motionCapturer != null) {
            motionCapturer.release();
            motionCapturer = null;
            startRtspSession(streamAddress);
        } else if (torchSession != null) {
            stopCameraTorchSession();
            startRtspSession(streamAddress);
        } else if (rtspServer.isStreaming()) {
            Log2.rootTree.e("Rtsp camera request while Rtsp server streaming, this should never happen");
        } else if (hlsServer != null && hlsServer.isStreaming()) {
            // Replayed by onHlsSessionFinished, which handles a parked RTSP request.
            setWaitingSession(CameraSessionType.RTSP, new RtspWaitingSession(streamAddress));
            hlsServer.stopLiveStreamSync();
        } else if (camRtcCall != null) {
            setWaitingSession(CameraSessionType.RTSP, new RtspWaitingSession(streamAddress));
            // Replayed by rtcCallFinished once the call reports it is done.
            camRtcCall.disconnect(2);
        } else {
            startRtspSession(streamAddress);
        }
    }


    /**
     * Same decision table as queueRtspSession, with HLS and RTSP swapped. A parked HLS request is
     * replayed by onRtspSessionFinished or rtcCallFinished.
     */
    public void queueHlsSession(String mediaParams, ClientLiveSession.ClientType clientType) {
        checkIsOnValidThread();

        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 30);

        clearWaitingSession();
        if (camConfig == null || (!camConfig.isSmartHomeActiveAndEnabled() && !camConfig.isIpCamEnabled())) {
            Log2.rootTree.e("Cannot start hls session, camConfig null or smartHome or IP cam not enabled");
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start HLS session, camera is blocked");
            return;
        }

        if (motionCapturer != null) {
            motionCapturer.release();
            motionCapturer = null;
            startHlsSession(mediaParams, clientType);
        } else if (torchSession != null) {
            stopCameraTorchSession();
            startHlsSession(mediaParams, clientType);
        } else if (hlsServer != null && hlsServer.isStreaming()) {
            Log2.rootTree.e("Hls camera request while Hls server running, this should never happen");
        } else if (rtspServer != null && rtspServer.isStreaming()) {
            setWaitingSession(CameraSessionType.HLS, new HlsWaitingSession(clientType, mediaParams));
            rtspServer.stopLiveStreamSync();
        } else if (camRtcCall != null) {
            setWaitingSession(CameraSessionType.HLS, new HlsWaitingSession(clientType, mediaParams));
            camRtcCall.disconnect(2);
       } else {
            startHlsSession(mediaParams, clientType);
        }
    }

    /**
     * Full shutdown. Unlike cameraBlocked, it also stops and drops both servers, and it stops each
     * live stream before its server. The parked request is reset directly without the thread
     * check.
     */
    public void release() {
        waitingSession = CameraSessionType.NONE;
        waitingSessionData = null;

        if (motionCapturer != null) {
            motionCapturer.release();
            motionCapturer = null;
        }

        if (torchSession != null) {
            torchSession.release();
            torchSession = null;
        }

        if (camRtcCall != null) {
            camRtcCall.finishSync(1);
        }

        if (hlsServer != null) {
            hlsServer.stopLiveStreamSync();
            hlsServer.stopServerSync();
            hlsServer = null;
        }

        if (rtspServer != null) {
            rtspServer.stopLiveStreamSync();
            rtspServer.stop();
            rtspServer = null;
        }
    }

    /**
     * Servers that exist but are not streaming count as closed. For example, an idle hlsServer
     * with every other handle null gives true.
     */
    private boolean isAllSessionsClosed() {
        return (motionCapturer == null && torchSession == null && camRtcCall == null &&
                (hlsServer == null || !hlsServer.isStreaming()) &&
                (rtspServer == null || !rtspServer.isStreaming()));
    }

    /**
     * Only logs on a mismatch; the caller keeps running on the wrong thread.
     */
    public void checkIsOnValidThread() {
        if (Thread.currentThread() != thread)
            Log2.rootTree.i("Wrong thread");
    }

    /**
     * Reads the block flag from camStates, so that flag must be updated before this is called.
     */
    public void onCameraBlockStateChanged() {
        if (camStates.isCameraBlocked()) {
            cameraBlocked();
        } else {
            cameraUnblocked();
        }
    }

    /**
     * When detection is running, its capturer takes the image. Otherwise a short-lived
     * ImageMotionCapturer is built, used once and released, and torch is restored afterwards.
     * During a call or stream the request is skipped only when both the session kind and its
     * handle match.
     */
    public void sendHotImage() {
        Log2.rootTree.d("Request to take hot image");
        checkIsOnValidThread();

        if (isPermissionMissing()) return;

        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to take hot image, camera is blocked");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.WEBRTC && camRtcCall != null) {
            Log2.rootTree.d("Skipping request for hot image in rtc session");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.HLS && hlsServer != null) {
            Log2.rootTree.d("Skipping request for hot image in hls session");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.RTSP && rtspServer != null) {
            Log2.rootTree.d("Skipping request for hot image in rtsp session");
            return;
        }

        if (motionCapturer != null) {
            motionCapturer.takeHotImage();
            return;
        }

        // The torch session is dropped first because the temporary capturer needs the camera. This
        // also resets the session kind to NONE.
        stopCameraTorchSession();
        motionCapturer = new ImageMotionCapturer(context, camConfig, cameraStorage, camStates, this);
        motionCapturer.takeHotImage();
        motionCapturer.release();
        motionCapturer = null;

        // Torch returns only if the stored flag says it was on, so a torch that was off stays off.
        if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
            startCameraTorchSession();
        }
    }

    /**
     * Same flow as sendHotImage, but for a wide image.
     */
    public void sendWideImage() {
        Log2.rootTree.d("Request to take wide image");
        checkIsOnValidThread();

        if (isPermissionMissing()) return;

        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to take wide image, camera is blocked");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.WEBRTC && camRtcCall != null) {
            Log2.rootTree.d("Skipping request for wide image in rtc session");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.HLS && hlsServer != null) {
            Log2.rootTree.d("Skipping request for wide image in hls session");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.RTSP && rtspServer != null) {
            Log2.rootTree.d("Skipping request for wide image in rtsp session");
            return;
        }

        if (motionCapturer != null) {
            motionCapturer.takeWideImage();
            return;
        }

        stopCameraTorchSession();
        motionCapturer = new ImageMotionCapturer(context, camConfig, cameraStorage, camStates, this);
        motionCapturer.takeWideImage();
        motionCapturer.release();
        motionCapturer = null;

        if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
            startCameraTorchSession();
        }
    }

    /**
     * Same flow as sendHotImage, except that during an HLS stream the server takes the shot itself
     * instead of the request being skipped.
     */
    public void takeLightDetectionShot() {
        Log2.rootTree.d("Request to take light detection shot");
        checkIsOnValidThread();

        if (isPermissionMissing()) return;

        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to take light detection shot, camera is blocked");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.WEBRTC && camRtcCall != null) {
            Log2.rootTree.d("Skipping request for light detection shot in rtc session");
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.HLS  && hlsServer != null) {
            hlsServer.takeLightDetectionShot();
            return;
        }

        if (camStates.getCurrentCameraSession() == CameraSessionType.RTSP && rtspServer != null) {
            Log2.rootTree.d("Skipping request for light detection shot in rtsp session");
            return;
        }

        if (motionCapturer != null) {
            motionCapturer.takeLightDetectionShot();
            return;
        }

        stopCameraTorchSession();
        motionCapturer = new ImageMotionCapturer(context, camConfig, cameraStorage, camStates,  this);
        motionCapturer.takeLightDetectionShot();
        motionCapturer.release();
        motionCapturer = null;

        if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
            startCameraTorchSession();
        }
    }

    /**
     * Guards run in order, and torch is stopped before isAllSessionsClosed. A running torch would
     * otherwise make that check fail, and detection takes priority over torch. If a call or stream
     * is open, torch stays stopped and detection does not start.
     */
    public void startDetectionSession() {
        Log2.rootTree.d("Request start motion detection session");
        checkIsOnValidThread();

        if (isPermissionMissing()) return;

        if (camConfig == null || camStates == null) {
            Log2.rootTree.e("Cannot start motion detection yet");
            return ;
        }
        if (motionCapturer != null && motionCapturer.isDetectionRunning()) {
            Log2.rootTree.d("Motion detection already running");
            return;
        }
        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start motion detection session, camera is blocked");
            return;
        }

        if (torchSession != null) {
            stopCameraTorchSession();
        }

        if (!isAllSessionsClosed()) {
            Log2.rootTree.d("Skipping start motion detection due to current rtc, rtsp or hls call");
            return;
        }

        if (!camConfig.isCameraVectorsLoaded()) {
            return;
        }

        // In the "mdRun" torch state the light is on only while detection runs;
        // stopDetectionSession clears the flag again.
        if ("mdRun".equals(camConfig.getTorchState())) {
            camConfig.setTorchIsCurrentlyOn(true);
        }

        // The settings choose between the video capturer and the image capturer. setCameraSettings
        // repeats this choice when the recording method changes.
        if (camConfig.isMotionDetectionVideo()) {
            motionCapturer = new MotionCapturer2(context, camConfig, cameraStorage, camStates, this);
        } else {
            motionCapturer = new ImageMotionCapturer(context, camConfig, cameraStorage, camStates,  this);
        }
        motionCapturer.startDetection();
        camStates.setCurrentCameraSession(CameraSessionType.MOTION_DETECTION);
    }

    public boolean isDetectionSession() {
        return motionCapturer != null && motionCapturer.isDetectionRunning();
    }

    /**
     * The "mdRun" flag is cleared before the torch check below. For example, with state "mdRun"
     * the torch is not restarted after detection stops, while a torch the user turned on manually
     * comes back.
     */
    public void stopDetectionSession() {
        Log2.rootTree.d("Request stop motion detection session");
        checkIsOnValidThread();

        if (motionCapturer != null) {
            camStates.setCurrentCameraSession(CameraSessionType.NONE);
            if ("mdRun".equals(camConfig.getTorchState())) {
                camConfig.setTorchIsCurrentlyOn(false);
            }
            motionCapturer.release();
            motionCapturer = null;
        } else {
            Log2.rootTree.d("Motion detection session is not running");
        }

        if (camConfig.isTorchCurrentlyOn() && camConfig.isTorchHwSupported()) {
            startCameraTorchSession();
        }
    }

    /**
     * A second call while torch is already running is skipped, because a non-null torchSession
     * makes isAllSessionsClosed false.
     */
    public void startCameraTorchSession() {
        Log2.rootTree.d("Request to start torch session");
        checkIsOnValidThread();

        if (isPermissionMissing()) return;

        if (camStates.isCameraBlocked()) {
            Log2.rootTree.d("Skipping request to start torch session, camera is blocked");
            return;
        }

        if (!isAllSessionsClosed() || !camConfig.isTorchHwSupported()) {
            Log2.rootTree.d("Skipping torch session due to current motion detection, rtc, rtsp or hls call");
            return;
        }

        if (!camConfig.isCameraVectorsLoaded()) {
            return;
        }

        torchSession = new TorchSession(context, camConfig);
        camStates.setCurrentCameraSession(CameraSessionType.TORCH);
    }

    /**
     * Resets the session kind to NONE only when a torch session was actually stopped.
     */
    public void stopCameraTorchSession() {
        Log2.rootTree.d("Request to stop torch session");
        checkIsOnValidThread();

        if (torchSession != null) {
            torchSession.release();
            torchSession = null;
            camStates.setCurrentCameraSession(CameraSessionType.NONE);
        } else {
            Log2.rootTree.d("Torch session already stopped");
        }
    }

    /**
     * Stores the torch flag. If the camera is idle, a torch session starts. Otherwise the change
     * is passed as torchChanged to whatever session is running, so it can apply the new flag.
     */
    public void turnTorchOn(boolean confirm) {
        camConfig.setTorchIsCurrentlyOn(true);
        if (isAllSessionsClosed()) {
            startCameraTorchSession();
        } else {
            CameraSettingsManager.SettingsChanges changes = new CameraSettingsManager.SettingsChanges();
            changes.torchChanged = true;
            setCameraSettings(changes, confirm);
        }
    }

    /**
     * The flag is cleared before the torch session is stopped. A running stream or capturer is
     * then told about the change through setCameraSettings.
     */
    public void turnTorchOff(boolean confirm) {
        camConfig.setTorchIsCurrentlyOn(false);
        stopCameraTorchSession();
        CameraSettingsManager.SettingsChanges changes = new CameraSettingsManager.SettingsChanges();
        changes.torchChanged = true;
        setCameraSettings(changes, confirm);
    }

    /**
     * Safe to call repeatedly: it creates the server when smart home or IP cam is enabled and
     * drops it when both are off. If the constructor throws, the error is logged and hlsServer
     * stays null, so later HLS requests are refused in startHlsSession.
     */
    public void setupHlsServer() {
        if (camConfig == null || camStates == null) {
            Log2.rootTree.e("Cannot setup http server, camConfig or camStates is null");
            return;
        }

        if (camConfig.isSmartHomeActiveAndEnabled() || camConfig.isIpCamEnabled() ) {
            if (hlsServer == null) {
                Log2.rootTree.d("Starting hls server");
                try {
                    hlsServer = new HlsServer(context, camConfig, camStates, this);
                } catch (Exception e) {
                    Log2.rootTree.e(e,"Error starting HTTP server: %s", e.getMessage());
                }
            }
        } else {
            if (hlsServer != null) {
                Log2.rootTree.d( "Stopping hls server");
                hlsServer.stopServerSync();
                hlsServer = null;
            }
        }
    }

    /**
     * Like setupHlsServer, but driven by the IP-cam setting alone, and the server must be started
     * explicitly after it is constructed.
     */
    public void setupRtspServer() {
        if (camConfig == null || camStates == null) {
            Log2.rootTree.e("Cannot setup rtsp server, camConfig or camStates is null");
            return;
        }

        if (camConfig.isIpCamEnabled()) {
            if (rtspServer == null) {
                Log2.rootTree.d( "Starting rtsp server");
                rtspServer = new RtspServer(context, camConfig, camStates, this);
                rtspServer.start();
            }
        } else {
            if (rtspServer != null) {
                Log2.rootTree.d( "Stopping rtsp server");
                rtspServer.stop();
                rtspServer = null;
            }
        }
    }

    /**
     * Routes changes to the one session that holds the camera. They are ignored during a WebRTC
     * call. Otherwise they go to the HLS server, the RTSP server, the motion capturer, or finally
     * a torch session, in that order.
     */
    public void setCameraSettings(CameraSettingsManager.SettingsChanges changes, boolean notification){
        checkIsOnValidThread();

        if (changes.hasChanges()) {
            if (camStates.getCurrentCameraSession() == CameraSessionType.WEBRTC && camRtcCall != null) {
                // settings are not applied during a running RTC call
            } else {
                // change camera settings of current running services
                if (camStates.getCurrentCameraSession() == CameraSessionType.HLS && hlsServer != null) {
                    hlsServer.setCameraSettings(changes);
                } else if (camStates.getCurrentCameraSession() == CameraSessionType.RTSP && rtspServer != null) {
                    rtspServer.setCameraSettings(changes);
                } else if (motionCapturer != null) {
                    // For example, if the recording method changes while the config now asks for
                    // video, the image capturer is released and a MotionCapturer2 starts detecting
                    // in its place.
                    if (changes.recordingMethodChanged) {
                        // we need to switch imageMotionCapturer - video MotionCapturer
                        motionCapturer.release();
                        if (camConfig.isMotionDetectionVideo()) {
                            motionCapturer = new MotionCapturer2(context, camConfig, cameraStorage, camStates, this);
                        } else {
                            motionCapturer = new ImageMotionCapturer(context, camConfig, cameraStorage, camStates, this);
                        }
                        motionCapturer.startDetection();
                    } else {
                        motionCapturer.setCameraSettings(changes);
                        // When notification is true, the capturer also resets its last blurred
                        // bitmap.
                        if (notification) {
                            motionCapturer.resetLastBlurredBitmap();
                        }
                    }
                } else {
                    // test if there is torchSession that needs to be renewed with changes
                    if (torchSession != null && (changes.cameraNoChanged || changes.torchChanged) ) {
                        stopCameraTorchSession();
                        if (camConfig.isTorchCurrentlyOn()) {
                            startCameraTorchSession();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMotionDetected() {
        // Handled on the handler's thread; nothing is done here directly.
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(CameraThread.MSG_ON_MOTION_DETECTED);
        }
    }

    /**
     * Turns the camera off by posting a configuration order to mainHandler rather than changing
     * camConfig here. The message is a JSON object with objType "newCameraConfig", monitorId
     * "self" and newConfig holding turnedOn false.
     */
    @Override
    public void onAlarmsCounterLimit() {
        Log2.rootTree.d("Day alarms counter is over motion detection off limit");
        EventLogUploader.getInstance(context).writeEvent((byte) 1, (byte) 5,
                new String[]{Integer.toString(AppConfig.getInstance().CAMERA_DAY_ALARMS_MOTION_OFF())});

        JSONObject newConfig = new JSONObject();
        CameraUtils.jsonPut(newConfig, "turnedOn", Boolean.FALSE);

        JSONObject configMsg = new JSONObject();
        CameraUtils.jsonPut(configMsg, "objType", "newCameraConfig");
        CameraUtils.jsonPut(configMsg, "monitorId", "self");
        CameraUtils.jsonPut(configMsg, "newConfig", newConfig);

        Message msg = mainHandler.obtainMessage(CameraThread.MSG_ORDER);
        msg.obj = configMsg;
        mainHandler.sendMessage(msg);
    }

    @Override
    public void onStreamingStarted() {
    }

    @Override
    public void onStreamingStopped() {
        // The RTSP end is forwarded as a message, so onRtspSessionFinished runs later on the
        // handler's thread.
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(CameraThread.MSG_FINISH_RTSP_SESSION);
        }
    }

    @Override
    public void onStreamingRequest(String mediaParams) {
        // The RTSP server's request is passed on in a Bundle under the key "params".
        if (mainHandler == null) return;
        Message m = mainHandler.obtainMessage(CameraThread.MSG_QUEUE_RTSP_SESSION);
        Bundle bundle = new Bundle();
        bundle.putString("params", mediaParams);
        m.setData(bundle);
        mainHandler.sendMessage(m);
    }

    @Override
    public void onHlsLiveStreamRequest(String mediaParams, ClientLiveSession.ClientType clientType) {
        // Both values go into the Bundle: parameters under "params" and the client type as a
        // Serializable under "clientType".
        if (mainHandler == null) return;
        Message m = mainHandler.obtainMessage(CameraThread.MSG_QUEUE_HLS_SESSION);
        Bundle bundle = new Bundle();
        bundle.putString("params", mediaParams);
        bundle.putSerializable("clientType", clientType);
        m.setData(bundle);
        mainHandler.sendMessage(m);
    }

    @Override
    public void onHlsLiveStreamFinished() {
        mainHandler.sendEmptyMessage(CameraThread.MSG_HLS_SESSION_FINISHED);
    }

    /**
     * After an HLS stream stops, a parked WEBRTC or RTSP request is started. With nothing parked,
     * the final close check runs.
     */
    public void onHlsSessionFinished() {
        checkIsOnValidThread();
        Log2.rootTree.d("HLS live stream announcing its done");
        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 20);

        camConfig.setTorchIsCurrentlyOn(camConfig.isTorchCurrentlyOn());
        // An early return leaves the parked request and the session kind in camStates as they
        // were.
        if (CameraStates.getTimeToFinishValue() > 0) {
            // a finish is pending, no new session is started
            return;
        }
        if (waitingSession == CameraSessionType.WEBRTC && waitingSessionData instanceof RtcWaitingSession) {
            RtcWaitingSession waitingRtc = (RtcWaitingSession)waitingSessionData;
            startRtcCall(RtcWaitingSession.getConnectionParams(waitingRtc), RtcWaitingSession.getSignalingParams(waitingRtc));
        } else if (waitingSession == CameraSessionType.RTSP) {
            startRtspSession(RtspWaitingSession.getMediaParams((RtspWaitingSession)waitingSessionData));
        } else {
            finalSessionCloseCheck();
        }
    }

    /**
     * After an RTSP stream stops, a parked WEBRTC or HLS request is started. With nothing parked,
     * the final close check runs.
     */
    public void onRtspSessionFinished() {
        checkIsOnValidThread();
        Log2.rootTree.d("RTSP session announcing its done");
        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 20);

        camConfig.setTorchIsCurrentlyOn(camConfig.isTorchCurrentlyOn());
        if (CameraStates.getTimeToFinishValue() > 0) {
            // a finish is pending, no new session is started
            return;
        }
        if (waitingSession == CameraSessionType.WEBRTC && waitingSessionData instanceof RtcWaitingSession) {
            Log2.rootTree.d("Connecting RTC after interrupting RTSP call");
            RtcWaitingSession waitingRtc = (RtcWaitingSession)waitingSessionData;
            startRtcCall(RtcWaitingSession.getConnectionParams(waitingRtc), RtcWaitingSession.getSignalingParams(waitingRtc));
        } else if (waitingSession == CameraSessionType.HLS && waitingSessionData instanceof HlsWaitingSession) {
            Log2.rootTree.d("Connecting HLS after interrupting RTSP call");
            HlsWaitingSession waitingHls = (HlsWaitingSession)waitingSessionData;
            startHlsSession(HlsWaitingSession.getMediaParams(waitingHls), HlsWaitingSession.getClientType(waitingHls));
        } else {
            finalSessionCloseCheck();
        }
    }

    @Override
    public void onError(Exception e, int errorCode) {
    }

    /**
     * Reports the call's end and does not touch camRtcCall itself. The reason travels in arg1 of
     * MSG_RTC_SESSION_FINISHED, and the message is posted only while the handler's looper thread
     * is alive.
     */
    @Override
    public void onRtcCallDone(int reason) {
        Log2.rootTree.d("RTC call done");
        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 17, new String[]{Integer.toString(reason)});

        camConfig.setTorchIsCurrentlyOn(camConfig.isTorchCurrentlyOn());
        if (CameraStates.getTimeToFinishValue() != 0) {
            // a finish is pending, the main handler is not notified
            return;
        }
        if (mainHandler != null && mainHandler.getLooper().getThread().isAlive()) {
            Message m = mainHandler.obtainMessage(CameraThread.MSG_RTC_SESSION_FINISHED);
            m.arg1 = reason;
            mainHandler.sendMessage(m);
        }
    }

    /**
     * camRtcCall is cleared first so the replayed start and isAllSessionsClosed see the camera as
     * free.
     */
    public void rtcCallFinished(int reason) {
        checkIsOnValidThread();
        camRtcCall = null;
        if (CameraStates.getTimeToFinishValue() > 0) {
            // a finish is pending, no new session is started
            return;
        }
        // Reconnecting another WebRTC call keeps appSettings.rtcDataIn. Any other outcome clears
        // it under the same lock the object is synchronized on.
        if (waitingSession == CameraSessionType.WEBRTC && waitingSessionData instanceof RtcWaitingSession) {
            Log2.rootTree.d("Connecting RTC to the monitor who interrupted previous call");
            RtcWaitingSession waitingRtc = (RtcWaitingSession)waitingSessionData;
            startRtcCall(RtcWaitingSession.getConnectionParams(waitingRtc), RtcWaitingSession.getSignalingParams(waitingRtc));
        } else {
            synchronized (appSettings.rtcDataIn) {
                appSettings.rtcDataIn.clear();
            }
            if (waitingSession == CameraSessionType.HLS && waitingSessionData instanceof  HlsWaitingSession) {
                HlsWaitingSession waitingHls = (HlsWaitingSession)waitingSessionData;
                startHlsSession(HlsWaitingSession.getMediaParams(waitingHls), HlsWaitingSession.getClientType(waitingHls));
            } else if (waitingSession == CameraSessionType.RTSP && waitingSessionData instanceof  RtspWaitingSession) {
                startRtspSession(RtspWaitingSession.getMediaParams((RtspWaitingSession)waitingSessionData));
            } else {
                finalSessionCloseCheck();
            }
        }
    }

    /**
     * Only the image capturer keeps a large bitmap to free; a video capturer or no capturer leaves
     * nothing to do.
     */
    public void releaseTimestampInImage() {
        if (motionCapturer != null) {
            if (motionCapturer instanceof ImageMotionCapturer) {
                ( (ImageMotionCapturer)motionCapturer ).releaseLargeImageBitmap();
            }
        }
    }

    /**
     * Server start and stop events are not used by this controller.
     */
    @Override
    public void onServerStarted() {

    }

    @Override
    public void onServerStopped() {

    }
}
