package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Still-shot capturer on the old camera API (android.hardware.Camera), used when the camera2 API
 * cannot be used; the counterpart of Camera2Controller.
 */
@SuppressWarnings("deprecation")
public class CameraCapturer1 extends BaseCameraCapturer {

    private Camera camera;
    private SurfaceTexture surfaceTexture;

    public CameraCapturer1(Context context, CameraSettingsManager camConfig, CameraStorage camStorage, CameraStates camStates, CameraCapturerOptions capturerOptions) {
        super(context, camConfig, camStorage, camStates, capturerOptions);
    }

    @Override
    public boolean isCameraStarted() {
        return camera != null;
    }

    @Override
    public void startCamera() {
        Log2.rootTree.d("Starting camera1, thread %d", Thread.currentThread().getId());
        cameraVector = camConfig.getCameraVector();
        lastOrientation = -1;
        checkExifRotation = true;
        HandlerThread thread = new HandlerThread("cz.securitycamera.CamCapturer1Thread");
        thread.setUncaughtExceptionHandler((t, e) -> {
            Log2.rootTree.e(e, "Uncaught exception in camera1 thread: %s", e.getMessage());
            camStates.setMemoryLowTakingPicture(context, true);
            taskError(e, TASK_STARTING);
        });
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
        alarmsComparator = new AlarmsComparator(camConfig);
        imageWork = new ImageProcessor();
        java.util.Arrays.fill(cameraLock, false);

        final int result = runAndWaitFor(this::openCameraInternal, TASK_STARTING);
        if (result < 0 || cameraLock[TASK_CAMERA_ERROR] || !isCameraStarted()) {
            Log2.rootTree.e("Camera1 error or timeout detected (result %d), stopping camera to be started later again", result);
            cameraLock[TASK_CAMERA_ERROR] = false;
            camStates.setCannotOpenHWCamera(context, true);
            capturerEventsListener.onCameraOpenResult(new IllegalStateException("Cannot open camera1"));
            stopCamera();
        } else {
            camStates.setCannotOpenHWCamera(context, false);
            capturerEventsListener.onCameraOpenResult(null);
            SystemClock.sleep(1000);
        }
    }

