/*
 * Drives an Android Camera1 device from a dedicated HandlerThread. prepareCamera creates the
 * thread and its handler. Each operation (start, stop, torch, zoom, metering) is posted there
 * through runAndWaitFor, which blocks the caller until the task clears its flag in cameraLock or
 * 30 seconds pass. Tasks report back through taskSuccess or taskError, which clear the task flag
 * and set or clear the shared error flag that callers check afterwards. Subclasses supply
 * startCameraInternal and stopCameraInternal, and setCameraParams picks the preview size, fps,
 * focus, torch, zoom and metering.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class CameraController extends CameraBase {

    /**
     * Total wait in milliseconds for one posted task; runAndWaitFor spends it as 600 polls of 50
     * ms.
     */
    protected static final int CAMERA_WATCH_DOG_INTERVAL = 30000;
    /**
     * Indices into cameraLock, each naming one kind of posted task; TASK_CAMERA_ERROR is the
     * shared flag that taskError sets and taskSuccess clears.
     */
    protected static final int TASK_STARTING = 0;
    protected static final int TASK_STOPPING = 1;
    protected static final int TASK_SETTING = 2;
    protected static final int TASK_CAMERA_ERROR = 3;

    /**
     * Routes Camera error reports to handleCameraError, which stops the camera on whatever thread
     * delivers the callback.
     */
    protected final Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            handleCameraError(error, camera);
        }
    };

    /**
     * This indicates fact that camera task in cameraHandler thread is executing and another
     * camera task cannot be sent.
     */
    protected final boolean[] cameraLock = new boolean[]{false, false, false, false};

    /**
     * Null whenever no camera is open; isCameraStarted and every setter run on the camera thread
     * test this.
     */
    protected Camera camera = null;
    /**
     * Working copy of the zoom table for one session, created in setCameraParams; setZoom reads it
     * back, so it is only valid after the camera has been configured.
     */
    protected CameraSettingsManager.StepZoomValues camera1Zoom;

    /**
     * Parsed from cameraVector.id in prepareCamera; a non-numeric id throws NumberFormatException
     * out of prepareCamera.
     */
    protected int cameraNo;

    public CameraController() {
        Log2.rootTree.d("Creating Camera1, thread %d", StringUtils.currentThreadId());
        // No worker thread exists until prepareCamera runs, so runAndWaitFor returns -2 for any
        // request made before then.
        cameraHandler = null;
    }

    /**
     * Runs on the thread that delivers the Camera callback and calls stopCameraInternal inline
     * instead of posting it. Nulling the handler afterwards makes further requests fail fast with
     * -2 until prepareCamera runs again.
     */
    private void handleCameraError(int error, Camera camera) {
        Log2.rootTree.e("We have a camera error callback, error=" + error + ", thread " + Thread.currentThread().getId());
        stopCameraInternal();
        cameraHandler = null;
        Log2.rootTree.d("Back from stop camera after error callback");
    }

    /**
     * Called as the camera thread dies from an uncaught exception; its looper can no longer run
     * tasks, so the stop runs inline and the handler is discarded.
     */
    private void handleUncaughtCameraError(Thread t, Throwable e) {
        Log2.rootTree.e("Uncaught exception in camera thread " + t.getId() + ": " + e.getMessage() + ", stopping camera and cleaning... now on thread " + Thread.currentThread().getId());
        stopCameraInternal();
        cameraHandler = null;
        Log2.rootTree.d("Back from stop and clean camera");
    }

    @Override
    public boolean isCameraStarted() {
        return (camera != null);
    }

    @Override
    public void prepareCamera(final CameraSettingsManager.CameraVector videoCameraVector, final int videoOutWidth,
                              final int videoOutHeight, final int videoOutFps,
                              final boolean torchOn, final int zoom, float pointedX, float pointedY, float pointedArea, int rotation,
                              boolean nightVision, int deviceRotation, final boolean meteringToCenter) throws Exception {
        super.prepareCamera(videoCameraVector, videoOutWidth, videoOutHeight, videoOutFps,
                torchOn, zoom, pointedX, pointedY, pointedArea, rotation, nightVision, deviceRotation, meteringToCenter);
        cameraNo = Integer.parseInt(cameraVector.id);
        this.nightVision = nightVision;
        this.deviceRotation = deviceRotation;
        Log2.rootTree.d("Creating camera work handler thread");
        // Every camera task runs on this thread's looper, so Camera calls are serialized in post
        // order.
        HandlerThread ht = new HandlerThread("cz.securitycamera.Camera1Texture");
        ht.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtCameraError(t, e);
            }
        });
        ht.start();
        cameraHandler = new Handler(ht.getLooper());

        // Clears flags left by an earlier session, such as a timed-out task or an unconsumed
        // error, before the first task is posted.
        Arrays.fill(cameraLock, false);

        Log2.rootTree.d("Asking to start camera1, thread %d", Thread.currentThread().getId());
        int res = runAndWaitFor(() -> startCameraOnThread(videoOutWidth, videoOutHeight, videoOutFps, torchOn, zoom, meteringToCenter), TASK_STARTING);
        // A start that timed out or called taskError is undone: the error flag is consumed, the
        // camera is stopped (which also drops the handler) and the failure is reported, but no
        // exception reaches the caller.
        if ((res < 0) || cameraLock[TASK_CAMERA_ERROR]) {
            Log2.rootTree.e(("Camera error or timeout detected " + res + ", stopping and clearing camera to be started later again "));
            cameraLock[TASK_CAMERA_ERROR] = false;
            stopCamera();
            ErrorReporter.report("Cannot start camera1");
        } else {
            Log2.rootTree.d("Camera started");
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // Detached first so errors raised during teardown do not re-enter handleCameraError.
            camera.setErrorCallback(null);
            // stopPreview runs on a throwaway thread joined for at most 10 seconds, so a hanging
            // stopPreview delays release by no more than that.
            Thread cameraStopThread = new Thread(() -> stopPreviewOnThread());
            cameraStopThread.start();
            try {
                cameraStopThread.join(10000);
            } catch (InterruptedException e) {
                Log2.rootTree.e(e, "Interrupted while waiting for camera preview to be stopped: %s", e.getMessage());
            }
            Log2.rootTree.d("Camera preview stopped");
            try {
                camera.release();
                Log2.rootTree.d("Camera released");
            } catch (Throwable e) {
                Log2.rootTree.e(e, "Camera cannot be released: %s", e.getMessage());
            } finally {
                // Cleared in finally, so isCameraStarted reports false even if release throws.
                camera = null;
            }
        }
    }

    /**
     * Waits with timeout of 30 seconds for runnable to be finished in cameraHandler thread.
     *
     * @param r        runnable to wait for finish
     * @param taskType index of the task flag in cameraLock array
     * @return >=0 for success, -1 for timeout, -2 when there is no camera handler
     */
    public int runAndWaitFor(Runnable r, int taskType) {
        // Either prepareCamera has not run, or a stop or error has already discarded the handler.
        if (cameraHandler == null) {
            return -2;
        }
        // The array doubles as the monitor. wait releases it, so taskSuccess or taskError on the
        // camera thread can take it and clear the flag; with no notify, completion is seen at the
        // next 50 ms poll. Called from the camera thread itself, this waits the whole timeout,
        // because the posted task cannot run until that thread is free.
        synchronized (cameraLock) {
            cameraLock[taskType] = true;
            Log2.rootTree.d("+++ posting runnable " + taskType + " to camera handler, thread " + Thread.currentThread().getId());
            cameraHandler.post(r);

            // 30000 / 50 = 600 polls, about 30 seconds. An interrupted wait skips the decrement,
            // so interrupts lengthen the wait rather than end it.
            int remaining = CAMERA_WATCH_DOG_INTERVAL / 50;
            while (cameraLock[taskType] && remaining > 0) {
                try {
                    cameraLock.wait(50);
                    remaining -= 1;
                } catch (InterruptedException e) {
                    Log2.rootTree.e("Waiting for camera interrupted - what was that??");
                }
            }
            // Reset on timeout too, so the next task of this type starts with a fresh flag.
            cameraLock[taskType] = false;
            return (remaining > 0) ? 0 : -1;
        }
    }

    /**
     * Applies the requested settings to the opened camera.
     *
     * @param videoOutWidth     required video width
     * @param videoOutHeight    required video height
     * @param videoOutFps       required fps
     * @param torchOn           torch on at startup
     */
    public void setCameraParams(final int videoOutWidth, final int videoOutHeight,
                                final int videoOutFps, boolean torchOn,
                                int zoom, int deviceRotation, boolean meteringToCenter, Camera.CameraInfo cameraInfo) {
        // Fills the caller's cameraInfo, whose orientation later decides whether width and height
        // are swapped. Requires camera to be open.
        Camera.getCameraInfo(Integer.parseInt(cameraVector.id), cameraInfo);
        Camera.Parameters params = camera.getParameters();
        Point size = CameraBase.followSupportedResolution(cameraVector.videoPreviewSizes, videoOutWidth, videoOutHeight);
        resolutionCamera = size;
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewSize(size.x, size.y);

        // Camera1 fps ranges are in thousandths of a frame per second. With videoOutFps 30 and a
        // chosen range of 15000 to 24000, minFps is min(30000, 24000) = 24000 and outFps becomes
        // 24.
        int[] fpsRange = CameraBase.getClosestSupportedFramerateRange(params.getSupportedPreviewFpsRange(), videoOutFps);
        params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        final int minFps = Math.min(videoOutFps * 1000, fpsRange[1]);
        outFps = Math.round((float) minFps / 1000);

        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Torch mode is preferred, with FLASH_MODE_ON as the fallback. torchOn ends true only when
        // torch was requested and one of these modes exists; otherwise the flash mode is left as
        // the camera had it.
        final List<String> flashModes = params.getSupportedFlashModes();
        if ((flashModes != null) && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes.contains(Camera.Parameters.FLASH_MODE_ON))) {
            if (torchOn) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
                this.torchOn = true;
            } else {
                this.torchOn = false;
            }
        } else {
            this.torchOn = false;
        }

        // Zoom changes go to a clone, so this session does not alter cameraVector's zoom values
        // through it.
        camera1Zoom = ((CameraSettingsManager.StepZoomValues) cameraVector.zoomValues).clone();
        if (camera1Zoom.isZoomSupported()) {
            camera1Zoom.setZoomValue(zoom);
            params.setZoom(camera1Zoom.getZoomIndex());
        }

        // Camera1 area coordinates run from -1000 to 1000, so this 500 by 500 rectangle covers the
        // middle quarter of each axis, with weight 1. Bit 1 of meteringAreas enables metering
        // areas and bit 2 enables focus areas.
        if (meteringToCenter) {
            Rect centre = new Rect(-250, -250, 250, 250);
            List<Camera.Area> areas = Collections.singletonList(new Camera.Area(centre, 1));
            if ((cameraVector.meteringAreas & 1) == 1) {
                params.setMeteringAreas(areas);
            }
            if ((cameraVector.meteringAreas & 2) == 2) {
                params.setFocusAreas(areas);
            }
        }

        params.setRecordingHint(true);
        // All settings go to the camera in one setParameters call; if the camera rejects it, the
        // exception propagates to the caller.
        camera.setParameters(params);
        // Swaps the size on a quarter turn: deviceRotation 0 with orientation 90 gives 90, so
        // 1280x720 becomes 720x1280; 90 with 90 gives 180, and the size is kept.
        if (((deviceRotation + cameraInfo.orientation) % 180) == 90) {
            resolutionRotated = new Point(resolutionCamera.y, resolutionCamera.x);
        } else {
            resolutionRotated = new Point(resolutionCamera.x, resolutionCamera.y);
        }
    }

    @Override
    public int setFocusDistance(int focusDistance) {
        // Always -1; focus distance is never changed here.
        return -1;
    }

    private void startCameraOnThread(int videoOutWidth,
                                     int videoOutHeight,
                                     int videoOutFps,
                                     boolean torchOn,
                                     int zoom,
                                     boolean meteringToCenter) {
        startCameraInternal(videoOutWidth, videoOutHeight, videoOutFps, torchOn, zoom, meteringToCenter);
    }

    /**
     * Runs on the camera thread. prepareCamera's wait ends before its 30 second timeout only if
     * this clears cameraLock[TASK_STARTING] through taskSuccess or taskError.
     */
    public abstract void startCameraInternal(int videoOutWidth, int videoOutHeight,
                                             int videoOutFps, boolean torchOn,
                                             int zoom, boolean meteringToCenter);

    private void setMeteringToCenterOnThread(boolean meteringToCenter) {
        setMeteringToCenterInternal(meteringToCenter);
    }

    private void setTorchOnThread(boolean enabled) {
        setTorchInternal(enabled);
    }

    private void setZoomOnThread(int zoom) {
        setZoomInternal(zoom);
    }

    /**
     * Runs on the helper thread started by releaseCamera; failures are only logged, so release
     * still proceeds.
     */
    private void stopPreviewOnThread() {
        try {
            camera.stopPreview();
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Camera preview cannot be stopped: %s", e.getMessage());
        }
    }

    private void setMeteringToCenterInternal(boolean meteringToCenter) {
        if (camera != null) {
            try {
                final Camera.Parameters params = camera.getParameters();
                Log2.rootTree.d("New metering to center value = %s", meteringToCenter);
                // Null areas when centering is off, which hands the choice of metering and focus
                // areas back to the camera.
                List<Camera.Area> areas = null;
                if (meteringToCenter) {
                    Rect centre = new Rect(-250, -250, 250, 250);
                    areas = Collections.singletonList(new Camera.Area(centre, 1));
                }
                if ((cameraVector.meteringAreas & 1) == 1) {
                    params.setMeteringAreas(areas);
                }
                if ((cameraVector.meteringAreas & 2) == 2) {
                    params.setFocusAreas(areas);
                }
                camera.setParameters(params);
                taskSuccess(TASK_SETTING);
            } catch (Throwable e) {
                taskError(e, "Error while setting camera", TASK_SETTING);
            }
        } else {
            taskError("Cannot setup camera when not started", TASK_SETTING);
        }
    }

    private void setTorchInternal(boolean enabled) {
        if (camera != null) {
            try {
                final Camera.Parameters params = camera.getParameters();
                final List<String> flashModes = params.getSupportedFlashModes();
                // With no flash modes or no torch hardware the parameters stay untouched, yet the
                // task still reports success and torchOn keeps its old value.
                if ((flashModes != null)) {
                    if (cameraVector.torchHwSupported) {
                        if (enabled) {
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            }
                            torchOn = true;
                            Log2.rootTree.d("Setting torch on, thread %s", Thread.currentThread().getId());
                        } else {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            torchOn = false;
                            Log2.rootTree.d("Setting torch off, thread %s", Thread.currentThread().getId());
                        }
                        camera.setParameters(params);
                    }
                }
                taskSuccess(TASK_SETTING);
            } catch (Throwable e) {
                taskError(e, "Error while setting camera", TASK_SETTING);
            }
        } else {
            // Unlike the other setters, this branch never clears TASK_SETTING, so setTorch waits
            // out the full timeout and then returns the old torchOn.
            Log2.rootTree.e("Cannot setup camera when not started");
        }
    }

    private void setZoomInternal(int zoom) {
        if (camera != null) {
            try {
                final Camera.Parameters params = camera.getParameters();
                camera1Zoom.setZoomValue(zoom);
                Log2.rootTree.d("New zoom " + camera1Zoom.getZoomIndex() + ", current zoom " + params.getZoom());
                // setParameters is skipped when the mapped index already equals the camera's
                // current zoom.
                if (camera1Zoom.getZoomIndex() != params.getZoom()) {
                    params.setZoom(camera1Zoom.getZoomIndex());
                    camera.setParameters(params);
                }
                taskSuccess(TASK_SETTING);
            } catch (Throwable e) {
                taskError(e, "Error while setting camera", TASK_SETTING);
            }
        } else {
            taskError("Cannot setup camera when not started", TASK_SETTING);
        }
    }

    @Override
    public void setMeteringToCenter(boolean meteringToCenter) {
        // Cameras with no metering or focus area support (meteringAreas 0) skip the round trip
        // entirely.
        if (cameraVector.meteringAreas != 0) {
            Log2.rootTree.d("Posting runnable setMeteringToCenterInternal, thread %d", StringUtils.currentThreadId());
            int res = runAndWaitFor(() -> setMeteringToCenterOnThread(meteringToCenter), TASK_SETTING);
            if ((res < 0) || cameraLock[TASK_CAMERA_ERROR]) {
                Log2.rootTree.e(("Camera error or timeout detected (result " + res + ")"));
                // The error flag is consumed here so it is not mistaken for a failure of the next
                // task.
                cameraLock[TASK_CAMERA_ERROR] = false;
            }
        }
    }

    @Override
    public boolean setTorch(boolean enabled) {
        Log2.rootTree.d("Posting runnable setTorchInternal, thread %d", StringUtils.currentThreadId());
        int res = runAndWaitFor(() -> setTorchOnThread(enabled), TASK_SETTING);
        if ((res < 0) || cameraLock[TASK_CAMERA_ERROR]) {
            Log2.rootTree.e(("Camera error or timeout detected (result " + res + ")"));
            cameraLock[TASK_CAMERA_ERROR] = false;
        }
        // Holds the value after the task ran; on a timeout or failure it is whatever torchOn held
        // before.
        return torchOn;
    }

    @Override
    public int setZoom(int zoom, float pointedX, float pointedY) {
        // When zoom is unsupported, the configured value is returned without posting a task.
        // Otherwise camera1Zoom is read, so setCameraParams must have run first.
        if (cameraVector.zoomValues.isZoomSupported()) {
            Log2.rootTree.d("Posting runnable setZoomInternal, thread %d", StringUtils.currentThreadId());
            int res = runAndWaitFor(() -> setZoomOnThread(zoom), TASK_SETTING);
            if ((res < 0) || cameraLock[TASK_CAMERA_ERROR]) {
                Log2.rootTree.e(("Camera error or timeout detected (result " + res + ")"));
                cameraLock[TASK_CAMERA_ERROR] = false;
            }
            return camera1Zoom.getZoomValue();
        } else {
            return cameraVector.zoomValues.getZoomValue();
        }
    }

    @Override
    public void stopCamera() {
        Log2.rootTree.d("Asking to stop camera1, thread %d", StringUtils.currentThreadId());
        // The handler is dropped even if this wait times out or returns -2.
        runAndWaitFor(() -> stopCameraInternal(), TASK_STOPPING);
        cameraHandler = null;
        Log2.rootTree.d("Back from stop camera1");
    }

    /**
     * Sets the error flag and clears the task flag under the monitor, so the waiting runAndWaitFor
     * exits at its next poll and its caller sees the error.
     */
    public void taskError(Throwable e, String prefix, int taskType) {
        Log2.rootTree.e(e, "%s %s", prefix, e.getMessage());
        synchronized (cameraLock) {
            cameraLock[TASK_CAMERA_ERROR] = true;
            cameraLock[taskType] = false;
        }
    }

    /**
     * Notify waiting task that everything finished successfully.
     *
     * @param taskType task code to mark
     */
    public void taskSuccess(int taskType) {
        synchronized (cameraLock) {
            // Also clears any error flag left by an earlier task.
            cameraLock[TASK_CAMERA_ERROR] = false;
            cameraLock[taskType] = false;
        }
    }

    public void taskError(String error, int taskType) {
        taskError("", error, taskType);
    }

    public void taskError(String prefix, String error, int taskType) {
        Log2.rootTree.e("%s %s", prefix, error);
        synchronized (cameraLock) {
            cameraLock[TASK_CAMERA_ERROR] = true;
            cameraLock[taskType] = false;
        }
    }

    /**
     * Called on the camera thread by stopCamera, whose wait needs TASK_STOPPING cleared, and
     * inline on other threads by both error handlers.
     */
    public abstract void stopCameraInternal();
}
