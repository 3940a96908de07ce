package cz.renrotix.securitycamera.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.monitor.AlertsActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.VideoMedia;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CallListener;
import unnamed.CamRtcCall;
import unnamed.CameraStates;
import unnamed.CameraStorage;
import unnamed.CameraUtils;
import unnamed.FileStorage;
import unnamed.StringHolder;
import unnamed.CameraSettingsManager;
import unnamed.IceServerDecoder;
import unnamed.RoomSessionInfo;
import unnamed.RtcOffer;
import unnamed.ViewIds;

/**
 * Live view (L1-L3) and the camera's side of it (B5, B6, F3). Camera and monitor run in one
 * process here and share the app's incoming RTC queue, which is keyed by room: the camera joins
 * the monitor's session under its own room key, and the test, as the FCM relay between two
 * devices, hands each relayed message to the other side's FcmDataService under that side's key
 * and role.
 */
@org.robolectric.annotation.Config(shadows = AppTestBase.CameraLens.class)
public class LiveViewTest extends AppTestBase {
    private static final String CAMERA_ID = "cam-1";
    private static final String MONITOR_ID = "mon-1";
    private static final String CAMERA_ROOM_SUFFIX = "-camera";

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<CamRtcCall> cameraCalls = new ArrayList<>();
    private int relayedToCamera;
    private int relayedToMonitor;
    private String monitorRoom;
    private CameraSettingsManager cameraConfig;


    @After
    public void hangUp() {
        for (CamRtcCall call : cameraCalls) call.disconnect(0);
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // --- L1 / B5 ----------------------------------------------------------------------------

    @Test
    public void liveViewFromCameraBoxConnectsAndCameraFramesReachTheMonitorRenderer() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        JSONObject order = answerStartRtcCall();
        assertEquals("HD", order.getString("hdVideoLevel"));

        SurfaceViewRenderer renderer = monitor.findViewById(ViewIds.fullscreen_video_view);
        relayUntil(() -> renderer.getFramesReceived() > 0);

        assertTrue("frames reached the monitor's renderer", renderer.getFramesReceived() > 0);
        assertEquals(View.GONE, monitor.findViewById(ViewIds.rtccall_start_box).getVisibility());
    }

    // --- L2 ---------------------------------------------------------------------------------