    private void openCameraInternal() {
        try {
            int cameraId = Integer.parseInt(cameraVector.id);
            camera = Camera.open(cameraId);
            surfaceTexture = new SurfaceTexture(1974);
            camera.setPreviewTexture(surfaceTexture);
            applyParameters(true);
            camera.startPreview();
            taskSuccess(TASK_STARTING);
        } catch (Throwable t) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            taskError(t, "Cannot open camera1", TASK_STARTING);
        }
    }

    private void applyParameters(boolean withPictureSize) {
        Camera.Parameters parameters = camera.getParameters();
        if (withPictureSize) {
            Point size = camConfig.getPictureSize();
            if (size != null) {
                parameters.setPictureSize(size.x, size.y);
            }
            parameters.setJpegQuality(90);
        }
        if (parameters.isZoomSupported() && cameraVector.zoomValues instanceof CameraSettingsManager.StepZoomValues) {
            CameraSettingsManager.StepZoomValues zoomValues = (CameraSettingsManager.StepZoomValues) cameraVector.zoomValues;
            int index = zoomValues.zoomsList.indexOf(zoomValues.getZoomValue());
            if (index >= 0 && index <= parameters.getMaxZoom()) {
                parameters.setZoom(index);
            }
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(camConfig.isTorchCurrentlyOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
    }

    @Override
    public void stopCamera() {
        Log2.rootTree.d("Asking to stop camera1");
        runAndWaitFor(this::stopCameraInternal, TASK_STOPPING);
        if (imageWork != null) {
            imageWork.release();
            imageWork = null;
        }
        final Handler handler = cameraHandler;
        cameraHandler = null;
        if (handler != null) {
            handler.postDelayed(() -> quitCameraThread(handler), 5000);
        }
    }

    private void stopCameraInternal() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log2.rootTree.e("Cannot stop preview: %s", e.getMessage());
            }
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        taskSuccess(TASK_STOPPING);
    }

    @Override
    public void takePictureAndWait() {
        if (!isCameraStarted()) {
            Log2.rootTree.e("Camera1 is not started, dropping take picture request");
            return;
        }
        camStates.setDeviceSpeed(0);
        captureFlag.set(1);
        final int result = runAndWaitFor(this::takePictureInternal, TASK_TAKING_PICTURE);
        if (result < 0 || cameraLock[TASK_CAMERA_ERROR]) {
            Log2.rootTree.e("Camera1 error or timeout detected (result %d), stopping camera to be started later again", result);
            cameraLock[TASK_CAMERA_ERROR] = false;
            stopCamera();
        }
    }

    private void takePictureInternal() {
        try {
            camStates.setDeviceSpeed(1);
            camera.takePicture(null, null, (data, cam) -> {
                try {
                    cam.startPreview();
                } catch (RuntimeException e) {
                    Log2.rootTree.e("Cannot restart preview: %s", e.getMessage());
                }
                if (isSendWideImageOnce()) {
                    processWideImage(data);
                } else if (isTakeDayDetectionShotOnce()) {
                    processLightDetectShot(data);
                } else {
                    processNormalImage(data);
                }
            });
        } catch (Throwable t) {
            taskError(t, "Cannot take picture", TASK_TAKING_PICTURE);
        }
    }

    @Override
    public void setSettingsAndWait(boolean oldCameraTurnedOn, boolean cameraSettingsChanged, boolean resolutionChanged,
                                   boolean forceSmallImageChanged, boolean cameraVectorChanged) {
        if (!isCameraStarted()) {
            Log2.rootTree.e("Cannot setup camera1 when not started");
            return;
        }
        final int result = runAndWaitFor(() -> {
            try {
                applyParameters(resolutionChanged);
                taskSuccess(TASK_SETTING);
            } catch (Throwable t) {
                taskError(t, "Cannot set camera1 parameters", TASK_SETTING);
            }
        }, TASK_SETTING);
        if (result < 0 || cameraLock[TASK_CAMERA_ERROR]) {
            cameraLock[TASK_CAMERA_ERROR] = false;
            stopCamera();
        }
    }

    public static void quitCameraThread(Handler handler) {
        Log2.rootTree.d("Finishing camera1 work thread");
        handler.getLooper().quit();
    }

    /** Camera vectors of all cameras of the old camera API. */
    public static CameraSettingsManager.CameraVector[] getCameraVectors() {
        List<CameraSettingsManager.CameraVector> ret = new ArrayList<>();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera camera = null;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                camera = Camera.open(i);
                Camera.Parameters p = camera.getParameters();
                List<Point> pictureSizes = new ArrayList<>();
                for (Camera.Size s : p.getSupportedPictureSizes()) {
                    pictureSizes.add(new Point(s.width, s.height));
                }
                Collections.sort(pictureSizes, new CameraUtils.PointComparator());
                List<Point> previewSizes = new ArrayList<>();
                for (Camera.Size s : p.getSupportedPreviewSizes()) {
                    previewSizes.add(new Point(s.width, s.height));
                }
                removeUnsupportedPreviewSizes(previewSizes);
                Collections.sort(previewSizes, new CameraUtils.PointComparator());
                CameraSettingsManager.ZoomValues zoomValues = p.isZoomSupported() && p.getZoomRatios() != null
                        ? new CameraSettingsManager.StepZoomValues(p.getZoomRatios(), p.getMaxZoom())
                        : new CameraSettingsManager.StepZoomValues();
                List<String> flashModes = p.getSupportedFlashModes();
                boolean torch = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
                float focalLength = p.getFocalLength() > 0 ? p.getFocalLength() : 4.0f;
                float sensorWidth = (float) (2 * focalLength * Math.tan(Math.toRadians(p.getHorizontalViewAngle() / 2)));
                int normalized = sensorWidth > 0 ? getNormalizedFocalLength(sensorWidth, focalLength) : 28;
                int facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
                int metering = (p.getMaxNumMeteringAreas() > 0 ? 1 : 0) + (p.getMaxNumFocusAreas() > 0 ? 2 : 0);
                ret.add(new CameraSettingsManager.CameraVector(Integer.toString(i), null, -1, facing, focalLength, normalized,
                        torch, removeLowAndObscurePictureSizes(pictureSizes), zoomValues, 0, previewSizes, info.orientation, metering));
            } catch (Throwable t) {
                Log2.rootTree.e(t, "Error while enumerating camera1 %d: %s", i, t.getMessage());
            } finally {
                if (camera != null) camera.release();
            }
        }
        return ret.toArray(new CameraSettingsManager.CameraVector[0]);
    }
}
