/*
 * Drives a running camera end to end under Robolectric. Each test registers a camera and starts it
 * through MainActivity and CameraService. It then feeds JSON orders to
 * FcmDataService.onMessageReceived and polls Firestore, the realtime database, Firebase Storage,
 * local files or the FunctionsServer call log until the order's effect appears. StillCamera
 * answers every takePicture with one JPEG and counts the shots. DeviceLocation gives the app proxy
 * location clients and lets a test push fixes to the callback the app registered. That static
 * shadow state is shared by all tests and is reset in stopCamera, which also waits for the camera
 * thread to reach state 0.
 */
package cz.renrotix.securitycamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;


import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CameraSessionController.CameraSessionType;
import unnamed.CameraStates;
import unnamed.CameraUtils;
import unnamed.FileStorage;

/**
 * Orders of monitors to a running camera as FcmDataService receives them, and the
 * camera's report of a new location: a signed-in camera user whose CameraService
 * MainActivity started, its thread answering each order.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraOrdersTest.StillCamera.class, CameraOrdersTest.DeviceLocation.class, AppTestBase.CameraLens.class},
        instrumentedPackages = "com.google.android.gms.location")
public class CameraOrdersTest extends AppTestBase {

    /** The test device's camera: every picture is the same still scene. */
    @Implements(Camera.class)
    public static class StillCamera extends ShadowCamera {
        /**
         * Static, so it counts shots across every Camera instance and every test; tests compare
         * against a snapshot, and stopCamera resets it to 0.
         */
        static final AtomicInteger taken = new AtomicInteger();
        /**
         * Robolectric injects the shadowed Camera here, so the callback receives the same object
         * the app called takePicture on.
         */
        @RealObject private Camera camera;

        /**
         * Only the jpeg callback is served; the shutter and raw callbacks are never invoked.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The count rises before the picture is delivered, so a wait on taken > 0 can pass
            // before the app has handled that picture.
            taken.incrementAndGet();
            if (jpeg != null) jpeg.onPictureTaken(scene(), camera);
        }
    }

    /** The device's location service (Play services, which this JVM lacks): the test feeds the fixes. */
    @Implements(LocationServices.class)
    public static class DeviceLocation {
        /**
         * Volatile because the app thread registers the callback while the test thread reads it in
         * runUntil and fix.
         */
        static volatile LocationCallback callback;
        static volatile Looper looper;

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            // Every SettingsClient method returns an already completed Task with a null result, so
            // any settings check the app awaits succeeds at once.
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        // Matches only the overload whose second argument is a LocationCallback
                        // (request, callback, looper); any other call just gets a completed Task.
                        if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                            callback = (LocationCallback) args[1];
                            // With no looper given, the callback is tied to the looper of the
                            // thread making the request.
                            looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                        } else if (method.getName().equals("removeLocationUpdates") && args[0] == callback) {
                            callback = null;
                        }
                        return Tasks.forResult(null);
                    });
        }

        /** A fix of the device, delivered on the looper the app asked for. */
        static void fix(double lat, double lon, float accuracy) {
            // A plain Location carrying only position and accuracy; time and other fields keep
            // their defaults.
            Location location = new Location("fused");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(accuracy);
            // Captured now, so the posted delivery goes to the callback registered when fix was
            // called, even if it is replaced or removed before the handler runs.
            LocationCallback target = callback;
            // Delivery is posted rather than called directly, so the app sees the fix only when
            // that looper processes its queue, in the order fixes were made.
            new Handler(looper).post(() -> target.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        }
    }

    // Null when no camera was started or after stopCameraCleanly has destroyed it, so stopCamera
    // skips the teardown then.
    private ServiceController<CameraService> service;
    private String cameraId;
    // Only the ping and connection test creates this local upload endpoint.
    private HttpServer uploads;

    @After
    public void stopCamera() throws InterruptedException {
        // Stops at once with no grace period for exchanges still running.
        if (uploads != null) uploads.stop(0);
        if (service != null) {
            // Any RuntimeException from a service already partly torn down is swallowed so the
            // wait for the thread below still runs.
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
            }
            // Waits until the camera thread reports state 0, so a thread from this test cannot act
            // while the next test runs.
            runUntil(() -> CameraStates.getCameraThreadState() == 0);
        }
        StillCamera.taken.set(0);
        DeviceLocation.callback = null;
    }

    // ------------------------------------------------------------------ orders

    /** sendHotImage: the running camera takes a new hot image; a camera that finished cleanly only beats its heart. */
    @Test
    public void sendHotImageTakesANewImageOrUpdatesTheHeartbeat() throws Exception {
        startCamera();
        // the hot image of the start is stored; the monitors' copy is cleared for this test
        runUntil(() -> status("hotImage") != null);
        // Clears the stored hot image so that the next wait detects only a value written by the
        // order, not the one stored at start.
        awaitTask(camera().update("status.hotImage", null));
        // Snapshot of the shot count, so the check below proves the order took a new picture.
        int taken = StillCamera.taken.get();

        fcm("{\"objType\":\"sendHotImage\",\"monitorId\":\"mon-1\"}");
        runUntil(() -> status("hotImage") != null);
        assertTrue(StillCamera.taken.get() > taken);
        String hot = (String) status("hotImage");
        // The name has the same day_time form the alarm tests build, e.g. yesterday + "_101500":
        // eight digits, underscore, six digits.
        assertTrue(hot, hot.matches("\\d{8}_\\d{6}"));

        // the camera stops cleanly; in mixed mode the heartbeat order marks it online again
        stopCameraCleanly();
        // One hour back (3,600,000 ms), so the later check proves the order wrote a newer
        // heartbeat.
        Date stale = new Date(System.currentTimeMillis() - 3_600_000L);
        // Marks the camera offline with the stale heartbeat so that both fields must change for
        // the assertions to pass.
        awaitTask(camera().update("status.online", false, "status.heartBeat", new Timestamp(stale)));
        AppSettings.getInstance(context).setCameraOperationMode(2);
        fcm("{\"objType\":\"sendHotImage\",\"monitorId\":\"mon-1\"}");
        waitFor(() -> Boolean.TRUE.equals(status("online")));
        assertEquals(Boolean.TRUE, status("online"));
        assertTrue(((Timestamp) status("heartBeat")).toDate().after(stale));
    }

    /** deleteAlarms: alerts removed by timestamp (image and video), a whole day, then the days over the limit. */
    @Test
    public void deleteAlarmsRemovesTheCamerasStoredAlerts() throws Exception {
        startCamera();
        String yesterday = CameraUtils.getTimeStampDayPartOfRelativeDay(-1);
        String today = CameraUtils.getTimeStampDayPart();
        FileStorage storage = FileStorage.getInstance(context);
        // Returns two files, and both must be removed by the timestamp order; the small blank
        // bitmap is passed as the second argument.
        File[] image = storage.saveAlarmImage(scene(), small(), yesterday + "_101500", null, null, false);
        File[] video = storage.saveAlarmVideo(new byte[][]{new byte[3000]}, yesterday + "_111500", null, false);
        // Same day as the others but not named by the first two orders, so it must survive them
        // and fall only to the over-limit order.
        File[] kept = storage.saveAlarmVideo(new byte[][]{new byte[3000]}, yesterday + "_121500", null, false);
        File[] day = storage.saveAlarmVideo(new byte[][]{new byte[3000]}, today + "_010000", null, false);
        assertTrue(image[0].exists() && image[1].exists() && video[0].exists() && day[0].exists());

        fcm("{\"objType\":\"deleteAlarms\",\"monitorId\":\"mon-1\",\"timeStamps\":[\"" + yesterday + "_101500\"],"
                + "\"tsVideos\":[\"" + yesterday + "_111500\"]}");
        // Waits on the video only; the image files are asserted afterwards, so this relies on them
        // being gone by the time the video is.
        runUntil(() -> !video[0].exists());
        assertFalse(image[0].exists());
        assertFalse(image[1].exists());
        assertFalse(video[0].exists());
        assertTrue(kept[0].exists());

        fcm("{\"objType\":\"deleteAlarms\",\"monitorId\":\"mon-1\",\"wholeDays\":[\"" + today + "\"]}");
        runUntil(() -> !day[0].exists());
        // Deleting a whole day also removes that day's directory, not just its files.
        assertFalse(day[0].getParentFile().exists());
        assertTrue(kept[0].exists());

        // over the user's limit: every day up to the one named goes
        fcm("{\"objType\":\"deleteAlarms\",\"monitorId\":\"mon-1\",\"wholeDays\":[\"" + yesterday + "\"],\"overLimit\":true}");
        runUntil(() -> !kept[0].exists());
        assertFalse(kept[0].exists());
    }

    /** pauseDetection: detection stops for the pause, the status tells until when, then it runs again. */
    @Test
    public void pauseDetectionStopsDetectionForThePause() throws Exception {
        startCamera();
        // Detection must be running first, otherwise a NONE session after the order would not
        // prove the pause stopped it.
        runUntil(() -> states().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);

        fcm("{\"objType\":\"pauseDetection\",\"monitorId\":\"mon-1\",\"pauseSec\":20}");
        // pausedUntil() > 0 excludes both an absent field (-1) and a zero timestamp, so this waits
        // for a real pause end in the status.
        runUntil(() -> states().getCurrentCameraSession() == CameraSessionType.NONE
                && pausedUntil() > 0);
        assertEquals(CameraSessionType.NONE, states().getCurrentCameraSession());
        assertTrue(pausedUntil() > System.currentTimeMillis());

        // Detection must come back by itself after the 20-second pause, with no further order.
        runUntil(() -> states().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);
        assertEquals(CameraSessionType.MOTION_DETECTION, states().getCurrentCameraSession());
        // After the pause, the status field is set to a timestamp of epoch 0, not removed (removal
        // would give -1).
        runUntil(() -> pausedUntil() == 0);
        assertEquals(0, pausedUntil());
    }

    /** sendStateLogs: the camera's connection history of the days kept goes to the states database. */
    @Test
    public void sendStateLogsWritesTheConnectionHistory() throws Exception {
        startCamera();
        // the camera logs its connection 10 s after its start
        File log = new File(new File(context.getFilesDir(), "LogsStates"), CameraUtils.getTimeStampDayPart() + ".log");
        runUntil(() -> log.length() > 0);
        fcm("{\"objType\":\"sendStateLogs\",\"monitorId\":\"mon-1\",\"requestId\":\"req-7\"}");
        DataSnapshot[] hist = new DataSnapshot[1];
        // The array lets the lambda keep the last snapshot read, so the assertions use the same
        // data the wait accepted.
        runUntil(() -> (hist[0] = rtdb("states/uid-1/" + cameraId + "/wifihist")).exists());
        String today = CameraUtils.getTimeStampDayPart();
        // ct joins the reported day and the requestId, e.g. today + "req-7".
        assertEquals(today + "req-7", hist[0].child("ct").getValue());
        // one day: 12 characters, two hours each; the hour of the camera's start logged as Wi-Fi
        String c = (String) hist[0].child("c").getValue();
        assertEquals(12, c.length());
        // At least one hour's character must differ from BASE_64_STRING.charAt(45) (5 * 8 + 5).
        assertTrue(c, c.chars().anyMatch(ch -> ch != CameraUtils.BASE_64_STRING.charAt(5 * 8 + 5)));
    }

    /** An outage that ran into the next hour counts in that hour from its start: back at 03:00:10, hour 3 had internet. */
    @Test
    public void sendStateLogsCountsACarriedOutageFromTheHoursStart() throws Exception {
        String yesterday = CameraUtils.getTimeStampDayPartOfRelativeDay(-1);
        File dir = new File(context.getFilesDir(), "LogsStates");
        dir.mkdirs();
        // Three entries of time;c;code: 02:00:00 code 2, 02:59:50 code 7, 03:00:10 code 2, written
        // before the camera starts so the report finds yesterday's log.
        java.nio.file.Files.write(new File(dir, yesterday + ".log").toPath(),
                "020000;c;2\n025950;c;7\n030010;c;2\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        startCamera();
        fcm("{\"objType\":\"sendStateLogs\",\"monitorId\":\"mon-1\",\"requestId\":\"req-8\"}");
        DataSnapshot[] hist = new DataSnapshot[1];
        runUntil(() -> (hist[0] = rtdb("states/uid-1/" + cameraId + "/wifihist")).exists());
        String c = (String) hist[0].child("c").getValue();
        assertEquals(yesterday + "req-8", hist[0].child("ct").getValue());
        // yesterday's hours 2 and 3: hour 2 ended without internet (7), hour 3 had good Wi-Fi (2)
        assertEquals(CameraUtils.BASE_64_STRING.charAt(7 * 8 + 2), c.charAt(1));
    }

    /** sendEventLogs uploads the camera's event logs and tells the monitor; deleteEventLogs removes them. */
    @Test
    public void eventLogsAreUploadedForTheMonitorAndDeleted() throws Exception {
        startCamera();
        String name = CameraUtils.getTimeStampDayPart() + ".log";
        File log = new File(new File(context.getFilesDir(), "LogsEvents"), name);
        // The camera writes today's event log at start, so waiting for the file ensures there is
        // something to upload.
        runUntil(log::exists);

        fcm("{\"objType\":\"sendEventLogs\",\"monitorId\":\"mon-1\"}");
        // Waits until at least one call to jsonForMonitorC carries objType eventLogsReady; other
        // calls to that function are ignored.
        runUntil(() -> !FunctionsServer.calls("jsonForMonitorC").stream()
                .noneMatch(c -> "eventLogsReady".equals(c.data.optString("objType"))));
        JSONObject ready = FunctionsServer.calls("jsonForMonitorC").stream()
                .filter(c -> "eventLogsReady".equals(c.data.optString("objType"))).findFirst().get().data;
        assertEquals("mon-1", ready.getString("monitorId"));
        assertEquals(cameraId, ready.getString("cameraId"));
        // Reads at most 1 << 20 bytes (1,048,576) from the path uid/camera/LogsEvents/<day>.log.
        byte[] uploaded = awaitTask(com.google.firebase.storage.FirebaseStorage.getInstance().getReference()
                .child("uid-1/" + cameraId + "/LogsEvents/" + name).getBytes(1 << 20));
        // each line: time of day; group; event (the camera's start is group 1, event 1)
        String first = new String(uploaded).split("\n")[0];
        assertTrue(first, first.matches("\\d{6};1;1"));

        // the monitor names the days to delete
        fcm("{\"objType\":\"deleteEventLogs\",\"monitorId\":\"mon-1\",\"list\":[\"" + CameraUtils.getTimeStampDayPart() + "\",\"../x\"]}");
        runUntil(() -> !log.exists());
        assertFalse(log.exists());
    }

    /** measureCamPing and measureConn: the ping's times and the upload speed reach the states database. */
    @Test
    public void pingAndConnectionMeasuresAreStored() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back for the order's URL.
        uploads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploads.createContext("/upload", exchange -> {
            // The request body is drained before answering, so the camera's upload completes
            // before it gets the 200.
            exchange.getRequestBody().readAllBytes();
            posts.incrementAndGet();
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        uploads.start();
        startCamera();

        fcm("{\"objType\":\"measureCamPing\",\"startPingTs\":1765700000000,\"requestId\":\"r1\"}");
        DataSnapshot[] ping = new DataSnapshot[1];
        runUntil(() -> (ping[0] = rtdb("states/uid-1/" + cameraId + "/pingspeed")).exists());
        // The startPingTs sent in the order is stored back unchanged under p-<requestId>, and
        // q-<requestId> holds a positive value the camera writes.
        assertEquals(1765700000000L, ((Number) ping[0].child("p-r1").getValue()).longValue());
        assertTrue(((Number) ping[0].child("q-r1").getValue()).longValue() > 0);

        fcm("{\"objType\":\"measureConn\",\"uploadUrl\":\"http://127.0.0.1:" + uploads.getAddress().getPort() + "/upload\"}");
        // Waits for the upload result to start with "100;"; by then the endpoint must have
        // received exactly 4 POSTs.
        runUntil(() -> String.valueOf(rtdb("states/uid-1/" + cameraId + "/connspeed/u").getValue()).startsWith("100;"));
        assertEquals(4, posts.get());
        assertTrue(rtdb("states/uid-1/" + cameraId + "/connspeed/ut").exists());

        // no upload address: the measure fails at once (-3)
        fcm("{\"objType\":\"measureConn\",\"uploadUrl\":\"\"}");
        runUntil(() -> "-3;0".equals(rtdb("states/uid-1/" + cameraId + "/connspeed/u").getValue()));
        assertEquals("-3;0", rtdb("states/uid-1/" + cameraId + "/connspeed/u").getValue());
    }

    // ------------------------------------------------------------------ location

    /** With home detection on, a new position of the camera is stored and told to monitors; jitter is not. */
    @Test
    public void newLocationIsReportedToMonitorsButNotSmallMoves() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // homeDetection is set in the hardware config before the start, so the camera requests
        // location updates.
        hwConfig().edit().putBoolean("homeDetection", true).commit();
        startCamera();
        // Fixes can be fed only after the app has registered its callback through the proxy
        // client.
        runUntil(() -> DeviceLocation.callback != null);

        DeviceLocation.fix(50.08, 14.42, 15f);
        runUntil(() -> locationCalls() == 1);
        JSONObject changed = lastLocationCall();
        assertEquals(cameraId, changed.getString("cameraId"));
        assertEquals(50.08, changed.getDouble("lat"), 1e-9);
        assertEquals(14.42, changed.getDouble("lon"), 1e-9);
        // The accuracy of 15f arrives as an integer field.
        assertEquals(15, changed.getInt("acc"));
        assertEquals(50.08, (Double) status("geoLat"), 1e-9);

        // a few metres off: no new report; a kilometre off: reported
        DeviceLocation.fix(50.08003, 14.42, 15f);
        DeviceLocation.fix(50.09, 14.42, 15f);
        runUntil(() -> locationCalls() == 2);
        assertEquals(50.09, lastLocationCall().getDouble("lat"), 1e-9);
        assertEquals(2, locationCalls());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The program's start for a signed-in camera user: the camera registered as UniversalWorker
     * registerCamera does, with a monitor of the same user, MainActivity starting CameraService
     * (service mode) and the service's camera thread.
     */
    private void startCamera() throws Exception {
        // Camera 0 is registered as a back-facing camera with orientation 90 before the app looks
        // for cameras.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        registerCamera(0);
        AppSettings settings = AppSettings.getInstance(context);
        cameraId = settings.getCameraId();
        Map<String, Object> monitor = new HashMap<>();
        monitor.put("userId", "uid-1");
        monitor.put("fbToken", "monitor-device-token");
        // The monitor of the same user is written without awaiting; later orders from mon-1 refer
        // to it.
        FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(monitor);

        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = (Application) context;
        // The service is only created, not started; MainActivity's bind is answered by hand below.
        service = Robolectric.buildService(CameraService.class, new Intent(context, CameraService.class)).create();
        // Takes the first connection MainActivity left unbound and connects it to the service's
        // binder, as the system would do on a real bind.
        ServiceConnection connection = shadowOf(app).getUnboundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(context, CameraService.class),
                service.get().onBind(new Intent(context, CameraService.class)));
        // Lets two seconds of main-looper work run so the activity and service finish their
        // start-up posts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The camera counts as started once its thread reports state 2 and at least one picture
        // has been taken.
        runUntil(() -> CameraStates.getCameraThreadState() == 2 && StillCamera.taken.get() > 0);
    }

    /** The camera is switched off by its user and its thread ends (a clean finish). */
    private void stopCameraCleanly() throws InterruptedException {
        CameraService.stopCameraAppHard(context);
        // The flag is read from the preferences file named by the camera id, under the key spelled
        // "cameraFinishedCorretly".
        runUntil(() -> CameraStates.getCameraThreadState() == 0
                && context.getSharedPreferences(cameraId, Context.MODE_PRIVATE).getBoolean("cameraFinishedCorretly", false));
        assertTrue(context.getSharedPreferences(cameraId, Context.MODE_PRIVATE).getBoolean("cameraFinishedCorretly", false));
        // The service is destroyed and cleared here, so stopCamera does not destroy it a second
        // time.
        service.destroy();
        service = null;
    }

    /** An FCM data message to this device, as the messaging service receives it. */
    private static void fcm(String json) {
        // A fresh FcmDataService for each message, created but never started, as a single delivery
        // would find it.
        FcmDataService fcm = Robolectric.buildService(FcmDataService.class).create().get();
        // The order travels as the string value of the jsonData data key.
        fcm.onMessageReceived(new RemoteMessage.Builder("camera").addData("jsonData", json).build());
        // Runs the main-looper work the message handler posted before the caller starts polling.
        ShadowLooper.idleMainLooper();
    }

    private CameraStates states() {
        return CameraStates.getInstance(context);
    }

    private com.google.firebase.firestore.DocumentReference camera() {
        return FirebaseFirestore.getInstance().collection("cameras").document(cameraId);
    }

    /** A field of the camera's status in Firestore. */
    private Object status(String field) {
        // InterruptedException is rethrown as AssertionError so this can be called inside runUntil
        // lambdas, which cannot throw checked exceptions.
        try {
            DocumentSnapshot doc = awaitTask(camera().get());
            return doc.get("status." + field);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The end of the detection pause the camera's status tells monitors (0: none). */
    private long pausedUntil() {
        Object mdp = status("mdp");
        // Returns -1 when the field is absent, otherwise the timestamp in epoch milliseconds.
        return mdp == null ? -1 : ((Timestamp) mdp).toDate().getTime();
    }

    private static DataSnapshot rtdb(String path) {
        try {
            return awaitTask(FirebaseDatabase.getInstance().getReference().child(path).get());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Counts only locationChanged calls to jsonForMonitorsC; calls with other objTypes are
    // ignored.
    private static long locationCalls() {
        return FunctionsServer.calls("jsonForMonitorsC").stream()
                .filter(c -> "locationChanged".equals(c.data.optString("objType"))).count();
    }

    private static JSONObject lastLocationCall() {
        // Stays null when no locationChanged call has been made yet.
        JSONObject last = null;
        for (FunctionsServer.Call c : FunctionsServer.calls("jsonForMonitorsC")) {
            if ("locationChanged".equals(c.data.optString("objType"))) last = c.data;
        }
        return last;
    }

    private android.content.SharedPreferences hwConfig() {
        // The hardware configuration preferences, where the homeDetection switch is set.
        return context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
    }

    /** The still scene the camera sees, as JPEG. */
    private static byte[] scene() {
        // A 640 × 480 frame filled with one colour and encoded at JPEG quality 90, so every
        // picture the camera takes has the same content.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(40, 60, 50));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap small() {
        // Left blank: a new ARGB_8888 bitmap starts with every pixel zero.
        return Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
    }
}
