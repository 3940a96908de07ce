/*
 * Drives a device camera through the android.hardware.Camera API and routes its preview into a
 * CameraFrameRenderer, which draws frames, takes snapshots and reports histograms back through
 * this class as its SnapshotListener. startCameraInternal opens the camera, applies parameters and
 * marks TASK_STARTING done or failed in the shared cameraLock flags; setPreviewSurface then builds
 * the renderer and startCaptureData begins the preview. A camera switch queues a release of the
 * old camera on cameraHandler, waits in runAndWaitFor for the new one to open, and only then
 * queues a preview restart. Open results, snapshots and histograms are passed on to
 * snapshotEventsListener when one is set.
 */
package unnamed;

import android.hardware.Camera;
import android.view.Surface;

import java.io.IOException;

import org.webrtc.VideoFrame;

public class PreviewCameraController extends CameraController implements SnapshotListener
{
    private CameraFrameRenderer cameraTextureManager;
    private boolean previewMirrored;

    @Override
    public boolean awaitAndDrawNewImage()
    {
        // Returns false until setPreviewSurface has built a renderer, and again once stopCamera
        // has released it.
        if (cameraTextureManager != null) {
            return cameraTextureManager.awaitAndDrawNewImage();
        } else {
            return false;
        }
    }


    @Override
    public void startCameraInternal(final int width, final int height, final int fps, final boolean isFrontCamera, final int cameraOrientation, final boolean withTimeStamp) {
        // stage 1 - start camera
        Logger2 logger = Log2.rootTree;
        logger.d("Starting camera " + cameraNo + ", thread " + Thread.currentThread().getId());
        // A start while a camera is already open is reported as a failed start: the error flag is
        // set and the starting flag cleared under the lock, so whoever waits on TASK_STARTING sees
        // it end with an error.
        if (camera != null) {
            // this normally should not happen
            logger.e("Call to start camera, but camera is not null");
            // we also need to set operation result
            synchronized (cameraLock) {
                cameraLock[TASK_CAMERA_ERROR] = true;
                cameraLock[TASK_STARTING] = false;
            }
            return;
        }
        try {
            // The catch below turns any Throwable from opening or from setCameraParams into a
            // listener callback plus a TASK_STARTING error.
            camera = Camera.open(cameraNo);   // attempt to get a Camera instance
            logger.d("Camera " + cameraNo + " opened, thread " + Thread.currentThread().getId());
            camera.setErrorCallback(cameraErrorCallback);

            // Must follow open, since setCameraParams calls setDisplayOrientation on camera.
            setCameraParams(width, height, fps, isFrontCamera, cameraOrientation, withTimeStamp);

            logger.d("Camera initialized, thread %d", Thread.currentThread().getId());
            if (snapshotEventsListener != null) {
                snapshotEventsListener.onOpenCameraResult(null);
            }
            // Signals TASK_STARTING as done, releasing the caller waiting in runAndWaitFor.
            taskSuccess(TASK_STARTING);
        } catch (Throwable t) {
            if (snapshotEventsListener != null) {
                snapshotEventsListener.onOpenCameraResult(t);
            }
            taskError("Error opening camera", t.getMessage(), TASK_STARTING);
        }

    }

