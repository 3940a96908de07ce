package cz.renrotix.securitycamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.BatteryManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CameraSessionController.CameraSessionType;
import unnamed.AlarmsComparator;
import unnamed.CameraSettingsManager;
import unnamed.CameraStates;
import unnamed.CameraUtils;
import unnamed.FileStorage;

/**
 * The camera's engine (B2, B9, B11): CameraService started as MainActivity starts it for a
 * signed-in camera user, its CameraThread detecting motion on frames the test feeds through the
 * camera shadow, storing and sending alerts, reporting its state and serving its HLS playlist.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraEngineTest.FedCamera.class, AppTestBase.CameraLens.class})
public class CameraEngineTest extends AppTestBase {

    /** The test device's camera: each picture taken is the next frame the test fed (or the last). */
    @Implements(Camera.class)
    public static class FedCamera extends ShadowCamera {
        static final ConcurrentLinkedQueue<byte[]> frames = new ConcurrentLinkedQueue<>();
        static volatile byte[] lastFrame;
        static volatile int taken;
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            byte[] frame = frames.poll();
            if (frame != null) lastFrame = frame;
            taken++;
            if (jpeg != null) jpeg.onPictureTaken(lastFrame, camera);
        }
    }

    /** Robolectric's camera parameters plus a lens. */

    private ServiceController<CameraService> service;

    @After
    public void stopCamera() throws InterruptedException {
        if (service != null) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
            }
            // the camera thread finishes (and frees the camera and the stream port) in this test
            runUntil(() -> CameraStates.getCameraThreadState() == 0);
        }
        FedCamera.frames.clear();
        FedCamera.lastFrame = null;
        FedCamera.taken = 0;
    }

    // --- B2 -----------------------------------------------------------------------------------

    @Test
    public void motionOnCameraFramesStoresUploadsAndNotifiesMonitors() throws Exception {
        FedCamera.frames.add(jpeg(false));
        String cameraId = startCamera();
        runUntil(() -> FedCamera.taken > 1);
        FedCamera.frames.add(jpeg(true));
        runUntil(() -> message("alarmImage") != null);

        assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());
        JSONObject alarm = message("alarmImage");
        assertEquals(cameraId, alarm.getString("cameraId"));
        String ts = alarm.getString("timeStamp");
        String file = "img_" + ts + "_s.jpg";
        byte[] uploaded = awaitTask(FirebaseStorage.getInstance().getReference()
                .child("uid-1/" + cameraId + "/" + file).getBytes(1 << 20));
        assertTrue("alarm image uploaded", uploaded.length > 0);
        DataSnapshot entry = awaitTask(FirebaseDatabase.getInstance().getReference().child("alarms").child("uid-1")
                .child(cameraId).child("media").child(ts.substring(0, 8)).child(ts.substring(9)).get());
        assertTrue("alarm written to the Realtime Database", entry.exists());
        assertTrue("alarm image stored on the camera", findFile(context.getFilesDir(), file)
                || findFile(context.getCacheDir(), file));
    }

    // --- B11 ----------------------------------------------------------------------------------

    @Test
    public void cameraReportsUpLowDiscBatteryOverheatAndByeToMonitors() throws Exception {
        context.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putInt("overheatTemp", 45).commit();
        // an old alert day on the camera, and little free space left
        assertNotNull(FileStorage.getInstance(context).saveAlarmVideo(new byte[][]{new byte[5000]}, "20261201_101500", null, false));
        ShadowStatFs.registerStats("/", 1 << 20, 40, 40);
        FedCamera.frames.add(jpeg(false));
        String cameraId = startCamera();
        runUntil(() -> message("cameraUp") != null && !FunctionsServer.calls("afterLowDiscC").isEmpty());
        assertEquals(cameraId, message("cameraUp").getString("cameraId"));
        JSONObject lowDisc = FunctionsServer.calls("afterLowDiscC").get(0).data;
        assertEquals("20261201", lowDisc.getString("dayDeleted"));
        assertEquals(cameraId, lowDisc.getString("cameraId"));

        // the battery runs down and gets hot (over the overheat limit of 45 °C)
        context.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 40)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 500));
        runUntil(() -> call("batteryStatus") != null && call("batteryOverheat") != null);
        assertEquals(40, call("batteryStatus").getInt("battLevel"));
        assertEquals("DISCHARGING", call("batteryStatus").getString("battScore"));
        assertEquals(50, call("batteryOverheat").getInt("battTemp"));
        assertTrue(call("batteryOverheat").getBoolean("overheated"));

        // the user switches the camera off
        CameraService.stopCameraAppHard(context);
        runUntil(() -> call("cameraBye") != null);
        assertEquals(cameraId, call("cameraBye").getString("cameraId"));
    }

    // --- B9 -----------------------------------------------------------------------------------

    @Test
    public void hlsServerServesItsPlaylistOnLocalhost() throws Exception {
        // the IP-camera stream enabled by the monitor's camera settings (E1)
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("ip", "1").commit();
        FedCamera.frames.add(jpeg(false));
        startCamera();
        runUntil(() -> FedCamera.taken > 0);

        String[] playlist = new String[1];
        runUntil(() -> (playlist[0] = httpGet("/hls/live.m3u8")) != null);
        assertTrue(playlist[0].startsWith("#EXTM3U"));
        assertTrue(playlist[0].contains("#EXT-X-TARGETDURATION:"));
    }

    // --- rules -------------------------------------------------------------------------------

    /** Detection runs only while scheduled: outside the schedule the camera only takes its hot image. */
    @Test
    public void noDetectionOutsideTheSchedule() throws Exception {
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit()
                .putBoolean("schedulerOn", true).putString("schedulerData", "[[],[],[],[],[],[],[]]").commit();
        FedCamera.frames.add(jpeg(false));
        startCamera();
        // the start sequence decides on detection first, then takes the hot image
        runUntil(() -> FedCamera.taken > 0);

        assertFalse(cameraStates().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);
    }

    /**
     * With night vision on, the block value goes through the sensitivity level, two levels up
     * (1448 → 724): a faint change in the dark (block differences about 300) is no motion, a
     * clear one is.
     */
    @Test
    public void nightVisionLowersTheBlockValueByTwoSensitivityLevels() throws Exception {
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("nightVision", "on").commit();
        FedCamera.frames.add(nightFrame(0));
        startCamera();
        runUntil(() -> FedCamera.taken > 1);
        FedCamera.frames.add(nightFrame(6));
        int faintShot = FedCamera.taken + 1;
        runUntil(() -> FedCamera.taken > faintShot + 1);
        FedCamera.frames.add(nightFrame(200));
        runUntil(() -> message("alarmImage") != null);
        int afterAlarm = FedCamera.taken;
        runUntil(() -> FedCamera.taken > afterAlarm + 1);

        int alarms = 0;
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            if ("alarmImage".equals(m.json.optString("objType"))) alarms++;
        }
        assertEquals("only the clear change is motion", 1, alarms);
    }

    /** The alert that reaches the day's limit of alerts (2000) stops detection for the day. */
    @Test
    public void dayAlarmsLimitStopsDetection() throws Exception {
        FedCamera.frames.add(jpeg(false));
        startCamera(cameraId -> context.getSharedPreferences(cameraId, 0).edit()
                .putString("alarmsCounterDay", CameraUtils.getTimeStampDayPart()).putInt("alarmsCounter", 1999).commit());
        runUntil(() -> FedCamera.taken > 1);
        assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());

        FedCamera.frames.add(jpeg(true));
        runUntil(() -> message("alarmImage") != null
                && cameraStates().getCurrentCameraSession() != CameraSessionType.MOTION_DETECTION);
        assertTrue(cameraStates().isDayAlarmsCounterOff());
        assertEquals(CameraSessionType.NONE, cameraStates().getCurrentCameraSession());
    }

    /**
     * A block counts when its difference is above the block threshold (1448 by default, the
     * sensitivity level 12); one such block is an alarm, the default grid being 4x3.
     */
    @Test
    public void motionThresholdCountsBlocksAboveTheBlockValue() throws Exception {
        addCameraHardware();
        CameraSettingsManager config = new CameraSettingsManager(context, false);
        assertEquals(1448, config.getAlarmMaxBlockValue());
        assertEquals(12, CameraUtils.alarmValueToSensitivity(1448));
        AlarmsComparator comparator = new AlarmsComparator(config);
        int[] blocks = new int[config.getBlockCountX() * config.getBlockCountY()];

        blocks[5] = 1448;
        assertFalse("a block at the threshold is no motion", comparator.isPositiveAlarm(blocks, 1448));
        blocks[5] = 1449;
        assertTrue("one block above it is motion", comparator.isPositiveAlarm(blocks, 1448));
    }

    /**
     * Runs the app until the condition holds, the clock going on by half a second a step (the
     * camera thread's delayed work follows Robolectric's clock).
     */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return false;
        });
    }

    // --- helpers ------------------------------------------------------------------------------

    private CameraStates cameraStates() {
        return CameraStates.getInstance(context);
    }

    /** The body of an HTTP GET of the camera's stream server on this device, or null if not 200. */
    private static String httpGet(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + unnamed.HttpServer.HTTP_PORT + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return null;
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The last message of this type that a function sent to a monitor device. */
    private static JSONObject message(String objType) {
        JSONObject found = null;
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            if (objType.equals(m.json.optString("objType"))) found = m.json;
        }
        return found;
    }

    /** The last jsonForMonitorsC call of this type. */
    private static JSONObject call(String objType) {
        JSONObject found = null;
        for (FunctionsServer.Call c : FunctionsServer.calls("jsonForMonitorsC")) {
            if (objType.equals(c.data.optString("objType"))) found = c.data;
        }
        return found;
    }

    private static Intent battery(int status, int percent) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static boolean findFile(java.io.File dir, String name) {
        java.io.File[] files = dir.listFiles();
        if (files == null) return false;
        for (java.io.File f : files) {
            if (f.getName().equals(name) || (f.isDirectory() && findFile(f, name))) return true;
        }
        return false;
    }

    /** A camera frame: a dark scene, or the same scene with a bright object in it. */
    private static byte[] jpeg(boolean withObject) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 60, 50));
        if (withObject) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            c.drawRect(203, 117, 431, 389, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A dark scene with a gradient, and a patch brighter by the given levels. */
    private static byte[] nightFrame(int patch) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int x = 0; x < 640; x += 8) {
            int v = 10 + x * 70 / 640;
            p.setColor(Color.rgb(v, v, v));
            c.drawRect(x, 0, x + 8, 480, p);
        }
        if (patch > 0) {
            p.setColor(Color.argb(255, 0, 0, 0));
            for (int x = 200; x < 440; x += 8) {
                int v = Math.min(255, 10 + x * 70 / 640 + patch);
                p.setColor(Color.rgb(v, v, v));
                c.drawRect(x, 100, x + 8, 380, p);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The program's start for a signed-in camera user: the camera registered as UniversalWorker
     * registerCamera does, MainActivity starting CameraService, and the service's thread.
     */
    private String startCamera() throws Exception {
        return startCamera(cameraId -> { });
    }

    private String startCamera(java.util.function.Consumer<String> beforeStart) throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        addCameraHardware();
        OneTimeWorkRequest register = new OneTimeWorkRequest.Builder(UniversalWorker.class)
                .setInputData(new Data.Builder().putString("cz.renrotix.securitycamera.workerManagerTag",
                        UniversalWorker.TAG_REGISTER_CAMERA).build()).build();
        WorkManager.getInstance(context).enqueue(register);
        waitFor(() -> workState(register) == WorkInfo.State.SUCCEEDED);
        AppSettings settings = AppSettings.getInstance(context);
        String cameraId = settings.getCameraId();
        assertNotNull("camera registered", cameraId);
        settings.setIAm(1);
        // a monitor of the same user
        java.util.Map<String, Object> monitor = new java.util.HashMap<>();
        monitor.put("userId", "uid-1");
        monitor.put("fbToken", "monitor-device-token");
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(monitor);
        settings.setCameraOperationMode(0); // service mode: MainActivity starts CameraService
        beforeStart.accept(cameraId);

        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = (Application) context;
        // the camera service is created by binding, then promoted to the foreground (Android 8+)
        service = Robolectric.buildService(CameraService.class, new Intent(context, CameraService.class)).create();
        ServiceConnection connection = shadowOf(app).getUnboundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(context, CameraService.class),
                service.get().onBind(new Intent(context, CameraService.class)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return cameraId;
    }

    private static void addCameraHardware() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private WorkInfo.State workState(OneTimeWorkRequest request) {
        try {
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            return info == null ? null : info.getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
