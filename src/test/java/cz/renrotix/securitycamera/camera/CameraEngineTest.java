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

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.stub.FunctionsServer;

/**
 * The camera's engine (B2, B9, B11): CameraService started as MainActivity starts it for a
 * signed-in camera user, its CameraThread detecting motion on frames the test feeds through the
 * camera shadow, storing and sending alerts, reporting its state and serving the HLS stream.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraEngineTest.FedCamera.class, CameraEngineTest.LensParameters.class})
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
    @Implements(Camera.Parameters.class)
    public static class LensParameters extends ShadowCamera.ShadowParameters {
        @Implementation
        protected float getFocalLength() { return 4.0f; }

        @Implementation
        protected float getHorizontalViewAngle() { return 60f; }
    }

    private ServiceController<CameraService> service;

    @After
    public void stopCamera() {
        if (service != null) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
            }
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
        waitFor(() -> FedCamera.taken > 0);
        FedCamera.frames.add(jpeg(true));
        waitFor(() -> FunctionsServer.calls("jsonForMonitorsC").size() > 1);
        waitFor(() -> FunctionsServer.calls("jsonForMonitorsC").size() > 2);
        System.out.println("TTT calls " + FunctionsServer.calls());
        System.out.println("TTT messages " + FunctionsServer.messages());
    }

    // --- helpers ------------------------------------------------------------------------------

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

    /**
     * The program's start for a signed-in camera user: the camera registered as UniversalWorker
     * registerCamera does, MainActivity starting CameraService, and the service's thread.
     */
    private String startCamera() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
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

        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = (Application) context;
        System.out.println("TTT bound " + shadowOf(app).getBoundServiceConnections() + " unbound " + shadowOf(app).getUnboundServiceConnections());
        // the camera service is created by binding, then promoted to the foreground (Android 8+)
        service = Robolectric.buildService(CameraService.class, new Intent(context, CameraService.class)).create();
        ServiceConnection connection = shadowOf(app).getUnboundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(context, CameraService.class),
                service.get().onBind(new Intent(context, CameraService.class)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return cameraId;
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