    @Override
    public void startCaptureData()
    {
        // Does nothing when no camera has been opened.
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Static bridges that let the lambdas in switchCamera reach the private start and restart
     * steps.
     */
    public static void invokeStartCamera(PreviewCameraController cc,
                                         final int width,
                                         final int height,
                                         final int fps,
                                         final boolean portrait,
                                         final int cameraOrientation,
                                         final boolean sendTimeStamp) {
        cc.startCameraAfterSwitch(width, height, fps, portrait, cameraOrientation, sendTimeStamp);
    }

    public static void restartPreviewAfterSwitch(PreviewCameraController cc,
                                                 boolean nightVisionVector) {
        cc.restartPreview(nightVisionVector);
    }

    private void startCameraAfterSwitch(final int width, final int height, final int fps,
                                        final boolean portrait, final int cameraOrientation,
                                        final boolean sendTimeStamp) {
        // stage 2 - start camera, with given dimensions
        startCameraInternal(width, height, fps, portrait, cameraOrientation, sendTimeStamp);
    }

    /**
     * Runs on cameraHandler after the new camera has opened and reuses the renderer built by
     * setPreviewSurface, applying the new night-vision and mirror settings before pointing the
     * camera at its texture; any failure stops the camera through stopCameraInternal.
     */
    private void restartPreview(boolean nightVision) {
        try {
            // stage 3 - now start preview
            cameraTextureManager.setNightVision(nightVision);
            // previewMirrored was just recomputed by setCameraParams for the new camera, so
            // switching from back to front turns mirroring on here.
            cameraTextureManager.setImageMirrored(previewMirrored, 0);

            camera.setPreviewTexture(cameraTextureManager.getSurfaceTexture());
            camera.startPreview();

        }
        catch (Throwable t)
        {
            Log2.rootTree.e(t, "Error starting preview after camera switch");
            // in case we have exception, stop the camera completely
            stopCameraInternal();
        }
    }

    @Override
    public void stopCamera()
    {
        // The superclass stop runs first; the renderer is then released and the field cleared,
        // which turns awaitAndDrawNewImage and captureSnapshot into no-ops.
        super.stopCamera();
        if (cameraTextureManager != null)
        {
            cameraTextureManager.release();
        }
        cameraTextureManager = null;
    }

    @Override
    public void captureSnapshot()
    {
        if (cameraTextureManager != null)
        {
            // Only arms a one-shot request; the image arrives later through onSnapshotData.
            cameraTextureManager.setTakeSnapshotOnce();
        }
    }

    /**
     * @param cameraVector  camera to switch to
     * @param width         resolution width
     * @param height        resolution height
     * @param fps           target frame per seconds for the camera
     * @param nightVision   true if night vision is to be used
     * @param sendTimeStamp true if timestamp has to be in the video
     * @throws Exception exception
     */
    @Override
    public void switchCamera(CameraSettingsManager.CameraVector cameraVector, int width, int height, int fps, boolean portrait, int cameraOrientation,
                             final float xPosition, final float yPosition, final int focusMode, final boolean nightVision, boolean sendTimeStamp) throws Exception
    {
        Object[] argsLog = {StringUtils.currentThreadId()};
        Log2.rootTree.d("Starting to switch camera, thread %d", argsLog);
        if (camera == null)
        {
            Log2.rootTree.e("Cannot switch camera when not started");
            return;
        }
        // Release is queued on cameraHandler before the new camera's settings are stored and its
        // start is requested.
        cameraHandler.post(this::releaseCamera);
        this.cameraVector = cameraVector;
        this.nightVision = nightVision;

        // Blocks until TASK_STARTING is signalled; a negative result, like a set error flag, leads
        // to the failure path below.
        int ret = runAndWaitFor(() -> invokeStartCamera(this, width, height, fps, portrait, cameraOrientation, sendTimeStamp), TASK_STARTING);

        if (ret >= 0 && !cameraLock[TASK_CAMERA_ERROR]) {
            // On success the preview restart is queued on cameraHandler rather than run on this
            // thread.
            cameraHandler.post(() -> restartPreviewAfterSwitch(this, nightVision));
            return;
        }
        Log2.rootTree.e("Camera error or timeout detected %d", ret);
        // The error flag is cleared before stopping so a later start does not see a stale error.
        cameraLock[TASK_CAMERA_ERROR] = false;
        stopCamera();
        ErrorReporter.report("Cannot start camera");
    }

    @Override
    public void stopCameraInternal()
    {
        Log2.rootTree.d("Stopping camera, thread %d", StringUtils.currentThreadId());
        try {
            // The finally clears TASK_STOPPING even when release or thread shutdown throws, so the
            // flag never stays set after this returns.
            releaseCamera();
            safelyFinishCameraThread();
        } finally {
            synchronized (cameraLock) {
                cameraLock[TASK_STOPPING] = false;
            }
        }
    }

    public void setCameraParams(final int width, final int height, final int fps, final boolean portrait, final int cameraOrientation, final boolean sendTimeStamp) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        super.setCameraParams(width, height, fps, portrait, cameraOrientation, deviceRotation, sendTimeStamp, info);
        int displayOrientation;
        // Front-facing preview is mirrored, so the sensor orientation is subtracted, with +360
        // keeping the result non-negative: rotation 90 and orientation 270 give (90-270+360)%360 =
        // 180. Back-facing adds them: 90 and 90 give 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // mirror image
            displayOrientation = (deviceRotation - info.orientation + 360) % 360;
            previewMirrored = true;
        } else {  // back-facing
            displayOrientation = (deviceRotation + info.orientation) % 360;
            previewMirrored = false;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * During active preview change night vision
     * @param nightVision in new night vision mode
     */
    @Override
    public void setNightVision(boolean nightVision) {
        // Only a change is applied; the renderer is updated live if it exists, otherwise the
        // stored flag is used when setPreviewSurface builds one.
        if (nightVision != this.nightVision) {
            this.nightVision = nightVision;
            if (cameraTextureManager != null) {
                cameraTextureManager.setNightVision(nightVision);
            }
        }
    }

    /**
     * Sets preview surface (but does not start preview)
     */
    @Override
    public void setPreviewSurface(Surface surface) throws IOException {
        // Without an open camera no renderer is created, so awaitAndDrawNewImage keeps returning
        // false.
        if (camera == null) {
            // camera not started
            return;
        }

        // The renderer takes resolutionRotated, outFps and nightVision as they are at this call,
        // so later changes reach it only through its own setters.
        cameraTextureManager = new CameraFrameRenderer(
                surface,
                resolutionRotated.x, resolutionRotated.y, outFps,
                nightVision, isTimestampInVideo());
        cameraTextureManager.setImageMirrored(previewMirrored, 0);
        if (isTimestampInVideo()) {
            cameraTextureManager.setTimestampColor(getTimestampColor());
        }
        cameraTextureManager.setSnapshotListener(this);
        // Camera frames now go to the renderer's texture; the preview itself starts only in
        // startCaptureData.
        camera.setPreviewTexture(cameraTextureManager.getSurfaceTexture());
    }


    @Override
    public void onSnapshotData(VideoFrame dataArgb8888)
    {
        if (snapshotEventsListener != null) {
            snapshotEventsListener.onSnapshotData(dataArgb8888);
        }
    }

    @Override
    public void onHistogramData(int[] histogramData, boolean rgb) {
        if (snapshotEventsListener != null) {
            snapshotEventsListener.onHistogramData(histogramData, rgb);
        }
    }

    /**
     * Empty: open results are reported to snapshotEventsListener directly from
     * startCameraInternal.
     */
    @Override
    public void onOpenCameraResult(Throwable e) {}

}