    @Test
    public void torchNightVisionZoomAndIntercomGoToTheCameraOverTheDataChannel() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        answerStartRtcCall();
        relayUntil(() -> cameraState(monitor) != null);

        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_torch));
        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_night_vision));
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        monitor.new TapListener().onDoubleTap(tap);
        int zoomMax = cameraState(monitor).zoomMax;
        waitFor(() -> cameraConfig.isTorchCurrentlyOn() && cameraState(monitor).zoomValue == Math.min(zoomMax, 400)
                && monitor.nightVisionMenu.isEnabled());

        assertTrue("camera torch on", cameraConfig.isTorchCurrentlyOn());
        assertTrue("monitor sees torch on", cameraState(monitor).torchOn);
        assertTrue("camera night vision on", org.webrtc.VideoCapturer.nightVisionValues.nvOn);
        assertEquals(Math.min(zoomMax, 400), cameraState(monitor).zoomValue);

        // intercom (the user chose earlier not to be warned again): the camera's speaker goes to
        // full volume while the monitor talks, and back after
        android.media.AudioManager audio = context.getSystemService(android.media.AudioManager.class);
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
        context.getSharedPreferences("uid-1", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("intercomNoWarnAgain", true).commit();
        monitor.onIntercomStart();
        waitFor(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == max);
        assertEquals(max, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        monitor.onIntercomStop();
        waitFor(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 3);
        assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    /**
     * Recording the live video: the encoder gets ready with the first frames and starts on the
     * record button. (Stopping closes the output file descriptor, which Robolectric cannot do on
     * this JVM without opening java.io to it; see the report.)
     */
    // --- L3 ---------------------------------------------------------------------------------

    @Test
    public void demoCameraLiveViewShowsSimulatedFrames() throws Exception {
        MonRtcDemoActivity demo = startDemoLiveView();

        assertEquals(View.GONE, demo.findViewById(ViewIds.rtccall_start_box).getVisibility());
        ViewGroup screen = demo.findViewById(ViewIds.activity_mon_rtc_call);
        assertNotNull("a simulated camera frame is shown", ((ImageView) screen.getChildAt(0)).getDrawable());
    }

    /** The session time limit (5 min unpaid): a warning 30 s before, prolonging, then the end. */
    @Test
    public void sessionTimeoutWarnsCanBeProlongedAndThenEndsTheCall() throws Exception {
        MonRtcDemoActivity demo = startDemoLiveView();

        ShadowLooper.idleMainLooper(4 * 60 + 30, TimeUnit.SECONDS);
        Snackbar warning = MonRtcDemoActivity.getTimeoutSnackbar(demo);
        assertNotNull("timeout warning shown 30 s before the limit", warning);
        warning.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse("prolonged call goes on", demo.isFinishing());

        ShadowLooper.idleMainLooper(4 * 60, TimeUnit.SECONDS);
        assertTrue("call ends when the countdown runs out", demo.isFinishing());
    }

    private MonRtcDemoActivity startDemoLiveView() throws Exception {
        setUpBackend(null);
        // the demo camera's pictures on the backend's storage
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        for (String code : new String[]{"a0--", "a0-t", "a0n-", "a0nt", "a1--", "a1-t", "a1n-", "a1nt"}) {
            String name = "img_base_" + code + "_1280x960.jpg";
            com.google.android.gms.tasks.Task<?> upload = FirebaseStorage.getInstance().getReference()
                    .child("000000demo").child(name).putBytes(jpeg.toByteArray());
            waitFor(upload::isComplete);
        }

        Intent toDemo = videoActionOfCameraBox(monitorScreen -> {
            waitFor(() -> monitorScreen.findViewById(ViewIds.mon_instructions_frame).getVisibility() == View.VISIBLE);
            monitorScreen.findViewById(ViewIds.mon_instructions_demo_btn).performClick();
        });
        assertEquals(MonRtcDemoActivity.class.getName(), toDemo.getComponent().getClassName());
        ActivityController<MonRtcDemoActivity> demo = Robolectric.buildActivity(MonRtcDemoActivity.class, toDemo).setup();
        controllers.add(demo);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // offer, answer and connection steps of the demo
        return demo.get();
    }

    // --- rules of the monitor's call screen ---------------------------------------------------

    /** Past the HD time limit the monitor asks the camera for SD, whatever the camera offers. */
    @Test
    public void hdTimeLimitMakesTheCallAskForSdVideo() throws Exception {
        setUpBackend(cameraDoc(200, "AHD"));
        Intent toCall = videoActionOfCameraBox().putExtra(MonRtcCallActivity.EXTRA_HD_TIME_LIMIT, true);
        controllers.add(Robolectric.buildActivity(MonRtcCallActivity.class, toCall).setup());
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty());

        JSONObject order = FunctionsServer.calls("jsonForCameraC").get(0).data;
        assertEquals("startRtcCall", order.getString("objType"));
        assertEquals("SD", order.getString("hdVideoLevel"));
    }

    /**
     * The camera's state messages: nothing counts before "cameraStarted"; without a zoom list the
     * steps run from 100 to zoomMax by 5; a missing night-vision flag means supported.
     */
    @Test
    public void cameraStateMessagesOnTheDataChannelAreParsed() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));

        monitor.onDataChannelString("{\"torchOn\":true}");
        assertNull("torch state before cameraStarted is ignored", cameraState(monitor));
        monitor.onDataChannelString("{\"cameraStarted\":{\"torchSupported\":true,\"zoomMax\":120,\"cameraNo\":0}}");
        monitor.onDataChannelString("{\"torchOn\":true}");
        monitor.onDataChannelString("not json");

        CameraVideoCapturer.StartupValues state = cameraState(monitor);
        assertEquals(java.util.Arrays.asList(100, 105, 110, 115, 120), state.zoomValues);
        assertTrue(state.nightVisionSupported);
        assertFalse(state.freeZoom);
        assertTrue(state.torchOn);
    }

    // --- B6 / F3 ------------------------------------------------------------------------------

    @Test
    public void cameraServesStoredAlertVideoToMonitorsDataSession() throws Exception {
        setUpBackend(cameraDoc(200, "AHD"));
        String alarmId = "20261214_101500";
        byte[] clip = storeAlertVideo(alarmId);

        List<AlertsActivity.MediaFileResult> results = new ArrayList<>();
        CameraCallSession session = openDataSession(results);
        try {
            session.requestMediaFile(videoJob(alarmId), 1);
            relayUntil(() -> !results.isEmpty());
        } finally {
            session.finish();
        }

        assertEquals(1, results.size());
        assertTrue("download resolved as success", results.get(0).success());
        File cached = new File(CameraUtils.getMonAlarmVideosCacheDir(context, CAMERA_ID, alarmId),
                CameraUtils.getAlarmVideoFileName(alarmId, false));
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(cached.toPath()));
    }

    /**
     * The request queue: a job that may not wait (timeout index 0) fails at once while the
     * channel is not open; queued jobs go out once it opens; a file the camera lacks fails
     * without holding up the next one.
     */
    @Test
    public void fileRequestQueueFailsWhatCannotBeServedAndGoesOn() throws Exception {
        setUpBackend(cameraDoc(200, "AHD"));
        storeAlertVideo("20261214_101500");

        List<AlertsActivity.MediaFileResult> results = new ArrayList<>();
        CameraCallSession session = openDataSession(results);
        AlertsActivity.MediaFileJob noWait = videoJob("20261214_090000");
        AlertsActivity.MediaFileJob missing = videoJob("20261214_100000");
        AlertsActivity.MediaFileJob stored = videoJob("20261214_101500");
        try {
            session.requestMediaFile(noWait, 0);
            assertEquals(1, results.size());
            session.requestMediaFile(missing, 1);
            session.requestMediaFile(stored, 1);
            relayUntil(() -> results.size() == 3);
        } finally {
            session.finish();
        }

        Map<AlertsActivity.MediaFileJob, Boolean> outcome = new HashMap<>();
        for (AlertsActivity.MediaFileResult r : results) outcome.put(r.job(), r.success());
        assertEquals(Boolean.FALSE, outcome.get(noWait));
        assertEquals(Boolean.FALSE, outcome.get(missing));
        assertEquals(Boolean.TRUE, outcome.get(stored));
    }

    /** An alert video as the camera stores it after a detection. */
    private byte[] storeAlertVideo(String alarmId) {
        byte[] clip = new byte[70000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        assertNotNull(FileStorage.getInstance(context).saveAlarmVideo(new byte[][]{clip}, alarmId, null, false));
        return clip;
    }

    private static AlertsActivity.MediaFileJob videoJob(String alarmId) {
        return new AlertsActivity.MediaFileJob(2, new VideoMedia(alarmId, new StringHolder("640x480;10.0;0;00")));
    }

    /** The monitor's data session to the camera (F3), answered by the camera's data call (B6). */
    private CameraCallSession openDataSession(List<AlertsActivity.MediaFileResult> results) throws Exception {
        CameraCallSession session = new CameraCallSession(context, CAMERA_ID, 200, null, new int[]{0, 20000, 30000},
                new CallListener() {
                    @Override
                    public void onMediaDownloadResult(AlertsActivity.MediaFileResult result) { results.add(result); }

                    @Override
                    public void onRtcConnectionProgress(int percentProgress) { }
                });
        JSONObject order = answerOrder("startRtcDataCall",
                new CameraStorage(context, CameraStates.getInstance(context), null, "Garden"));
        assertEquals(MONITOR_ID, order.getString("monitorId"));
        return session;
    }

    // --- helpers ------------------------------------------------------------------------------

    private static CameraVideoCapturer.StartupValues cameraState(MonRtcCallActivity monitor) {
        try {
            java.lang.reflect.Field f = MonRtcCallActivity.class.getDeclaredField("cameraStateValues");
            f.setAccessible(true);
            return (CameraVideoCapturer.StartupValues) f.get(monitor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Map<String, Object> cameraDoc(int appCode, String liveFeedOptions) {
        Map<String, Object> status = new HashMap<>();
        status.put("appCode", appCode);
        status.put("online", true);
        status.put("on", true);
        Map<String, Object> settings = new HashMap<>();
        settings.put("camerasList", "0");
        settings.put("cameraNo", 0);
        settings.put("lf", liveFeedOptions);
        Map<String, Object> cam = new HashMap<>();
        cam.put("userId", "uid-1");
        cam.put("fbToken", "camera-device-token");
        cam.put("name", "Garden");
        cam.put("status", status);
        cam.put("settings", settings);
        return cam;
    }

    /** Program start as a monitor, the camera box's video action, and the call screen it opens. */
    private MonRtcCallActivity startLiveViewFromCameraBox(Map<String, Object> camera) throws Exception {
        setUpBackend(camera);
        Intent toCall = videoActionOfCameraBox();
        assertEquals(MonRtcCallActivity.class.getName(), toCall.getComponent().getClassName());
        ActivityController<MonRtcCallActivity> call = Robolectric.buildActivity(MonRtcCallActivity.class, toCall).setup();
        controllers.add(call);
        return call.get();
    }

    private interface MonitorStep {
        void run(MonitorActivity monitorScreen) throws Exception;
    }

    private Intent videoActionOfCameraBox() throws Exception {
        return videoActionOfCameraBox(monitorScreen -> { });
    }

    /** Starts the program as the monitor and taps the video button of the first camera box. */
    private Intent videoActionOfCameraBox(MonitorStep before) throws Exception {
        Application app = (Application) context;
        controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        Intent toMonitor = shadowOf(app).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), toMonitor.getComponent().getClassName());
        ActivityController<MonitorActivity> monitorScreen = Robolectric.buildActivity(MonitorActivity.class, toMonitor).setup();
        controllers.add(monitorScreen);
        before.run(monitorScreen.get());
        RecyclerView list = monitorScreen.get().findViewById(ViewIds.mon_recycler);
        waitFor(() -> list.findViewById(ViewIds.monitor_btn_video) != null);
        list.findViewById(ViewIds.monitor_btn_video).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** One user with this camera and this monitor device, as the sign-in and pairing leave them. */
    private void setUpBackend(Map<String, Object> camera) {
        signIn();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setCameraId(CAMERA_ID);
        settings.setMonitorId(MONITOR_ID);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if (camera != null) db.collection("cameras").document(CAMERA_ID).set(camera);
        Map<String, Object> mon = new HashMap<>();
        mon.put("userId", "uid-1");
        mon.put("fbToken", "monitor-device-token");
        db.collection("monitors").document(MONITOR_ID).set(mon);
        addCameraHardware();
    }

    private static void addCameraHardware() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The camera's side of the startRtcCall order that the monitor sent through the backend:
     * the session as MessageHandler builds it, answered by a CamRtcCall.
     */
    private JSONObject answerStartRtcCall() throws Exception {
        return answerOrder("startRtcCall", null);
    }

    /**
     * The camera's answer to the order (startRtcCall or startRtcDataCall, mode "D") that the
     * monitor sent through the backend: the session as MessageHandler builds it, served by a
     * CamRtcCall.
     */
    private JSONObject answerOrder(String objType, CameraStorage storage) throws Exception {
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty()
                && FunctionsServer.calls("jsonForCameraC").get(0).reply != null);
        FunctionsServer.Call start = FunctionsServer.calls("jsonForCameraC").get(0);
        JSONObject order = start.data;
        assertEquals(objType, order.getString("objType"));
        monitorRoom = order.getString("sessionNo");
        String mode = storage != null ? "D" : order.optString("hdVideoLevel");
        RoomSessionInfo session = new RoomSessionInfo(order.getString("monitorId"), monitorRoom + CAMERA_ROOM_SUFFIX,
                order.optString("userId"), order.optString("userName"), mode, order.optInt("monitorAppCode"), false);
        RtcOffer offer = new RtcOffer(IceServerDecoder.getDecodedIces(start.reply.getJSONArray("iceServers")), null);
        cameraConfig = new CameraSettingsManager(context, true);
        assertTrue("camera list loaded", cameraConfig.isCameraVectorsLoaded());
        cameraCalls.add(new CamRtcCall(context, session, offer, cameraConfig, storage, false, reason -> { }));
        relayedToCamera = 1;
        return order;
    }

    /** Relays signalling between the two sides until the condition holds. */
    private void relayUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            waitFor(() -> relayPending() || condition.getAsBoolean());
            relay();
        }
        waitFor(condition);
    }

    private boolean relayPending() {
        return FunctionsServer.calls("jsonForCameraC").size() > relayedToCamera
                || FunctionsServer.calls("jsonForMonitorC").size() > relayedToMonitor;
    }

    private void relay() throws Exception {
        List<FunctionsServer.Call> toCamera = FunctionsServer.calls("jsonForCameraC");
        for (; relayedToCamera < toCamera.size(); relayedToCamera++) {
            JSONObject data = toCamera.get(relayedToCamera).data;
            // (a message the camera sent while the shared role was "monitor" is addressed wrongly; dropped)
            if ("rtcMsgToCamera".equals(data.optString("objType")) && CAMERA_ID.equals(data.optString("cameraId"))) {
                deliver(1, new JSONObject(data.toString()).put("sessionNo", data.getString("sessionNo") + CAMERA_ROOM_SUFFIX));
            }
        }
        List<FunctionsServer.Call> toMonitor = FunctionsServer.calls("jsonForMonitorC");
        for (; relayedToMonitor < toMonitor.size(); relayedToMonitor++) {
            JSONObject data = toMonitor.get(relayedToMonitor).data;
            if ("rtcMsgToMonitor".equals(data.optString("objType"))) {
                deliver(2, new JSONObject(data.toString()).put("sessionNo", monitorRoom));
            }
        }
    }

    /** Hands a relayed message to the receiving side's messaging service, as FCM does. */
    private void deliver(int receiverRole, JSONObject json) {
        AppSettings.getInstance(context).setIAm(receiverRole);
        Map<String, String> data = new HashMap<>();
        data.put("jsonData", json.toString());
        FcmDataService service = Robolectric.buildService(FcmDataService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("device").setData(data).build());
    }
}
