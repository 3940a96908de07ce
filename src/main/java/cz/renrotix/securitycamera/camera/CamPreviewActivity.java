/*
 * Runs a full-screen live camera preview with pinch, double-tap and drag zoom, resolution and
 * camera switching, and a countdown that hands the camera back to the background service.
 * onResume, or the service-status receiver once the service reports state 0, calls
 * runStartSequence. That builds a Camera1Api or Camera2Api inside PreviewContainer, and the
 * backend opens the camera when its preview surface appears. The gesture handlers turn touches
 * into zoom values and percentage centers for the current CameraApi, which persists them in its
 * finish. The countdown, Done, Back, a service error and showErrorAndFinish all leave through
 * closeCamerApi and startCameraService, ending in CamStatusActivity.
 */
package cz.renrotix.securitycamera.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AndroidException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.SCException;
import unnamed.BasicListDialog;
import unnamed.CameraSettingsManager;
import unnamed.CameraStates;
import unnamed.CameraUtils;
import unnamed.DialogHost;
import unnamed.LocalizedActivity;
import unnamed.Log2;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CamPreviewActivity extends LocalizedActivity implements DialogHost {
    /**
     * Seconds granted by the first countdown and by each press of the add button. The switch
     * button also resets the countdown to this value when less time remains.
     */
    private static final int TIME_COUNT_DOWN = 30; // 30 sec
    /**
     * Bundle key under which onSaveInstanceState keeps the remaining seconds, so onCreate can
     * restore them instead of starting over at TIME_COUNT_DOWN.
     */
    private static final String TIME_COUNTER = "timeCounter";

    private TextView viewInfo;
    private ProgressBar mProgressBar;
    private FrameLayout mContainer;
    private Button mpxButton;
    private ImageButton switchBtn;
    /**
     * Display rotation read once in onCreate. Every use either multiplies it by 90 or subtracts it
     * from getSensorRotation, so it counts quarter turns.
     */
    private int mDeviceRotation;
    private PreviewTimer mTimer;
    private CameraSettingsManager camConfig;
    private CameraSettingsManager.CameraVector cameraVector;
    private CameraApi cameraAPI;
    private BroadcastReceiver serviceReceiver;
    private BroadcastReceiver shutDownReceiver;
    private boolean isReceiverRegistered;
    /**
     * Read from the launching intent and true by default. When false, startCameraService skips
     * starting the service but still switches to CamStatusActivity.
     */
    private boolean runServiceAfterFinish = true;

    /**
     * Pixel size of the preview container, rewritten on every container layout. Preview-size
     * choice, the scale, drag and double-tap math all read it, and these gesture handlers ignore
     * input while its width is zero.
     */
    private Point containerSize;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Shared by the scale and touch handlers. ZOOM is set when a pinch begins, and it makes the
     * touch handler skip drag handling until onScaleEnd resets it to NONE.
     */
    private TouchState touchState = TouchState.NONE;
    private enum TouchState {
        NONE,
        DRAG,
        ZOOM,
    }
    /**
     * Handler created on the UI thread in onCreate. It holds the timed double-tap zoom steps and
     * the delayed service start after an error, and closeCamerApi empties it.
     */
    private Handler zoomHandler;

    /**
     * Common interface of the two camera backends; the activity talks only to the current
     * instance. Zoom values are percentages where 100 is unzoomed (double tap treats 100 as not
     * zoomed). Zoom centers are percentages of the frame with 50 as the middle.
     */
    private static abstract class CameraApi {
        Context context;
        /**
         * Width-to-height ratio last applied from the configured picture size. 0 means none has
         * been applied yet, so the next setGlobalPictureRatio reconfigures for any ratio above
         * 0.01, and the preview onMeasure skips ratio fitting until then.
         */
        float mPictureRatio;

        abstract void centerPreviewLayout(int left, int top, int right, int bottom);
        abstract void finish();
        abstract Point getPreviewSize();
        abstract int getZoomMax();
        abstract int getZoomValue();
        abstract void setDisplayOrientation();
        abstract void setGlobalPictureRatio();
        abstract void setZoomValue(int value, float zoomX, float zoomY);
        abstract void storeZoom();
        abstract void switchCamera();
        abstract float getZoomX();
        abstract float getZoomY();
        abstract void zoomDragTo(PointF requiredPos);

        private CameraApi(Context context) {
            this.context = context;
            mPictureRatio = 0;
        }

        /**
         * Works in two passes. The first finds the supported ratio closest to targetPicRatio; the
         * second keeps sizes within 0.1 of that ratio and picks the one whose fitted dimension is
         * nearest the display. Example: choices 1920x1080, 1280x720 and 640x480, target 1.333 and
         * display 1000x800 (ratio 1.25) give an optimal ratio of 1.333. Only 640x480 passes, and
         * 640x480 is returned.
         */
        Point getOptimalPreviewSize(List<Point> choices, int displayWidth, int displayHeight, float targetPicRatio) {
            // Only sizes up to 1920x1080 qualify. If none does, the first choice is returned
            // whatever its size, and an empty list throws at get(0).
            int w = 1920;
            int h = 1080;
            float displayRatio = (float) displayWidth / (float) displayHeight;
            Point pointOptimalSize = choices.get(0);
            float optimalDiff = Float.MAX_VALUE;
            float optimalRatio = 1;

            // find closest optimized ratio
            float nearestRatioDiff = Float.MAX_VALUE;
            for (Point pSize : choices) {
                if (pSize.x > w || pSize.y > h) {
                    continue;
                }
                // The signed difference is kept for the comparison through Math.abs only; the
                // ratio stored is the candidate's own, not the target.
                float targetDiff = ((float) pSize.x / (float) pSize.y) - targetPicRatio;
                if (Math.abs(targetDiff) < nearestRatioDiff) {
                    optimalRatio = (float) pSize.x / (float) pSize.y;
                    nearestRatioDiff = Math.abs(targetDiff);
                }
            }

            // find nearest size for optimal ratio
            for (Point pSize : choices) {
                if (pSize.x > w || pSize.y > h) {
                    continue;
                }
                float targetRatio = (float) pSize.x / (float) pSize.y;
                // The 0.1 tolerance also admits neighbouring ratios: a 1.25 size passes for an
                // optimal ratio of 1.333, because the difference is about 0.083.
                if (Math.abs(targetRatio - optimalRatio) > 0.1) { // must have the optimal ratio found above
                    continue;
                }
                // The size is matched on the dimension the picture will fill. When the target
                // ratio is narrower than the display, the preview height is compared with the
                // display height; otherwise the width is compared with the display width.
                if (targetPicRatio < displayRatio) { // display is wider than target ratio
                    if (Math.abs(pSize.y - displayHeight) < optimalDiff) {
                        pointOptimalSize = pSize;
                        optimalDiff = Math.abs(pSize.y - displayHeight);
                    }
                } else { // display is higher than target ratio
                    if (Math.abs(pSize.x - displayWidth) < optimalDiff) {
                        pointOptimalSize = pSize;
                        optimalDiff = Math.abs(pSize.x - displayWidth);
                    }
                }

            }
            return pointOptimalSize;
        }
    }

    /**
     * Full-size container that hosts the backend's preview view. After its own layout it
     * re-centers that view, because the preview onMeasure shrinks one side to the picture ratio.
     */
    class PreviewContainer extends FrameLayout {
        public PreviewContainer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // containerSize is updated before centering, so the backend and the gesture code see
            // the new size on their next use.
            containerSize.x = right - left;
            containerSize.y = bottom - top;
            Log2.rootTree.d("Container onLayout left:" + left + " top: " + top + " right: " + right + " bottom: " + bottom);
            if (cameraAPI != null) {
                cameraAPI.centerPreviewLayout(left, top, right, bottom);
            }
        }
    }

    /**
     * Backend for the legacy android.hardware.Camera API, drawing into a SurfaceView. Creating it
     * replaces the container's child with a fresh preview view. The camera opens only once that
     * surface exists, in surfaceCreated, and closes in finish or switchCamera.
     */
    private class Camera1Api extends CameraApi {
        private Camera camera1;
        private Camera1Preview mPreview;
        /**
         * Private copy of the camera vector's step zoom. Changes made here reach the settings only
         * through storeZoom.
         */
        private CameraSettingsManager.StepZoomValues camera1Zoom;
        private Camera.CameraInfo mCameraInfo;

        Camera1Api(Context context) {
            super(context);
            camera1Zoom = (CameraSettingsManager.StepZoomValues) cameraVector.zoomValues.clone();
            mContainer.removeAllViews();
            mPreview = new Camera1Preview(context);
            mContainer.addView(mPreview);
        }

        @Override
        void finish() {
            closeCamera();
            // runOnUiThread runs the removal at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(() -> {mContainer.removeAllViews();});
            mPreview = null;
            // Zoom is persisted after the camera is released, so the last applied index survives
            // into the next session.
            storeZoom();
        }

        @Override
        void centerPreviewLayout(int left, int top, int right, int bottom) {
            // Positions the preview relative to the container origin; left and top serve only to
            // compute the container size. Example: a 1080x1920 container and a 1080x1440 preview
            // give wDiff 0 and hDiff 480, so the preview spans top 240 to bottom 1680.
            if (mPreview != null) {
                int wDiff = (right - left) - mPreview.getWidth();
                int hDiff = (bottom - top) - mPreview.getHeight();
                int wCenter = wDiff / 2;
                int hCenter = hDiff / 2;
                mPreview.layout(wCenter, hCenter, wCenter + mPreview.getWidth(), hCenter + mPreview.getHeight());
                Log2.rootTree.d("New preview layout left: %1$d top: %2$d right: %3$d bottom: %4$d",
                        wCenter, hCenter, wCenter + mPreview.getWidth(), hCenter + mPreview.getHeight());
            }
        }

        @Override
        Point getPreviewSize() {
            return mPreview == null ? null : new Point(mPreview.getWidth(), mPreview.getHeight());
        }

        private void openCamera() {
            // Opens the configured camera, applies torch, zoom and focus, sets orientation and
            // preview size, then starts drawing into the surface. Every step must succeed, or the
            // whole preview ends through showErrorAndFinish.
            Log2.rootTree.d("Opening camera1 no.%d", camConfig.getCameraNo());
            try {
                // Any camera thread state other than 0 is turned into an exception, so it takes
                // the same error path as a failed open.
                if (CameraStates.getCameraThreadState() != 0) {
                    throw new SCException("camera service is not down");
                }
                // A leftover handle from an earlier open is released first, since Camera.open of
                // the same camera fails while it is held.
                if (camera1 != null) {
                    closeCamera();
                }
                camera1 = Camera.open(camConfig.getCameraNo());
                Parameters params = camera1.getParameters();

                // The torch is kept on only if both settings allow it. The dedicated torch mode is
                // preferred, and the flash mode "on" is the fallback.
                if (camConfig.isTorchHwSupported() && camConfig.isTorchCurrentlyOn()) {
                    List<String> listFlash = params.getSupportedFlashModes();
                    if (listFlash.contains("torch")) {
                        params.setFlashMode("torch");
                    } else if (listFlash.contains("on")) {
                        params.setFlashMode("on");
                    }
                }

                // Restores the zoom index held by camera1Zoom, which comes from the camera vector
                // or from a previous session.
                if (camera1Zoom.isZoomSupported()) {
                    params.setZoom(camera1Zoom.getZoomIndex());
                }

                List<String> listFocus = params.getSupportedFocusModes();
                Log2.rootTree.d("Focus modes %s", listFocus.toString());
                if (listFocus.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                camera1.setParameters(params);
                Log2.rootTree.d("New camera1 settings loaded");

                // setDisplayOrientation needs this info and returns early while it is null, so it
                // must be filled before that call.
                mCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camConfig.getCameraNo(), mCameraInfo);
                setDisplayOrientation();

                // setGlobalPictureRatio sets the preview size and restarts the camera preview when
                // the ratio changed. mPreview.startPreview then binds the camera to the
                // SurfaceHolder.
                setGlobalPictureRatio(); // start the preview
                mPreview.startPreview();

                // progress bar
                mProgressBar.setVisibility(View.GONE);
            } catch (Throwable c) {
                // Any failure, including the state check above, ends with the error toast and the
                // delayed hand-back to the service.
                showErrorAndFinish(String.format(Locale.ROOT,
                        "Cannot open camera1 no. %d", camConfig.getCameraNo()));
            }
        }

        private void closeCamera() {
            if (camera1 != null) {
                Log2.rootTree.d("Closing camera 1");
                camera1.stopPreview();
                camera1.release();
                camera1 = null;
            }
        }

        @Override
        void setDisplayOrientation() {
            // Called before the camera opens, it does nothing, and openCamera calls it again once
            // both fields are set.
            if (camera1 == null || mCameraInfo == null) return;
            int rotate = mDeviceRotation * 90;
            Log2.rootTree.d("screen rotation: %d", rotate);
            int result;
            // Front cameras are mirrored, so the sum is taken and then inverted. Example: sensor
            // orientation 270 with rotation 0 gives 270, then (360 - 270) % 360 = 90.
            if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                result = (mCameraInfo.orientation + rotate) % 360;
                result = (360 - result) % 360;  // compensate the mirror
                Log2.rootTree.d("camera front facing, display rotation: %s", result);
            } else {  // back-facing
                // Example: back sensor orientation 90 with the device at one quarter turn gives
                // (90 - 90 + 360) % 360 = 0.
                result = (mCameraInfo.orientation - rotate + 360) % 360;
                Log2.rootTree.d("camera back facing, display rotation: %s", result);
            }
            camera1.setDisplayOrientation(result);
        }

        @Override
        public void setGlobalPictureRatio() {

            float newPictureRatio = camConfig.getPictureSizeRatio();
            // Ratio changes under 0.01 are ignored, so picking another resolution with the same
            // ratio leaves the running preview untouched.
            if (Math.abs(newPictureRatio - mPictureRatio) > 0.01) {
                Log2.rootTree.d("New camera1 ratio %1$.2f -> %2$.2f", mPictureRatio, newPictureRatio);
                mPictureRatio = newPictureRatio;

                // stop preview
                camera1.stopPreview();

                // setup preview size
                Parameters params = camera1.getParameters();
                // Needs a laid-out container, because the choice is made against the current
                // containerSize and the new picture ratio.
                Point pOptimalPreviewSize = getOptimalPreviewSize(cameraVector.videoPreviewSizes,
                        containerSize.x, containerSize.y, mPictureRatio);
                params.setPreviewSize(pOptimalPreviewSize.x, pOptimalPreviewSize.y);
                Log2.rootTree.d("For display size %1$dx%2$d was setup preview %3$dx%4$d",
                        containerSize.x, containerSize.y,
                        pOptimalPreviewSize.x, pOptimalPreviewSize.y);

                // When the hardware's maximum zoom index differs from the stored one, the stored
                // maximum is replaced. If that moves the current index, the corrected index is
                // sent with these parameters.
                if (camera1Zoom.isZoomSupported()) {
                    int zoomNow = camera1Zoom.getZoomIndex();
                    int zoomMax = params.getMaxZoom();
                    if (zoomMax != camera1Zoom.getMaxIndex()) {
                        camera1Zoom.setZoomMaxIndex(zoomMax);
                        if (zoomNow != camera1Zoom.getZoomIndex()) {
                            params.setZoom(camera1Zoom.getZoomIndex());
                        }
                    }
                }

                camera1.setParameters(params);
                camera1.startPreview();

                // requestLayout makes onMeasure refit the view to the new ratio and makes
                // PreviewContainer.onLayout re-center it.
                mPreview.requestLayout();
            }
        }

        @Override
        void setZoomValue(int value, float zoomX, float zoomY) {
            if (camera1 == null) return;
            int previousZoom = camera1Zoom.getZoomIndex();
            camera1Zoom.setZoomValue(value);
            if (previousZoom != camera1Zoom.getZoomIndex()) {
                Log2.rootTree.d("Setting new zoom to %d", camera1Zoom.getZoomValue());
                try {
                    Parameters params = camera1.getParameters();
                    params.setZoom(camera1Zoom.getZoomIndex());
                    camera1.setParameters(params);
                } catch (Throwable t) {
                    // A failed zoom is only logged: the preview keeps running at the old step
                    // while camera1Zoom already holds the new one.
                    Log2.rootTree.e("Error when setting zoom: %s", t.getMessage());
                    // do not call anything more here
                }
            }
        }

        @Override
        void storeZoom() {
            JSONObject jsonObject = new JSONObject();
            CameraUtils.jsonPut(jsonObject, "cameraZoom", camera1Zoom.getZoomIndex());
            camConfig.setCameraSettings(jsonObject);
        }

        @Override
        int getZoomValue() {
            return camera1Zoom.getZoomValue();
        }

        @Override
        int getZoomMax() {
            return camera1Zoom.getZoomMaxValue();
        }

        @SuppressLint("ViewConstructor")
        class Camera1Preview extends SurfaceView implements SurfaceHolder.Callback {
            private final SurfaceHolder mHolder;

            Camera1Preview(Context context) {
                super(context);
                mHolder = getHolder();
                mHolder.addCallback(this);
            }

            public void surfaceCreated(SurfaceHolder holder) {
                Log2.rootTree.d("Surface created");
                openCamera();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                Log2.rootTree.d("Surface destroyed");
                // Only the preview stops here; releasing the camera is left to closeCamera through
                // finish or switchCamera.
                if (camera1 != null) {
                    camera1.stopPreview();
                }
            }

            private void startPreview() {
                Log2.rootTree.d("Starting preview");
                try {
                    if (camera1 != null) {
                        // The display must be attached before startPreview, otherwise frames have
                        // nowhere to go.
                        camera1.setPreviewDisplay(mHolder);
                        camera1.startPreview();
                    }
                } catch (Throwable e) {
                    showErrorAndFinish(e, "Error starting preview");
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log2.rootTree.d("surfaceChanged");
            }

            /**
             * Fits the view to the picture ratio inside the space offered. Example: with ratio
             * 1.333 in 1920x1080, 1.333 < 1.778, so width becomes 1080 * 1.333 = 1440; in
             * 1080x1920 the else branch sets height to 1080 * 1.333 = 1440.
             */
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                Log2.rootTree.d("Surface onMeasure %1$dx%2$d", width, height);
                if (mPictureRatio > 0.01) { // to avoid dividing by zero
                    if (mPictureRatio < (float) width / height) {
                        width = (int) (height * mPictureRatio);
                    } else {
                        height = (int) (width * mPictureRatio);
                    }
                    Log2.rootTree.d("Surface %1$dx%2$d ratio: %3$.2f ", width, height,
                            (float) width / height);
                }
                setMeasuredDimension(width, height);
            }
        }

        @Override
        void switchCamera() {
            if (camera1 != null) {
                Log2.rootTree.d("Closing camera 1");
                camera1.stopPreview();
                camera1.release();
                camera1 = null;
            }

            mPictureRatio = 0; // to re-check the camera ratios and resolution
            camera1Zoom = (CameraSettingsManager.StepZoomValues) cameraVector.zoomValues.clone();

            openCamera();
        }

        @Override
        float getZoomX() {
            return 50.f; // camera1 zoom is always centered
        }

        @Override
        float getZoomY() {
            return 50.f; // same here
        }

        @Override
        void zoomDragTo(PointF requiredPos) {
            // nothing for camera1
        }
    }

    /**
     * Backend for camera2, drawing into a TextureView. Device, session and repeating-request
     * callbacks run on a dedicated background thread, while view changes go through the UI thread.
     * The open/close semaphore stops closeCamera from tearing down a device whose open is still
     * pending.
     */
    private class Camera2Api extends CameraApi {
        private CameraSettingsManager.FreeZoomValues camera2Zoom;
        private Camera2Preview mPreview;
        private CameraDevice mCameraDevice;
        private HandlerThread mBackgroundThread;
        private Handler mBackgroundHandler;
        private CaptureRequest mPreviewRequest;
        private CaptureRequest.Builder mPreviewRequestBuilder;
        private CameraCaptureSession mCaptureSession;
        private Point mPreviewSize;
        /**
         * Active sensor array read in openCamera; setZoomRect expresses crop regions in its pixel
         * coordinates.
         */
        private Rect sensorSize;

        /**
         * One permit: openCamera takes it before manager.openCamera, every device state callback
         * gives it back, and closeCamera waits for it before closing.
         */
        private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
        private final CameraCaptureSession.StateCallback captureSessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                showErrorAndFinish(new SCException("Configuration of camera failed"), "Error connecting to camera");
            }

            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The device may have been closed between requesting the session and its
                // configuration; a late session is then ignored.
                if (mCameraDevice == null) {
                    return;
                }
                Log2.rootTree.d("createCaptureSession onConfigured");

                mCaptureSession = session;
                try {
                    // Continuous autofocus and the current crop region go into the builder, which
                    // is kept so later zoom and drag calls can change the crop and rebuild the
                    // request.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    setZoomRect(mPreviewRequestBuilder);

                    mPreviewRequest = mPreviewRequestBuilder.build();
                    mCaptureSession.setRepeatingRequest(mPreviewRequest,
                            mCaptureCallback, mBackgroundHandler);
                } catch (AndroidException e) {
                    showErrorAndFinish(e, "Error setting capture request");
                }
            }
        };

        /**
         * Each outcome releases the permit taken in openCamera, so a waiting closeCamera can
         * proceed.
         */
        private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice cameraDevice) {
                Log2.rootTree.d("CameraDevice onOpened");
                mCameraOpenCloseLock.release();
                mCameraDevice = cameraDevice;
                // Device callbacks run on the background thread, so the progress bar is hidden
                // through the UI thread.
                runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                createCameraPreviewSession();
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                Log2.rootTree.d("CameraDevice onDisconnected");
                mCameraOpenCloseLock.release();
                cameraDevice.close();
                mCameraDevice = null;
            }

            @Override
            public void onError(@NonNull CameraDevice cameraDevice, int error) {
                Log2.rootTree.d("CameraDevice onError");
                mCameraOpenCloseLock.release();
                cameraDevice.close();
                mCameraDevice = null;
                // A device error ends the preview and hands the camera back to the service.
                runOnUiThread(() -> startCameraService());
            }
        };

        /**
         * Passed with every repeating request; completed frames need no handling.
         */
        private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                // do nothing
            }
        };

        /**
         * The background thread is started here, so its handler exists before the TextureView
         * callback calls openCamera.
         */
        Camera2Api(Context context) {
            super(context);
            camera2Zoom = (CameraSettingsManager.FreeZoomValues) cameraVector.zoomValues.clone();
            mContainer.removeAllViews();
            mPreview = new Camera2Preview(context);
            mContainer.addView(mPreview);
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }

        // ***** overridden methods *****

        @Override
        void finish() {
            // The camera is closed first, so no further callbacks target the thread. quitSafely,
            // where available, lets already queued messages run, and join waits for the thread to
            // end before the references are dropped.
            closeCamera();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Error waiting for camera background thread");
            }
            runOnUiThread(() -> {mContainer.removeAllViews();});
            mPreview = null;
            storeZoom();
        }

        @Override
        void centerPreviewLayout(int left, int top, int right, int bottom) {
            // Same centering as the legacy backend: the fitted TextureView is placed in the middle
            // of the container.
            if (mPreview != null) {
                int wDiff = (right - left) - mPreview.getWidth();
                int hDiff = (bottom - top) - mPreview.getHeight();
                int wCenter = wDiff / 2;
                int hCenter = hDiff / 2;
                mPreview.layout(wCenter, hCenter, wCenter + mPreview.getWidth(), hCenter + mPreview.getHeight());
                Log2.rootTree.d("New preview layout left: %1$d top: %2$d right: %3$d bottom: %4$d",
                        wCenter, hCenter, wCenter + mPreview.getWidth(), hCenter + mPreview.getHeight());
            }
        }

        @Override
        Point getPreviewSize() {
            return mPreview == null ? null : new Point(mPreview.getWidth(), mPreview.getHeight());
        }

        @Override
        int getZoomValue() {
            return camera2Zoom.getZoomValue();
        }

        @Override
        int getZoomMax() {
            return camera2Zoom.getZoomMaxValue();
        }

        @Override
        void setDisplayOrientation() {
            // Orientation is applied as a view transform, so only an existing preview view is
            // needed.
            if (mPreview == null) return;
            configureTransform();
        }

        @Override
        public void setGlobalPictureRatio() {
            // Unlike the legacy backend, the buffer size is chosen against a fixed target of
            // 1.3333 whatever the picture ratio. The picture ratio reaches the screen through
            // onMeasure and configureTransform. The SurfaceTexture exists here because openCamera
            // runs from onSurfaceTextureAvailable.
            float newPictureRatio = camConfig.getPictureSizeRatio();
            if (Math.abs(newPictureRatio - mPictureRatio) > 0.01) {
                Log2.rootTree.d("New camera1 ratio %1$.2f -> %2$.2f", mPictureRatio, newPictureRatio);
                mPictureRatio = newPictureRatio;

                Log2.rootTree.d("+++ Searching preview sizes: %s",
                        CameraUtils.listPointToString(cameraVector.videoPreviewSizes));
                mPreviewSize = getOptimalPreviewSize(cameraVector.videoPreviewSizes,
                        containerSize.x, containerSize.y, 1.3333f);
                Log2.rootTree.d("For display size %1$dx%2$d and ratio %3$.2f was setup preview %4$dx%5$d",
                        containerSize.x, containerSize.y, newPictureRatio,
                        mPreviewSize.x, mPreviewSize.y);
                mPreview.getSurfaceTexture().setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
                mPreview.requestLayout();
            }
        }

        @Override
        void setZoomValue(int value, float zoomX, float zoomY) {
            // Before onOpened there is no request builder, and before configuration no session to
            // update, so zoom changes are dropped.
            if (mCameraDevice == null || mCaptureSession == null) return;
            // The new zoom and center are stored first, so setZoomRect reads them when it rebuilds
            // the crop region. The rebuilt request replaces the repeating one.
            camera2Zoom.setZoomValues(value, zoomX, zoomY);
            try {
                Log2.rootTree.d("New zoom %1$d at %2$.1f x %3$.1f", value, zoomX, zoomY);
                setZoomRect(mPreviewRequestBuilder);
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                        mCaptureCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error while setting zoom value");
            }
        }

        @Override
        void storeZoom() {
            JSONObject jsonObject = new JSONObject();
            CameraUtils.jsonPut(jsonObject, "zoom", camera2Zoom.getZoomValue());
            if (camera2Zoom.isFreeZoom()) {
                CameraUtils.jsonPut(jsonObject, "zoomX", camera2Zoom.getZoomX());
                CameraUtils.jsonPut(jsonObject, "zoomY", camera2Zoom.getZoomY());
            }
            camConfig.setCameraSettings(jsonObject);
        }

        @Override
        void switchCamera() {
            try {
                mPictureRatio = 0; // to re-check the camera ratios and resolution
                closeCamera();
                camera2Zoom = (CameraSettingsManager.FreeZoomValues) cameraVector.zoomValues.clone();
                openCamera();
            } catch (Throwable t) {
                showErrorAndFinish(t, "Error switching camera");
            }
        }

        @Override
        float getZoomX() {
            return camera2Zoom.getZoomX();
        }

        @Override
        float getZoomY() {
            return camera2Zoom.getZoomY();
        }

        @Override
        void zoomDragTo(PointF requiredPos) {
            // requiredPos holds center percentages from the touch handler. Only the center
            // changes; the zoom level stays as it is.
            if (mCameraDevice == null || mCaptureSession == null) return;
            camera2Zoom.setZoomXY(requiredPos.x, requiredPos.y);
            try {
                setZoomRect(mPreviewRequestBuilder);
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                        mCaptureCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error while dragging zoom");
            }
        }

        // ***** private methods *****

        private void openCamera() {
            // Reads the sensor geometry, sizes the preview buffer, then opens the device
            // asynchronously. The rest continues in mStateCallback.onOpened, which creates the
            // preview session.
            Log2.rootTree.d("Opening camera2 no.%d", camConfig.getCameraNo());
            try {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Characteristics come from the vector's pid when set and from id otherwise, while
                // the device is opened with getCameraNoId.
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(
                        cameraVector.pid == null ? cameraVector.id : cameraVector.pid);
                // check map and support
                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    throw new SCException("StreamConfigurationMap is null");
                }

                // Needed later by setZoomRect, which runs only after the session is configured, so
                // it is always set first.
                sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                // Runs before the device opens, so mPreviewSize and the texture buffer size are in
                // place when the session is created and when configureTransform runs.
                setGlobalPictureRatio();

                // Waits up to 2.5 seconds for the permit; a failed wait starts the error path.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    showErrorAndFinish(new SCException("Error acquiring camera lock"),
                            "Time out waiting to lock camera opening.");
                }
                manager.openCamera(camConfig.getCameraNoId(), mStateCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error when opening camera");
            } catch (NullPointerException e) {
                showErrorAndFinish(e, "Camera2API is used but not supported on the device");
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Interrupted while trying to lock camera opening.");
            } catch (SecurityException e) {
                showErrorAndFinish(e, "Missing permissions");
            } catch (Throwable e) {
                showErrorAndFinish(e, "Error: " + e.getMessage());
            }
        }

        /**
         * Acquiring first makes the close wait until a pending open has reported through
         * mStateCallback. The session is closed before the device, and the permit is returned in
         * finally, even after an interruption.
         */
        private void closeCamera() {
            Log2.rootTree.d("Closing camera 2");
            try {
                mCameraOpenCloseLock.acquire();
                if (null != mCaptureSession) {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Interrupted while trying to lock camera closing");
            } finally {
                mCameraOpenCloseLock.release();
            }

        }

        @SuppressLint("ViewConstructor")
        class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener {
            Camera2Preview(Context context) {
                super(context);
                setSurfaceTextureListener(this);
            }

            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera opens only once the texture exists, since setGlobalPictureRatio and
                // the preview session both need it.
                openCamera();
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log2.rootTree.d("+++ onSurfaceTextureSizeChanged to %1$dx%2$d", width, height);
                // A size change alters the view-to-buffer proportions, so the transform is
                // recomputed.
                configureTransform();
            }

            /**
             * Returning true lets the view release the texture itself; the camera is closed
             * separately through finish.
             */
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }


            /**
             * Same ratio fitting as the legacy preview, but starting from the raw spec sizes after
             * the default measurement.
             */
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                if (mPictureRatio > 0.01) { // to avoid dividing by zero
                    if (mPictureRatio < (float) width / height) {
                        width = (int) (height * mPictureRatio);
                    } else {
                        height = (int) (width * mPictureRatio);
                    }
                    Log2.rootTree.d("Surface %1$dx%2$d ratio: %3$.2f ", width, height,
                            (float) width / height);
                }
                setMeasuredDimension(width, height);
            }
        }

        /**
         * Runs from onOpened on the background thread. The Surface wraps the texture whose buffer
         * size setGlobalPictureRatio set, and it is both the request target and the session
         * output.
         */
        private void createCameraPreviewSession() {
            try {
                Surface surface = new Surface(mPreview.getSurfaceTexture());
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(surface);

                // The torch is requested per capture through the repeating request, not as a
                // device setting.
                if (camConfig.isTorchHwSupported() && camConfig.isTorchCurrentlyOn()) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cameraVector.pid != null) {
                    // Camera is a physical cam in logical multicamera. Create OutputConfiguration for physical cam.
                    OutputConfiguration config = new OutputConfiguration(surface);
                    config.setPhysicalCameraId(cameraVector.pid);
                    mCameraDevice.createCaptureSession(new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            Collections.singletonList(config),
                            getMainExecutor(),
                            captureSessionStateCallback));
                } else {
                    // A null handler makes the session callbacks use the calling thread's looper,
                    // which is the background thread here because onOpened runs there.
                    mCameraDevice.createCaptureSession(Collections.singletonList(surface),
                            captureSessionStateCallback, null);
                }
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error creating capture request");
            }
        }

        /**
         * Builds the matrix that maps the camera buffer onto the fitted TextureView. It scales to
         * undo the stretch between the preview buffer's ratio and the picture ratio, then rotates
         * against the display rotation about the view center.
         */
        private void configureTransform() {
            if (mPreview == null || mPreviewSize == null) {
                return;
            }
            Log2.rootTree.d("+++ mPreview is %1$dx%2$d", mPreview.getWidth(), mPreview.getHeight());
            Matrix matrix = new Matrix();
            Log2.rootTree.d("+++ mPreviewSize is %1$dx%2$d", mPreviewSize.x, mPreviewSize.y);
            float scaleX, scaleY;
            int rotate = mDeviceRotation * 90;
            int camFacing = camConfig.getCameraFacing();
            // The sign lets one formula serve both facings: front cameras give sensor minus
            // rotation, and back cameras give sensor plus rotation, modulo 360.
            int camSensRatio = camFacing == CameraInfo.CAMERA_FACING_FRONT ? 1 : -1;
            int rotation = (camConfig.getSensorOrientation() - camSensRatio * rotate + 360) % 360;
            float previewRatio = (float) mPreviewSize.x / (float) mPreviewSize.y;
            // For 0 or 180 degrees the view's width and height are swapped against the buffer,
            // hence the height-to-width factors below. Example: a 640x480 buffer (1.333) with
            // picture ratio 1.778 gives scaleX 1.333, scaleY 1 and a final scale of 1.333.
            if (rotation % 180 == 0) {
                if (mPictureRatio < previewRatio)
                    scaleX = 1f;
                else {
                    scaleX = mPictureRatio / previewRatio;
                }
                if (mPictureRatio < previewRatio) {
                    scaleY = previewRatio / mPictureRatio;
                } else
                    scaleY = 1f;
                float finalScale = Math.max(scaleX, scaleY);
                Log2.rootTree.d("+++ scaleX=%1$.2f  scaleY=%2$.2f  final scale=%3$.2f", scaleX, scaleY, finalScale);
                matrix.setScale(mPreview.getHeight() / (float) mPreview.getWidth() / scaleY * finalScale,
                        mPreview.getWidth() / (float) mPreview.getHeight() / scaleX * finalScale,
                        mPreview.getWidth() / 2f,
                        mPreview.getHeight() / 2f);
            } else {
                if (mPictureRatio < previewRatio)
                    scaleX = 1f;
                else {
                    scaleX = previewRatio / mPictureRatio;
                }
                if (mPictureRatio < previewRatio) {
                    scaleY = mPictureRatio / previewRatio;
                } else
                    scaleY = 1f;
                float finalScale = Math.max(scaleX, scaleY);
                Log2.rootTree.d("+++ scaleX=%1$.2f  scaleY=%2$.2f  final scale=%3$.2f", scaleX, scaleY, finalScale);
                matrix.setScale(1f / scaleX * finalScale,
                        1f / scaleY * finalScale,
                        mPreview.getWidth() / 2f,
                        mPreview.getHeight() / 2f);
            }
            // The rotation follows the scaling and turns against the display rotation around the
            // same center.
            matrix.postRotate(-rotate, mPreview.getWidth() / 2f, mPreview.getHeight() / 2f);
            mPreview.setTransform(matrix);
        }

        /**
         * Converts the sensor orientation to quarter turns, the unit of mDeviceRotation. Any value
         * other than 90, 180 or 270 counts as 0.
         */
        int getSensorRotation() {
            switch (cameraVector.sensorOrientation) {
                case 90:
                    return 1;
                case 180:
                    return 2;
                case 270:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Turns the stored zoom percentage and center into a crop rectangle in sensor pixels. The
         * center is first rotated from screen to sensor orientation, mirrored for front cameras,
         * and squeezed into the band the picture ratio occupies on the sensor.
         */
        private void setZoomRect(CaptureRequest.Builder builder) {
            // decide if flip x,y
            float zx = camera2Zoom.getZoomX();
            float zy = camera2Zoom.getZoomY();
            // Quarter turns between sensor and display. Example: a sensor at 90 degrees (1) and a
            // display at 0 give rot 1, so the screen's vertical position becomes the sensor's x,
            // and its horizontal position is inverted into y.
            int rot = (getSensorRotation() - mDeviceRotation + 4) % 4;
            switch (rot) {
                case 1: zx = camera2Zoom.getZoomY(); zy = 100-camera2Zoom.getZoomX(); break;
                case 2: zx = 100-camera2Zoom.getZoomX(); zy = 100-camera2Zoom.getZoomY(); break;
                case 3: zx = 100-camera2Zoom.getZoomY(); zy = camera2Zoom.getZoomX(); break;
            }
            // Front cameras mirror the image, so the vertical sensor coordinate is inverted after
            // rotation.
            if (camConfig.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT) {
                zy = 100-zy;
            }
            // Example: a 4000x3000 sensor with picture ratio 1.778 gives 4000 / (3000 * 1.778) =
            // 0.75. The ratio is not narrower than 1.333, so zy = zy * 0.75 + 12.5, mapping 0..100
            // into the centered band 12.5..87.5.
            float scaleYratio = sensorSize.width() / (sensorSize.height() * camConfig.getPictureSizeRatio());
            if (camConfig.getPictureSizeRatio() < (float)sensorSize.width()/(float)sensorSize.height()) {
                scaleYratio = 1f/scaleYratio;
                zx = zx * scaleYratio + (1f-scaleYratio) * 100f/2f;
            } else {
                zy = zy * scaleYratio + (1f-scaleYratio) * 100f/2f;
            }

            int x = Math.round(sensorSize.width() * zx / 100f);
            int y = Math.round(sensorSize.height() * zy / 100f);
            // Half the crop side is 50 percent of the sensor divided by the zoom factor. Example:
            // zoom 200 on 4000x3000 centered at 50/50 gives x 2000, y 1500, half sizes 1000 and
            // 750, and the crop 1000,750 to 3000,2250.
            int halfWidth = Math.round(sensorSize.width() * 0.5f * 100f / camera2Zoom.getZoomValue());
            int halfHeight = Math.round(sensorSize.height() * 0.5f * 100f / camera2Zoom.getZoomValue());
            Rect zoomRect = new Rect(x - halfWidth, y - halfHeight,
                    x + halfWidth, y + halfHeight);
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        }

    }

    /**
     * Countdown shown in viewInfo. When it runs out it closes the camera backend and hands control
     * back to the service; mCountDown keeps the remaining seconds between pauses and saves.
     */
    private class PreviewTimer {
        private CountDownTimer mTimer;
        private int mCountDown;

        public void start() {
            // A resume or restart always grants at least 10 seconds, so a nearly expired countdown
            // does not end right after a dialog closes.
            if (mCountDown < 10) mCountDown = 10;
            start(mCountDown);
        }

        public void start(int countDown) {
            if (mTimer != null) {
                cancel();
            }
            mCountDown = countDown;
            viewInfo.setText(getString(R.string.cam_preview_info, mCountDown));

            // The previous timer was cancelled above, so only one countdown is ever running.
            mTimer = new CountDownTimer(mCountDown * 1000L, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Holds the seconds left as the count restarts from, saves and shows.
                    mCountDown = (int) millisUntilFinished / 1000;
                    viewInfo.setText(getString(R.string.cam_preview_info, mCountDown));
                }

                public void onFinish() {
                    Log2.rootTree.d("Timer finished");
                    // Same exit as the Done button: release the camera first, then start the
                    // service and leave.
                    closeCamerApi();
                    startCameraService();
                }
            }.start();
            Log2.rootTree.d("Timer set to " + mCountDown + " sec");
        }

        public int getTime() {
            return mCountDown;
        }

        void cancel() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Only cancels the timer, so mCountDown still holds the time left and a later start()
         * resumes from it.
         */
        void pause() {
            cancel();
        }

        void setTime(int time) {
            mCountDown = time;
        }

        /**
         * Example: with 12 seconds left, an add press gives 12 + 30 = 42 seconds and restarts the
         * countdown.
         */
        void addTime(int time) {
            cancel();
            mCountDown += time;
            start();
        }
    }

    /**
     * With two cameras the switch toggles between numbers 0 and 1. With more, a list dialog opens
     * while the countdown is paused, and its result arrives in onDialogListChooseSingleAction
     * under code 68.
     */
    private Button.OnClickListener onBtnCameraSwitchClickedListener = v -> {
        // Any switch press guarantees at least TIME_COUNT_DOWN seconds, even when no camera is
        // open yet.
        if (mTimer.getTime() < TIME_COUNT_DOWN) {
            mTimer.start(TIME_COUNT_DOWN);
        }
        if (cameraAPI == null) return; // do nothing
        int camerasCount = camConfig.getCamerasCount();
        if (camerasCount <= 1) {
            Toast.makeText(this, R.string.cam_preview_only1_cam,
                    Toast.LENGTH_LONG).show();
        } else if (camerasCount == 2) {
            switchCamera((camConfig.getCameraNo() + 1) % camerasCount);
        } else {
            // Paused so the countdown cannot close the camera while the dialog is open;
            // onDialogListChooseSingleAction restarts it.
            mTimer.pause();
            int[] camerasFacings = camConfig.getCamerasFacings();
            CameraUtils.CameraSwitchOptions camEntries = new CameraUtils.CameraSwitchOptions(this, camerasFacings);
            BasicListDialog cDialog = BasicListDialog.newInstance(68, getString(R.string.pref_cam_no_dialog), camEntries.sortedEntries, camEntries.getIndexOfCameraNo(camConfig.getCameraNo()));
            cDialog.show(getSupportFragmentManager(), "CAM_DIALOG_CHANGE_CAMERA");
        }
    };

    /**
     * The current zoom is stored before cameraNo changes. cameraVector is then reloaded, so the
     * backend's switchCamera clones zoom and sizes from the new camera.
     */
    private void switchCamera(int newCamera) {
        Log2.rootTree.d("Button pressed to switch to camera %d", newCamera);
        cameraAPI.storeZoom();

        JSONObject jsonObject = new JSONObject();
        CameraUtils.jsonPut(jsonObject, "cameraNo", newCamera);
        camConfig.setCameraSettings(jsonObject);
        cameraVector = camConfig.getCameraVector();
        mpxButton.setText(CameraUtils.getFullPictureSizeText(this, camConfig.getPictureSize()));
        cameraAPI.switchCamera();
    }

    /**
     * Offers the current camera's picture sizes with the active one preselected. The countdown
     * pauses until onDialogListChooseSingleAction handles code 14 and restarts it.
     */
    private Button.OnClickListener onBtnMPxClickedListener = v -> {
        Log2.rootTree.d("Button pressed to choose resolution");
        if (cameraAPI == null) return; // do nothing
        mTimer.pause();
        List<Point> listPicTypes = camConfig.getPictureSizes();
        BasicListDialog cDialog = BasicListDialog.newInstance(14,
                        getString(R.string.cam_preview_resolution),
                        CameraUtils.getPictureSizesText(this, listPicTypes),
                    listPicTypes.indexOf(camConfig.getPictureSize()));
        cDialog.show(getSupportFragmentManager(), "CAM_DIALOG_CHANGE_MPX");
    };

    private void registerServiceReceiver() {
        // The flag keeps registration single, since onCreate and onResume can both call this while
        // the service changes state.
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCameraServiceNewStatus");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    serviceReceiver, intentFilter);
            isReceiverRegistered = true;
            Log2.rootTree.d("Receiver registered");
        }
    }

    private void unregisterServiceReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
            isReceiverRegistered = false;
            Log2.rootTree.d("Receiver unregistered");
        }
    }

    /**
     * Rebuilds the settings, then creates the backend only when the camera list is loaded.
     * Otherwise cameraAPI stays null, the buttons stay hidden and the countdown does not start,
     * leaving a later service status broadcast to try again.
     */
    private void runStartSequence() {
        camConfig = new CameraSettingsManager(this, true);
        if (!camConfig.isCameraVectorsLoaded()) // camera list not loaded yet
        {
            return;
        }
        cameraVector = camConfig.getCameraVector();
        // camera2 is used when the settings allow it, otherwise the legacy API. The backend's
        // constructor installs its preview view, which opens the camera once its surface exists.
        cameraAPI = camConfig.canUseCamera2() ? new Camera2Api(this) : new Camera1Api(this);
        mpxButton.setVisibility(View.VISIBLE);
        mpxButton.setText(CameraUtils.getFullPictureSizeText(this, camConfig.getPictureSize()));
        // The switch button is hidden, not removed, when only one camera exists, so the layout
        // does not shift.
        switchBtn.setVisibility(camConfig.getCamerasCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        mTimer.start();
    }

    /**
     * Pending double-tap steps and a delayed service start are dropped first. Clearing cameraAPI
     * afterwards makes every gesture and dialog handler treat the camera as absent.
     */
    private void closeCamerApi() {
        if (zoomHandler != null) {
            zoomHandler.removeCallbacksAndMessages(null);
        }
        if (cameraAPI != null) {
            cameraAPI.finish();
            cameraAPI = null;
        }
    }

    @Override
    public void onBackPressed() {
        Log2.rootTree.d("Backed pressed");
        closeCamerApi();
        startCameraService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_preview);
        CameraUtils.initializePeerconnectionLibrary(this);
        // Read once; startCameraService decides from it whether the service is restarted on exit.
        runServiceAfterFinish = getIntent().getBooleanExtra("cz.renrotix.securitycamera.startServiceAfterFinish", true);

        Window window = this.getWindow();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.addFlags(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(getResources().getColor(R.color.grey_3));
        }

        // timer
        mTimer = new PreviewTimer();
        // After recreation the countdown continues with the saved remaining seconds instead of a
        // fresh 30.
        if (savedInstanceState != null && savedInstanceState.containsKey(TIME_COUNTER)) {
            mTimer.setTime(savedInstanceState.getInt(TIME_COUNTER));
        } else {
            mTimer.setTime(TIME_COUNT_DOWN);
        }

        // components
        viewInfo = findViewById(R.id.camera_preview_info);
        viewInfo.setText(getString(R.string.cam_preview_info, TIME_COUNT_DOWN));

        mpxButton = findViewById(R.id.camera_preview_mpx);
        mpxButton.setOnClickListener(onBtnMPxClickedListener);
        switchBtn = findViewById(R.id.camera_preview_switch_cam);
        switchBtn.setOnClickListener(onBtnCameraSwitchClickedListener);

        Button pButton = findViewById(R.id.camera_preview_add);
        pButton.setOnClickListener((View v) -> {
            mTimer.addTime(TIME_COUNT_DOWN);
        });

        pButton = findViewById(R.id.camera_preview_done);
        pButton.setOnClickListener((View v) -> {
            closeCamerApi();
            startCameraService();
        });

        mProgressBar = findViewById(R.id.camera_preview_progress);

        // preview view
        containerSize = new Point();
        mContainer = new PreviewContainer(this);
        RelativeLayout layout = findViewById(R.id.activity_cam_preview);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_3));
        // Index 0 places the preview container beneath the controls already in the layout.
        layout.addView(mContainer, 0, layoutParams);

        mpxButton.setVisibility(View.INVISIBLE);
        switchBtn.setVisibility(View.INVISIBLE);

        // fields
        mDeviceRotation = CameraUtils.getScreenRotation(this);

        // The broadcast carries no status itself; the receiver reads the current camera thread
        // state. State 0 starts the preview, and state 1 closes it and switches to
        // CamStatusActivity.
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                if (intent.getAction()
                        .equals("cz.renrotix.securitycamera.broadcastCameraServiceNewStatus")) {
                    int status = CameraStates.getCameraThreadState();
                    if (status == 0) {
                        Log2.rootTree.d("Service announced it has stopped");
                        runStartSequence();
                    } else if (status == 1) {
                        Log2.rootTree.d("Service annonced that it starts");
                        closeCamerApi();
                        startActivityAndFinish(CamStatusActivity.class);
                    }
                }
            }
        };

        // Registered in onCreate and removed in onDestroy, so the activity can be told to finish
        // even while paused.
        shutDownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                if (intent.getAction()
                        .equals("cz.renrotix.securitycamera.broadcastCameraCloseApp")) {
                    Log2.rootTree.d("Received broadcast to close app");
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(shutDownReceiver, new IntentFilter("cz.renrotix.securitycamera.broadcastCameraCloseApp"));
        // States 1 and 2 ask the service to stop and then wait for its status broadcast. State 3
        // only waits, and state 0 needs nothing here because onResume starts the preview.
        int state = CameraStates.getCameraThreadState();
        if (state == 1 || state == 2) {
            CameraService.stopCameraAppSoft(this);
            registerServiceReceiver();
        } else if (state == 3) {
            registerServiceReceiver();
        }

        // gesture detectors
        layout.setOnTouchListener(new TouchHandler());
        mScaleDetector = new ScaleGestureDetector(this, new ScaleHandler());
        mGestureDetector = new GestureDetector(this, new GestureHandler());
        touchState = CamPreviewActivity.TouchState.NONE;
        zoomHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutDownReceiver);
        super.onDestroy();
    }

    /**
     * Pinch zoom. The scale factor is accumulated relative to the zoom at the start of the
     * gesture. With free zoom, the center moves so the pinch focus stays in place, and moving the
     * fingers also pans.
     */
    private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mScaleFactor;
        private int startZoom;
        private float lastDragX;
        private float lastDragY;
        private long lastRequestTime;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false declines the gesture, so touchState stays NONE and dragging remains
            // possible.
            if (cameraAPI == null || !camConfig.isCameraZoomSupported()) return false;
            touchState = TouchState.ZOOM;
            Log2.rootTree.d("Scale begin focusX: %f", detector.getFocusX());
            mScaleFactor = 1.f;
            startZoom = cameraAPI.getZoomValue();
            lastDragX = detector.getFocusX();
            lastDragY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (cameraAPI == null || !camConfig.isCameraZoomSupported() || containerSize.x <= 0)
                return false;
            Point previewSize = cameraAPI.getPreviewSize();
            if (previewSize == null) return false;
            // keep the zoom within the supported range
            mScaleFactor *= detector.getScaleFactor();
            // The bounds keep startZoom * factor between 100 and the maximum zoom. Example:
            // startZoom 200 and max 800 clamp the factor to 0.5..4, giving zooms 100..800.
            mScaleFactor = MathUtils.clamp(mScaleFactor,
                    100f / startZoom,
                    (float) cameraAPI.getZoomMax() / startZoom);

            int newZoom = (int) (startZoom * mScaleFactor);

            // throttle zoom requests
            if (System.currentTimeMillis() - lastRequestTime < 100) {
                return true;
            }
            lastRequestTime = System.currentTimeMillis();

            float zoomX = 50f;
            float zoomY = 50f;

            if (camConfig.isFreeZoom()) {
                int currentZoom = cameraAPI.getZoomValue();
                int hDiff = (containerSize.x - previewSize.x) / 2;
                int vDiff = (containerSize.y - previewSize.y) / 2;
                // The focus is converted to percentages of the centered preview by first removing
                // the container margins around it.
                float focusX = ((detector.getFocusX() - hDiff) * 100) / previewSize.x;
                float focusY = ((detector.getFocusY() - vDiff) * 100) / previewSize.y;

                // keep the focus point in place while zooming
                float focusShiftX = (focusX - 50f) * 100f;
                float focusShiftY = (focusY - 50f) * 100f;

                // add dragging
                float dragX = (lastDragX - detector.getFocusX()) * 100.f / previewSize.x * 100.f / newZoom;
                float dragY = (lastDragY - detector.getFocusY()) * 100.f / previewSize.y * 100.f / newZoom;
                lastDragX = detector.getFocusX();
                lastDragY = detector.getFocusY();

                // restrict
                float clampMin = 5000f / newZoom;
                float clampMax = 100f - clampMin;
                zoomX = MathUtils.clamp(cameraAPI.getZoomX() + focusShiftX / currentZoom
                        - focusShiftX / newZoom + dragX, clampMin, clampMax);
                zoomY = MathUtils.clamp(cameraAPI.getZoomY() + focusShiftY / currentZoom
                        - focusShiftY / newZoom + dragY, clampMin, clampMax);
            }

            Log2.rootTree.d("Zoom required %1$d, zoomX: %2$.1f, zoomY: %3$.1f", newZoom, zoomX, zoomY);
            cameraAPI.setZoomValue(newZoom, zoomX, zoomY);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Dragging becomes possible again only after the pinch ends.
            touchState = TouchState.NONE;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Touch handler for dragging the zoomed area
     */
    private class TouchHandler implements View.OnTouchListener {
        private final PointF dragDelta = new PointF();
        private float lastX;
        private float lastY;
        private float startZoomX;
        private float startZoomY;
        private long lastMoveRequest; // do not send too many requests
        private final PointF requiredPos = new PointF();

        /**
         * Both detectors see every event first. Drag handling then runs at most once per 100 ms
         * and only while no pinch is active, and the drag is measured from the zoom center
         * captured at touch down.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // let work scale and gestures actions
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            // Events inside the 100 ms window return false after the detectors have seen them;
            // their movement is still counted later, since the delta is taken against the last
            // handled position.
            if (System.currentTimeMillis() - lastMoveRequest < 100) return false; // keep higher priority for scale and gestures
            lastMoveRequest = System.currentTimeMillis();

            // continue processing dragging
            if (cameraAPI == null || !camConfig.isCameraZoomSupported()) return true;
            if (touchState != TouchState.NONE && touchState != TouchState.DRAG) return true;

            switch (event.getAction()) {
                // The current center and touch point become the drag origin, and the accumulated
                // delta starts at zero.
                case MotionEvent.ACTION_DOWN:
                    touchState = TouchState.DRAG;
                    startZoomX = cameraAPI.getZoomX();
                    startZoomY = cameraAPI.getZoomY();
                    lastX = event.getX(); // lastX is used for dragging, so that there is no big jump when dragging starts
                    lastY = event.getY();
                    dragDelta.set(0f, 0f);
                    break;
                // The final position is applied before the gesture ends; a lifted second finger
                // also ends the drag.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    if (touchState == TouchState.DRAG) {
                        sendDragRequest(event);
                    }
                    touchState = TouchState.NONE;
                    break;
                case MotionEvent.ACTION_MOVE: // user is dragging
                    if (touchState == TouchState.DRAG) {
                        sendDragRequest(event);
                    }
                    break;
            }
            return true;
        }


        /**
         * Accumulates finger movement in pixels and converts it to a new zoom center in percent.
         * Example: zoom 200 in a 1000 pixel wide container from center 50 allows -500..500 pixels,
         * and -500 pixels gives 50 - 25 = 25.
         */
        private void sendDragRequest(MotionEvent event) {
            if (cameraAPI == null || containerSize.x <= 0 || !camConfig.isFreeZoom()) return;
            // The delta is start minus current, so a finger moving right lowers the center and the
            // image follows the finger.
            dragDelta.offset(lastX - event.getX(), lastY - event.getY());
            lastX = event.getX();
            lastY = event.getY();

            float zoomNow = cameraAPI.getZoomValue();
            // The pixel bounds are derived from the allowed center range 5000 / zoom .. 100 - 5000
            // / zoom, so the resulting center can never leave that range.
            float minX = 5000f/zoomNow;
            float dragMinX = (minX-startZoomX)*containerSize.x/100f * zoomNow/100f;
            float maxX = 100f-minX;
            float dragMaxX = (maxX-startZoomX)*containerSize.x/100f * zoomNow/100f;
            float dragMinY = (minX-startZoomY)*containerSize.y/100f * zoomNow/100f;
            float dragMaxY = (maxX-startZoomY)*containerSize.y/100f * zoomNow/100f;
            dragDelta.x = MathUtils.clamp(dragDelta.x, dragMinX, dragMaxX);
            dragDelta.y = MathUtils.clamp(dragDelta.y, dragMinY, dragMaxY);
            float calculatedX = dragDelta.x/containerSize.x*100f*100f/zoomNow;
            float calculatedY = dragDelta.y/containerSize.y*100f*100f/zoomNow;
            requiredPos.set(startZoomX+calculatedX, startZoomY+calculatedY);
            cameraAPI.zoomDragTo(requiredPos);
        }
    }

    /**
     * Double tap animates zoom toward 400 percent (or the camera maximum if lower), or back to 100
     * percent, in ten geometric steps posted 100 ms apart on zoomHandler.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private static final int ZOOM_INOUT_STEPS = 10; // zoom in / out 0,1 per step
        private static final int ZOOM_INOUT_DELAY = 100; // zoom in / out with delay in ms

        @Override
        public boolean onDoubleTap(MotionEvent e) {//tap 2x
            if (cameraAPI == null || containerSize.x == 0) return false; // do nothing

            int zoomNow = cameraAPI.getZoomValue();
            if (zoomNow == 100) { // not zoomed
                Point previewSize = cameraAPI.getPreviewSize();
                if (previewSize == null) return false;

                // Example: a maximum of 800 gives a target of 400 and a step factor of 4^(1/10),
                // about 1.149, so the ten steps reach 400 after 900 ms.
                int zoomRequired = Math.min(cameraAPI.getZoomMax(), 400);
                float zoomIncrement = (float) Math.pow((float) zoomRequired
                        / 100f, 1f / ZOOM_INOUT_STEPS);
                float zoomLevel = zoomNow;
                if (camConfig.isFreeZoom()) {
                    int hDiff = (containerSize.x - previewSize.x) / 2;
                    int vDiff = (containerSize.y - previewSize.y) / 2;
                    float focusX = ((e.getX() - hDiff) * 100) / previewSize.x;
                    float focusY = ((e.getY() - vDiff) * 100) / previewSize.y;

                    // The tapped point is clamped to the centers allowed at the target zoom.
                    // Example: at 400 the range is 12.5..87.5, so a tap at 90 percent gives 87.5.
                    float clampMin = 5000f / zoomRequired;
                    float clampMax = 100f - clampMin;
                    float zoomX = MathUtils.clamp(focusX,
                            clampMin, clampMax);
                    float zoomY = MathUtils.clamp(focusY,
                            clampMin, clampMax);
                    // relX and relY give the target's position within the allowed half-range, from
                    // -1 to 1. Each step scales that by the half-range at its own zoom, so the
                    // center glides out with the zoom and ends exactly at the clamped target.
                    float clampTo = 50f - clampMin;
                    float relX = (zoomX - 50f) / clampTo;
                    float relY = (zoomY - 50f) / clampTo;

                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        zoomLevel *= zoomIncrement;
                        float zoom = 50f - 5000f/zoomLevel; // re-compute
                        zoomHandler.postDelayed(zoomInOut(Math.round(zoomLevel),
                                zoom * relX + 50f,
                                zoom * relY + 50f), i * ZOOM_INOUT_DELAY);
                    }
                } else {
                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        zoomLevel *= zoomIncrement;
                        zoomHandler.postDelayed(zoomInOut(Math.round(zoomLevel),
                                        50f, 50f),
                                i * ZOOM_INOUT_DELAY);
                    }
                }
            } else { // zoomed in
                // Zooming out uses the inverse factor, so the tenth step reaches 100. The center's
                // relative position is scaled by a shrinking half-range and ends at 50.
                float zoomIncrement = (float) Math.pow(100f
                        / zoomNow, 1f / ZOOM_INOUT_STEPS);
                float zoomLevel = zoomNow;
                if (camConfig.isFreeZoom()) {
                    float relX = cameraAPI.getZoomX() - 50f;
                    float clampTo = 50f - 5000f / zoomLevel;
                    float dX = relX/clampTo; // relative scale factor to translate zoomed area fully back to non-zoomed area
                    float dY = (cameraAPI.getZoomY() - 50f)/clampTo;
                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        zoomLevel *= zoomIncrement;
                        float zoom = 50f - 5000f/zoomLevel; // re-compute
                        zoomHandler.postDelayed(zoomInOut(Math.round(zoomLevel),
                                zoom * dX + 50f,
                                zoom * dY + 50f), i * ZOOM_INOUT_DELAY);
                    }
                } else {
                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        zoomLevel *= zoomIncrement;
                        zoomHandler.postDelayed(zoomInOut(Math.round(zoomLevel),
                                50f, 50f),
                                i * ZOOM_INOUT_DELAY);
                    }
                }
            }
            return true;
        }

        /**
         * cameraAPI is read when the step runs, so steps still pending after the backend closed do
         * nothing.
         */
        private Runnable zoomInOut(int zoomLevel, float finalZoomX, float finalZoomY) {
            return () -> {
                if (cameraAPI == null) return;
                cameraAPI.setZoomValue(zoomLevel, finalZoomX, finalZoomY);
            };
        }
    }

    @Override
    public void onDialogListChooseSingleAction(int callDialog, int which, int position) {
        // The position indexes getPictureSizes in the same order the resolution dialog was built
        // from. The new size is saved before setGlobalPictureRatio, which reads it from the
        // settings.
        if (callDialog == 14 && which != 0) {
            if (cameraAPI != null) {
                Point newPixels = camConfig.getPictureSizes().get(position); // set now for upcoming setGlobalPictureRatio call
                mpxButton.setText(CameraUtils.getFullPictureSizeText(this, newPixels));
                JSONObject jsonObject = new JSONObject();
                CameraUtils.jsonPut(jsonObject, "cameraPictureSize", newPixels.x + "x" + newPixels.y);
                camConfig.setCameraSettings(jsonObject);
                cameraAPI.setGlobalPictureRatio();
            }
            DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("CAM_DIALOG_CHANGE_MPX");
            if (frag != null) {
                frag.dismiss();
            }
        } else if (callDialog == 68 && which != 0) {
            int[] camerasFacings = camConfig.getCamerasFacings();
            CameraUtils.CameraSwitchOptions camEntries = new CameraUtils.CameraSwitchOptions(this, camerasFacings);
            String[] entryValues = camEntries.sortedValues;
            // The selected entry's value is parsed as the camera number; positions beyond the list
            // are ignored.
            if (position < entryValues.length) {
                switchCamera(Integer.parseInt(entryValues[position]));
            }
            DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("CAM_DIALOG_CHANGE_CAMERA");
            if (frag != null) {
                frag.dismiss();
            }
        }
        mTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("onPause");
        mTimer.pause();
        unregisterServiceReceiver();
        closeCamerApi();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("onResume");
        int status = CameraStates.getCameraThreadState();
        if (status == 0) {
            runStartSequence();
        } else {
            registerServiceReceiver();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the seconds left so a recreated activity continues the same countdown.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(TIME_COUNTER, mTimer.getTime());
    }


    /**
     * Show error message, close and release camera and finish the activity
     *
     * @param e         Exception, can be null
     * @param errorText Error description, can be different to e.getMessage()
     */
    private void showErrorAndFinish(Throwable e, String errorText) {
        if (e == null) {
            Log2.rootTree.e("Camera error: %s", errorText);
        } else {
            Log2.rootTree.e(e, "Camera error: %s", errorText);
        }
        // Posted because camera2 errors arrive on the background thread, while closeCamerApi
        // touches views and zoomHandler.
        runOnUiThread(this::closeCamerApi);
        Toast.makeText(getApplicationContext(), R.string.cam_preview_error_cam, Toast.LENGTH_LONG).show();
        // Delayed so the toast is visible before the activity is replaced; posted after the close,
        // which clears zoomHandler.
        runOnUiThread(() -> zoomHandler.postDelayed(this::startCameraService, 3500));
    }

    private void showErrorAndFinish(String errorText) {
        // For errors without an exception, such as a failed camera1 open.
        showErrorAndFinish(null, errorText);
    }

    /**
     * Stops the countdown so it cannot fire again during the hand-off. The service is optionally
     * restarted, and then CamStatusActivity replaces this one.
     */
    private void startCameraService() {
        mTimer.cancel();
        if (runServiceAfterFinish) {
            viewInfo.setText(getString(R.string.cam_preview_go_cam));
            Log2.rootTree.d("Starting CameraService..");
            CameraService.startCameraApp(this, true, true);
        }
        Log2.rootTree.d("Starting CameraStatus activity..");
        startActivityAndFinish(CamStatusActivity.class);
    }

    private void startActivityAndFinish(Class<?> activity) {
        // NEW_TASK with CLEAR_TASK clears the existing task, so the status screen becomes the only
        // activity and Back does not return to the preview.
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    // the other results of the dialog host: no such dialog is shown by this screen
    @Override
    public void onBasicListDialogAction(int dialogCode, int selectedItem, int selectedKey, String itemValue) {
    }

    @Override
    public void onDialogOkResult(int requestCode) {
    }

    @Override
    public void onDialogOkCancelResult(int dialogId, int which) {
    }
}
