/*
 * Drives one camera through the Android camera2 API for still shots. startCamera opens the device
 * on a dedicated HandlerThread; onOpened builds a preview request and an ImageReader, and
 * onConfigured starts the repeating preview. takePictureAndWait runs an autofocus and
 * auto-exposure state machine kept in mState and advanced by previewCallback, ending in a JPEG
 * capture whose Image is copied out and passed to a processing task on the same worker thread.
 * Start, stop, settings and picture operations each go through runAndWaitFor with a task index,
 * and the callbacks finish them with taskSuccess or taskError while cameraLock flags show which
 * task is pending. Static helpers enumerate the device cameras into CameraVector records.
 */
package unnamed;

import androidx.core.util.Pair;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.SizeF;
import android.view.Surface;

import cz.renrotix.securitycamera.common.SCException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * API2 camera capturer
 */
public class Camera2Controller extends BaseCameraCapturer {

    /**
     * Names for the CameraDevice.StateCallback error codes 1 to 5, in order. onError indexes it
     * with error - 1, so code 4 maps to "ERROR_CAMERA_DEVICE", and any code outside 1..5 is shown
     * as its plain number.
     */
    private final String[] STATE_ERRORS = {"CAMERA_IN_USE", "MAX_CAMERAS_IN_USE", "CAMERA_DISABLED", "ERROR_CAMERA_DEVICE", "ERROR_CAMERA_SERVICE"};

    /**
     * Posted by onImageAvailable and run later on the camera worker thread: copies the JPEG bytes
     * out of the Image and hands them to processWideImage.
     */
    public class WideImageTask implements Runnable {
        private final Image mImage;

        public WideImageTask(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            // getJpgData closes the image when it copies the data, and returns null when the
            // image, its planes or its buffer are missing; in that case processWideImage receives
            // null.
            processWideImage(getJpgData(mImage));
        }
    }

    /**
     * Same conversion as the wide task, but routed to processNormalImage. This is the branch taken
     * when neither isSendWideImageOnce nor isTakeDayDetectionShotOnce returns true.
     */
    public class NormalImageTask implements Runnable {
        private final Image mImage;

        public NormalImageTask(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            processNormalImage(getJpgData(mImage));
        }
    }

    /**
     * Routes the bytes to processLightDetectShot. onImageAvailable chooses it when
     * isTakeDayDetectionShotOnce is true and isSendWideImageOnce is false.
     */
    public class LightDetectTask implements Runnable {
        private final Image mImage;

        public LightDetectTask(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            processLightDetectShot(getJpgData(mImage));
        }
    }

    /**
     * Listener for camera2 connect requests
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed first, so it is released even when it is not the current one,
            // for example a late callback for a device that was already replaced.
            camera.close();
            // An emergency stop follows only when the disconnected device is the one held, or when
            // none is held yet because onOpened has not stored it. A disconnect of an older device
            // is closed and ignored.
            if (camera.equals(cameraDevice) || cameraDevice == null) {
                stopCameraEmergency(new SCException("CameraDevice onDisconnected"));
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The device is closed before the error is reported, because stopCameraEmergency
            // clears cameraDevice without closing it.
            camera.close();
            //error codes start at 1 (ERROR_CAMERA_IN_USE)
            String errorName = (error >= 1 && error <= STATE_ERRORS.length) ? STATE_ERRORS[error - 1] : String.valueOf(error);
            stopCameraEmergency(new SCException("CameraDevice onError: " + errorName));
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // Runs on cameraHandler because openCameraDevice passes that handler to openCamera.
            // Any exception while building the preview fails the start task instead of reaching
            // the thread's uncaught handler.
            try {
                Logger2 logger = Log2.rootTree;
                logger.d("Camera device opened, thread %d", Thread.currentThread().getId());
                // cameraLock[TASK_STARTING] marks the start task as pending. If it is already
                // cleared, a stop or timeout has won, so the new device is closed and not kept.
                if (!cameraLock[TASK_STARTING]) {
                    //something asked camera stop meanwhile... our work is useless
                    logger.e("Skipping camera open, not in STARTING phase");
                    camera.close();
                    cameraDevice = null;
                    return; //ends task
                }
                // Stored before the session is created because createCameraSession and
                // onConfigured both read cameraDevice.
                cameraDevice = camera;

                //obtain preview size from the camera vector
                Point previewSize = getOptimalPreviewSize(cameraVector.videoPreviewSizes);
                logger.d("Preview size is %1$dx%2$d", previewSize.x, previewSize.y);
                // The texture's default buffer size sets the resolution of the preview stream the
                // session configures, so it must be set before the Surface is made and before
                // createCameraSession runs.
                surfaceTexture.setDefaultBufferSize(previewSize.x, previewSize.y);

                //open preview
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // All seven flags are true, so this call also creates the ImageReader whose
                // surface createCameraSession needs as its second output.
                setCameraRequest(previewRequestBuilder, true, true, true, true, true, true, true);

                // The texture only gives the preview stream a target, so the repeating request can
                // keep AF and AE running between still shots.
                surface = new Surface(surfaceTexture);
                previewRequestBuilder.addTarget(surface);

                // Asynchronous: the start task is still pending when this returns, and it is
                // completed in captureSessionStateCallback.
                createCameraSession();

                //result received via captureSessionStateCallback below
            } catch (Throwable cannotOpen) {
                taskError(cannotOpen, TASK_STARTING);
            }
        }
    };

    /**
     * Listener for camera session callback
     */
    private final CameraCaptureSession.StateCallback captureSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            // Fails the pending start task; no session exists afterwards, so the start is treated
            // as failed.
            taskError(new SCException("Failed creating capture session"), TASK_STARTING);
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            try {
                // The camera is already closed
                if (cameraDevice == null) {
                    // Covers a session that finishes configuring after a stop has already cleared
                    // the device. Nothing is stored and no task is completed in that case.
                    return;
                }

                Log2.rootTree.d("createCaptureSession onConfigured");

                // When the session is ready, we start displaying the preview.
                captureSession = cameraCaptureSession;

                // Built from the builder at this moment and kept, so unlockFocus can restart this
                // same repeating request after each still shot.
                previewRequest = previewRequestBuilder.build();

                // Finally, we start displaying the camera preview.
                captureSession.setRepeatingRequest(previewRequest, previewCallback, cameraHandler);
                // This callback serves both the first start and a settings change with changeFps,
                // which creates a new session, so both TASK_STARTING and TASK_SETTING are marked
                // done here.
                taskSuccess(TASK_STARTING);

                taskSuccess(TASK_SETTING);
            } catch (Throwable cantPreview) {
                taskError(cantPreview, "Error in on cofigured event", TASK_STARTING);
            }
        }
    };

    /**
     * Preview template with the controller's settings applied. It is also the base for the
     * one-shot AF and AE trigger captures, so trigger keys set on it stay in every later build.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    private CameraCaptureSession captureSession;
    /**
     * Current step of the picture state machine, one of the STATE_ values. It is written from the
     * caller's thread (startCamera, stopCamera, stopCameraEmergency) and from callbacks on the
     * worker thread, and previewCallback.process reads it.
     */
    private int mState;
    /**
     * Created in startCamera and released and nulled in stopCameraInternal.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private CameraDevice cameraDevice;
    /**
     * Replaced by setCameraRequest whenever resetImageReader is true; it holds at most one image
     * at a time.
     */
    private ImageReader imageReader;
    private CameraCharacteristics characteristics;
    /**
     * Active pixel array in sensor coordinates. Crop regions and metering rectangles are computed
     * in this space.
     */
    private Rect sensorSize;
    /**
     * True for a front-facing vector (facing 1), which makes getOrientation negate the device
     * rotation.
     */
    private boolean previewMirrored;
    private final CameraManager manager;

    /**
     * Normal sequence: PREVIEW, then WAITING_LOCK (lockFocus), WAITING_PRECAPTURE
     * (runPrecaptureSequence), WAITING_NON_PRECAPTURE, PICTURE_TAKEN (captureStillPicture), and
     * back to PREVIEW in unlockFocus. With manual focus the lock step is skipped.
     */
    private static final int STATE_PREVIEW = 0;

    private static final int STATE_WAITING_LOCK = 1;

    private static final int STATE_WAITING_PRECAPTURE = 2;

    private static final int STATE_WAITING_NON_PRECAPTURE = 3;

    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Callback for camera capturer of preview take pictures. Contains basic logic
     * to focus camera after take picture request.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {

        // Caps how many capture results are spent waiting for an AF lock or for AE to leave
        // precapture. Partial and total results both count, so the limit can be reached in fewer
        // than 30 frames.
        private final static int MAX_RETRIES = 30;

        // Indexed directly by the reported state value, in the order of the CONTROL_AF_STATE
        // constants 0..6 and CONTROL_AE_STATE constants 0..5; used only for log text.
        private final String[] AF_STATES = {"INACTIVE", "PASSIVE_SCAN", "PASSIVE_FOCUSED", "ACTIVE_SCAN", "FOCUSED_LOCKED", "NOT_FOCUSED_LOCKED", "PASSIVE_UNFOCUSED"};
        private final String[] AE_STATES = {"INACTIVE", "SEARCHING", "CONVERGED", "LOCKED", "FLASH_REQUIRED", "PRECAPTURE"};
        // Counts results seen in the current waiting step. It is reset together with the log state
        // whenever the machine moves on.
        private int retryCounter = 0;

        // Writes the pending repeat count of the last message, then clears all counters, so the
        // next waiting step starts with a full retry budget.
        private void flushLogAndReset() {
            if (logCounter > 0) {
                Log2.rootTree.d("%1$s (%2$dx)", lastLog, logCounter);
            }
            logCounter = 0;
            retryCounter = 0;
            lastLog = "";
        }

        // Collapses runs of the same message. For A, A, A, B it logs A, then "A (2x)", then B: the
        // first A is logged when it arrives, and only the repeats are counted.
        private void sparseLog(String msg) {
            if (msg.equals(lastLog)) {
                logCounter++;
            } else {
                if (logCounter > 0) {
                    Log2.rootTree.d("%1$s (%2$dx)", lastLog, logCounter);
                }
                Log2.rootTree.d(msg);
                logCounter = 0;
                this.lastLog = msg;
            }
        }

        private String lastLog = "";
        private int logCounter = 0;

        // Runs on the worker thread for every result of a capture sent with previewCallback,
        // including each frame of the repeating preview. Results in STATE_PREVIEW and
        // STATE_PICTURE_TAKEN change nothing.
        private void process(CaptureResult captureResult) {
            switch (mState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = captureResult.get(CaptureResult.CONTROL_AF_STATE);
                    String aStr = (afState != null) ? AF_STATES[afState] : "null";
                    sparseLog("STATE_WAITING_LOCK - AF_STATE LOCKED: " + aStr);
                    // A null AF state (no AF reported), INACTIVE, either locked state, or a spent
                    // retry budget all move on to precapture, so a lens that never locks still
                    // gets a picture after MAX_RETRIES results.
                    if (afState == null || afState == CameraMetadata.CONTROL_AF_STATE_INACTIVE || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || retryCounter >= MAX_RETRIES) {
                        flushLogAndReset();
                        runPrecaptureSequence();
                    } else {
                        retryCounter++;
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // This step reads the AE state. Null, PRECAPTURE, FLASH_REQUIRED or CONVERGED
                    // mean the trigger has taken effect or is not needed, and the machine then
                    // waits for AE to leave precapture; retryCounter is not used in this step.
                    Integer afState = captureResult.get(CaptureResult.CONTROL_AE_STATE);
                    String aStr = (afState != null) ? AE_STATES[afState] : "null";
                    sparseLog("STATE_WAITING_PRECAPTURE - AE_STATE: " + aStr);
                    if (afState == null
                            || afState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || afState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                            || afState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer afState = captureResult.get(CaptureResult.CONTROL_AE_STATE);
                    String aStr = (afState != null) ? AE_STATES[afState] : "null";
                    sparseLog("STATE_WAITING_NON_PRECAPTURE - AE_STATE: " + aStr);
                    //in some cases aexposure state never gets to non-precapture state, so we break the loop after some waiting time
                    if (afState == null || afState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE || retryCounter >= MAX_RETRIES) {
                        flushLogAndReset();
                        captureStillPicture();
                    } else {
                        retryCounter++;
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results drive the state machine too, so a step can advance before the full
            // result of that frame arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }
    };

    /**
     * @param context    for example activity
     * @param camConfig  camera configuration
     * @param camStorage camera storage helper
     * @param camStates  camera state
     */
    public Camera2Controller(Context context, CameraSettingsManager camConfig, CameraStorage camStorage, CameraStates camStates, CameraCapturerOptions capturerOptions) {
        // Only the camera service handle is obtained here; nothing is opened until startCamera
        // runs.
        super(context, camConfig, camStorage, camStates, capturerOptions);
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraDevice = null;
        characteristics = null;
    }

    @Override
    public void setSettingsAndWait(boolean changeAutoFocus, boolean changeZoom, boolean changeFps, boolean changeMeteringArea, boolean changeManualFocus) {
        // A null builder means onOpened never completed or a stop has cleared it, so there is no
        // request to update.
        if (isCameraStarted() && previewRequestBuilder != null) {
            // TASK_SETTING runs setSettingsInternal on the worker thread. A negative result or
            // cameraLock[TASK_CAMERA_ERROR] means error or timeout, and the camera is then stopped
            // so it can be started fresh later.
            final int restartSuggested = runAndWaitFor(() -> setSettingsInternal(changeAutoFocus, changeZoom, changeFps, changeMeteringArea, changeManualFocus), TASK_SETTING);
            if (restartSuggested < 0 || cameraLock[TASK_CAMERA_ERROR]) {
                Log2.rootTree.e("Camera2 error or timeout detected (result %d), stopping and clearing camera to be started later again", restartSuggested);
                // Cleared here so the flag does not carry into the result check of the next task.
                cameraLock[TASK_CAMERA_ERROR] = false;
                stopCamera();
            }
        } else {
            Log2.rootTree.e("Cannot setup camera2 when not started");
        }
    }

    @Override
    public boolean isCameraStarted() {
        // The device reference alone serves as the started flag. It is set in onOpened and cleared
        // by the stop paths, so it is already true in the window before the session is configured.
        return cameraDevice != null;
    }

    /**
     * Starts the camera (using camera2 API) and waits for the result.
     */
    @Override
    public void startCamera() {
        try {
            Logger2 logger = Log2.rootTree;
            logger.d("Starting camera, thread %d", Thread.currentThread().getId());
            // The vector chosen in the settings decides the camera id, physical id, sizes and
            // metering bits used for this run.
            cameraVector = camConfig.getCameraVector();

            //init worker thread
            lastOrientation = -1;
            // A lastOrientation of -1 matches no rotation, so the first capture always resets the
            // motion-detect bitmap and rechecks the EXIF rotation, just as captureStillPicture
            // does on any orientation change.
            checkExifRotation = true;
            mState = STATE_PREVIEW;
            // Each start gets a fresh HandlerThread. Camera callbacks, image tasks and the delayed
            // quit all run on its looper.
            HandlerThread c2t = new HandlerThread("cz.securitycamera.CamCapturer2Thread");
            // An exception escaping any task on this thread ends in handleCameraUncaught, which
            // sets a state flag and makes an emergency stop.
            c2t.setUncaughtExceptionHandler((thread, err) -> handleCameraUncaught(this, thread, err));
            c2t.start();
            cameraHandler = new Handler(c2t.getLooper());

            surfaceTexture = new SurfaceTexture(1974); //just random, we will not read from the texture
            alarmsComparator = new AlarmsComparator(camConfig);
            imageWork = new ImageProcessor();

            // Characteristics come from the physical camera when the vector has one, although
            // openCameraDevice opens the logical id. The sensor size, AF modes and focal lengths
            // used later therefore describe the physical lens.
            characteristics = manager.getCameraCharacteristics(cameraVector.pid != null ? cameraVector.pid : cameraVector.id);
            sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            this.previewMirrored = cameraVector.facing == 1;

            // All task flags are cleared before the start task, so no stale flag or
            // cameraLock[TASK_CAMERA_ERROR] from an earlier run can affect this start.
            Arrays.fill(cameraLock, false);
            logger.d("Asking to start camera2, thread");
            // openCameraDevice only calls openCamera. The start task is completed later by
            // onConfigured, or failed by the device or session callbacks.
            final int restartSuggested = runAndWaitFor(() -> openCameraDevice(this), TASK_STARTING);
            // The start also counts as failed when no device is held after the wait, for example
            // when onOpened found the start no longer pending and dropped the device.
            if (restartSuggested < 0 || cameraLock[TASK_CAMERA_ERROR] || !isCameraStarted()) {
                logger.e("Camera2 error or timeout detected (result %d), stopping and clearing camera2 to be started later again", restartSuggested);
                cameraLock[TASK_CAMERA_ERROR] = false;
                camStates.setCannotOpenHWCamera(context, true);
                stopCamera();
            } else {
                //notify caller start of camera was OK
                logger.d("Camera2 started");
                //erase information about inability to open camera
                camStates.setCannotOpenHWCamera(context, false);

                // Null tells the listener the start succeeded; the catch blocks below pass the
                // exception instead.
                capturerEventsListener.onCameraOpenResult(null);

                //allow some time after camera start
                SystemClock.sleep(1000);
            }
        } catch (AndroidException cannotOpen) {
            Log2.rootTree.e(cannotOpen, "Error when opening camera2");
            camStates.setCannotOpenHWCamera(context, true);
            capturerEventsListener.onCameraOpenResult(cannotOpen);
            stopCamera();
        } catch (NullPointerException ne) {
            Log2.rootTree.e(ne, "Camera2API is used but not supported on the device");
            camStates.setCannotOpenHWCamera(context, true);
            capturerEventsListener.onCameraOpenResult(ne);
            stopCamera();
        } catch (SecurityException se) {
            Log2.rootTree.e(se, "Missing permissions");
            camStates.setCannotOpenHWCamera(context, true);
            capturerEventsListener.onCameraOpenResult(se);
            stopCamera();
        } catch (Throwable t) {
            Log2.rootTree.e(t, "Unknown error");
            camStates.setCannotOpenHWCamera(context, true);
            capturerEventsListener.onCameraOpenResult(t);
            stopCamera();
        }
    }

    @Override
    public void stopCamera() {
        // With mState back at PREVIEW, process ignores any results still arriving for a picture
        // sequence.
        mState = STATE_PREVIEW; //sets state in potential takePic sequence to not allow taking picture
        Logger2 logger = Log2.rootTree;
        logger.d("Asking to stop camera2, thread %s", StringUtils.currentThreadName());
        // Runs stopCameraInternal as TASK_STOPPING and waits for it. The rest of the teardown then
        // runs on the caller's thread.
        runAndWaitFor(this::stopCameraInternal, TASK_STOPPING);
        logger.d("Back from stop camera2");

        if (imageWork != null) {
            imageWork.release();
            imageWork = null;
        }

        // The worker thread is not quit here; stopCameraInternal has already posted a delayed quit
        // to its handler.
        cameraHandler = null;
        surface = null;
        characteristics = null;
        previewRequest = null;
        previewRequestBuilder = null;
        logger.d("Camera2 stop completed");
    }

    @Override
    public void takePictureAndWait() {
        if (isCameraStarted() && previewRequestBuilder != null) {
            Log2.rootTree.d("Starting to take a photo");
            camStates.setDeviceSpeed(0);
            // The picture task completes only when unlockFocus counts captureFlag down to zero, or
            // when a step in the sequence fails through taskError.
            final int restartSuggested = runAndWaitFor(this::startTakePictureSequence, TASK_TAKING_PICTURE);
            if (restartSuggested < 0 || cameraLock[TASK_CAMERA_ERROR]) {
                Log2.rootTree.e("Camera2 error or timeout detected (result %d), stopping and clearing camera to be started later again", restartSuggested);
                cameraLock[TASK_CAMERA_ERROR] = false;
                stopCamera();
            }

            Log2.rootTree.d("Picture taken, all done");
        } else {
            Log2.rootTree.e("Camera2 is not started, dropping take picture request");
        }
    }

    private void createCameraSession() throws SCException {
        try {
            // Here, we create a CameraCaptureSession for camera preview.
            Log2.rootTree.d("Creating camera session");
            // On Android 10 and later, when the vector has a physical id, both outputs are bound
            // to that physical camera of the logical device. Otherwise the two surfaces are passed
            // straight to the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cameraVector.pid != null) {
                OutputConfiguration preview = new OutputConfiguration(surface);
                preview.setPhysicalCameraId(cameraVector.pid);
                // imageReader must already exist. setCameraRequest creates it when
                // resetImageReader is true, which both the start path and an fps change do before
                // reaching this call.
                OutputConfiguration photo = new OutputConfiguration(imageReader.getSurface());
                photo.setPhysicalCameraId(cameraVector.pid);
                List<OutputConfiguration> configurations = new ArrayList<>(2);
                configurations.add(preview);
                configurations.add(photo);
                // HandlerExecutor wraps the worker looper, so the session callbacks run on the
                // same thread as the other camera callbacks.
                cameraDevice.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(cameraHandler.getLooper()), captureSessionStateCallback));
            } else {
                cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), captureSessionStateCallback, cameraHandler);
            }
            //result via captureSessionStateCallback
        } catch (AndroidException cannotOpen) {
            taskError(cannotOpen, "Error when creating session", TASK_STARTING);
        }
    }

    /**
     * Conversion from jpg captured to byte[] data
     *
     * @param image captured from camera2
     * @return byte[] compressed in jpg format
     */
    private byte[] getJpgData(Image image) {
        // Only the first plane is read; for JPEG output it holds the whole compressed image.
        byte[] bytes;
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            if (planes != null && planes.length >= 1) {
                ByteBuffer buffer = planes[0].getBuffer();
                if (buffer != null) {
                    // rewind moves the position back to 0 so the copy starts at the beginning; the
                    // length copied is the buffer's capacity.
                    buffer.rewind();
                    bytes = new byte[buffer.capacity()];
                    buffer.get(bytes);
                } else {
                    return null;
                }
            } else {
                return null;
            }
            // Closing frees the reader's only slot (maxImages is 1), which the next capture needs
            // before a new image can be acquired.
            image.close();
            return bytes;
        }
        return null;
    }

    /**
     * Rectangle centered in the given one, with the given fraction of its width and height.
     */
    private Rect getMeteringRect(Rect rect, float fraction) {
        // Example: for a 4000x3000 rect at (0,0) with fraction 0.25, halfWidth is 500 and
        // halfHeight is 375, giving (1500,1125)-(2500,1875), a 1000x750 box around the centre.
        int halfWidth = (int) (rect.width() * fraction / 2.0f);
        int left = rect.centerX() - halfWidth;
        int right = rect.centerX() + halfWidth;
        int halfHeight = (int) (rect.height() * fraction / 2.0f);
        int top = rect.centerY() - halfHeight;
        int bottom = rect.centerY() + halfHeight;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Called from captureCallback to finally lock on focus - runs in
     * worker thread
     */
    private void lockFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #captureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            // mState is set before the capture, so even its first result is handled as waiting for
            // the lock. The one-shot capture carries the trigger, and previewCallback then
            // advances the state machine on the worker thread.
            captureSession.capture(previewRequestBuilder.build(), previewCallback, cameraHandler);
            //result via process() -> runPrecaptureSequence() or captureStillPicture()
        } catch (Throwable e) {
            taskError(e, "Error locking focus", TASK_TAKING_PICTURE);
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in {@link #previewCallback}.
     */
    private void runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRECAPTURE;
            // When lockFocus ran first, the builder still holds AF trigger START, so this one-shot
            // request carries both triggers. mState is set first so the first result is read as
            // waiting for precapture.
            captureSession.capture(previewRequestBuilder.build(), previewCallback,
                    cameraHandler);
            //result via process() -> captureStillPicture()
        } catch (AndroidException e) {
            taskError(e, "Error capture for starting trigger", TASK_TAKING_PICTURE);
        }
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * {@link #previewCallback} from both {@link #lockFocus()}
     * when already in certain state.
     */
    private void captureStillPicture() {
        try {
            // Moving to PICTURE_TAKEN first makes process ignore further preview results, so this
            // method runs once per sequence.
            mState = STATE_PICTURE_TAKEN;
            camStates.setDeviceSpeed(1);
            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // Use the same AE and AF modes as the preview.
            setCameraRequest(captureBuilder, true, true, false, true, true, true, true);
            int rotation = getOrientation();
            // A changed rotation makes motion detection start from no previous bitmap and forces a
            // fresh EXIF rotation check.
            if (lastOrientation != rotation) {
                lastOrientation = rotation;
                lastBlurredBitmap = null; //for motion detect only
                checkExifRotation = true;
            }

            // The camera writes this rotation, in clockwise degrees from getOrientation, into the
            // JPEG.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, rotation);

            // Called when the still capture's result is complete, and then returns the camera to
            // preview through unlockFocus. The image itself arrives separately through
            // mOnImageAvailableListener.
            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    Log2.rootTree.d("Picture captured");
                    unlockFocus();
                }
            };

            //stop the repeating preview before the capture on older Android versions
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                // On Android 7 and older, the repeating preview and any queued captures are
                // removed before the still request, and the thread then pauses 100 ms.
                captureSession.stopRepeating();
                captureSession.abortCaptures();
                SystemClock.sleep(100);
            }

            // captureFlag starts at 2 and unlockFocus decrements it once, so TASK_TAKING_PICTURE
            // ends there only after one more decrement of the same counter.
            captureFlag.set(2);
            // A null handler makes the session deliver CaptureCallback on the calling thread's
            // looper. Here that is the worker thread, because process calls this method.
            captureSession.capture(captureBuilder.build(), CaptureCallback, null);
        } catch (AndroidException e) {
            taskError(e, "Error capturing a picture", TASK_TAKING_PICTURE);
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished within captureStillPicture()
     */
    private void unlockFocus() {
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // The cancel is sent as a one-shot request, so the repeating preview started next does
            // not carry it.
            captureSession.capture(previewRequestBuilder.build(), previewCallback, cameraHandler);
            // After this, the camera should return to the normal state, back to preview.
            mState = STATE_PREVIEW;
            // Restarts the stored previewRequest. On the older-Android path the preview was
            // stopped before the still capture; on newer versions this replaces the running
            // preview.
            captureSession.setRepeatingRequest(previewRequest,
                    previewCallback, cameraHandler);
            Log2.rootTree.d("+++ unlock focus completed");

            if (captureFlag.decrementAndGet() <= 0) {
                //ends the whole take picture task. No more callbacks
                taskSuccess(TASK_TAKING_PICTURE);
            }
        } catch (AndroidException e) {
            taskError(e, "Error unlocking focus", TASK_TAKING_PICTURE);
        }
    }

    /**
     * Opens the camera device, started from startCamera.
     */
    public static void openCameraDevice(Camera2Controller capturer) {
        try {
            // Opens by the logical id even when the vector has a physical id; the physical camera
            // is selected later in createCameraSession. The call returns at once, and results
            // arrive through cameraStateCallback on cameraHandler.
            capturer.manager.openCamera(capturer.cameraVector.id, capturer.cameraStateCallback, capturer.cameraHandler);

            //result via cameraStateCallback or error
        } catch (Throwable e) {
            // A synchronous failure is reported to both the listener and the start task.
            capturer.capturerEventsListener.onCameraOpenResult(e);
            capturer.taskError(e, TASK_STARTING);
        }
    }

    /**
     * Utility method to update some settings.
     */
    private void setSettingsInternal(boolean changeAutoFocus, boolean changeZoom, boolean changeFps, boolean changeMeteringArea, boolean changeManualFocus) {
        try {
            // Arguments map by position: changeFps becomes resetImageReader and changeManualFocus
            // becomes handleRoi, while the exposure and focal-length steps are skipped.
            setCameraRequest(previewRequestBuilder, changeAutoFocus, changeZoom, changeFps, changeMeteringArea, changeManualFocus, false, false);

            // A new reader surface is not part of the running session, so a fresh session is
            // created, and onConfigured later completes TASK_SETTING.
            if (changeFps) {
                //image reader was re-created, so a new session is needed
                createCameraSession();
                //async result received via captureSessionStateCallback
            } else {
                // Rebuilding stores the changed settings in previewRequest, so unlockFocus later
                // restarts the preview with them.
                previewRequest = previewRequestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest,
                        previewCallback, cameraHandler);
                //SUCCESS now because async new session request not send
                taskSuccess(TASK_SETTING);
            }
        } catch (Throwable e) {
            taskError(e, TASK_SETTING);
        }
    }

    /**
     * Initiate the actual still image capture.
     */
    private void startTakePictureSequence() {
        // With manual focus the AF lock step is skipped, and the sequence starts at the AE
        // precapture trigger.
        if (camConfig.isManualFocusSupported() && camConfig.isManualFocus()) {
            //with manual focus lock is not working
            runPrecaptureSequence();
        } else {
            lockFocus();
        }
    }

    /**
     * Make a best-effort to stop the running camera.
     * Special method, because it will stop camera even in middle of
     * some running task (such as photo shot)
     */
    private void stopCameraEmergency(Throwable cause) {

        cameraDevice = null; //prevent closing the device again in stopCameraInternal

        int task = -1;
        // Picks the first pending task in the order start, stop, picture, settings, while holding
        // the array's own monitor.
        synchronized (cameraLock) {
            if (cameraLock[TASK_STARTING]) {
                task = TASK_STARTING;
            } else if (cameraLock[TASK_STOPPING]) {
                task = TASK_STOPPING;
            } else if (cameraLock[TASK_TAKING_PICTURE]) {
                task = TASK_TAKING_PICTURE;
            } else if (cameraLock[TASK_SETTING]) {
                task = TASK_SETTING;
            }
        }

        if (task >= 0) {
            // When a task is pending, the error is passed to that task and nothing is torn down
            // here.
            taskError(cause, task);
            return;
        }

        Logger2 logger = Log2.rootTree;
        logger.e("Emergency closing camera2 after error: %s", cause.getMessage());
        mState = STATE_PREVIEW; //causes no more capture request to be processed

        // Called directly rather than through runAndWaitFor, so the teardown runs on whichever
        // thread reported the error.
        stopCameraInternal();
        if (imageWork != null) {
            imageWork.release();
            imageWork = null;
        }
        cameraHandler = null;
        surface = null;
        characteristics = null;
        previewRequest = null;
        previewRequestBuilder = null;

        logger.d("Camera2 emergency stop completed");
    }

    /**
     * Stops camera2 and finishes its worker thread after a delay.
     */
    private void stopCameraInternal() {
        Log2.rootTree.d("Closing camera2");

        // Each resource is closed in its own try, so a failure in one still lets the others close:
        // the session first, then the device, then the texture.
        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (Throwable e1) {
                Log2.rootTree.e(e1, "Error closing captureSession");
            }
            captureSession = null;
        }

        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Throwable e1) {
                Log2.rootTree.e(e1, "Error closing cameraDevice");
            }
            cameraDevice = null;
        }

        if (surfaceTexture != null) {
            try {
                surfaceTexture.release();
            } catch (Throwable e1) {
                Log2.rootTree.e(e1, "Error closing surfaceTexture");
            }
            surfaceTexture = null;
        }

        if (cameraHandler != null) {
            //stop worker thread
            final Handler stoppedHandler = cameraHandler;
            // Removes every queued callback and runnable, including image tasks that have not run
            // yet. This happens before the quit is posted, so the quit itself is not removed.
            cameraHandler.removeCallbacksAndMessages(null); //stop all other tasks
            Log2.rootTree.d("+++ Posting runnable to finish camera2 work thread after 5s");
            // The looper quits 5 s later rather than at once, so camera callbacks already in
            // flight still have a live thread to land on. quitCameraThread does the quit.
            stoppedHandler.postDelayed(() -> Camera2Controller.quitCameraThread(stoppedHandler), 5000);
        }

        //this finishes #taskStop only when close is done
        taskSuccess(TASK_STOPPING);
    }

    /*
     * Sets camera request - common logic for preview or setup of takePicture
     * request builder.
     */
    private void setCameraRequest(CaptureRequest.Builder reqBuilder, boolean handleAutoFocus, boolean handleZoom, boolean resetImageReader, boolean handleMeteringArea, boolean handleRoi, boolean handleExposure, boolean handleManualFocus) {

        Logger2 logger = Log2.rootTree;
        logger.d("Setting capture request builder");

        // Turns auto-exposure on, and noise reduction and (on Android 9 and later) distortion
        // correction off, each only when the camera lists that mode.
        if (handleExposure) {
            if (CameraUtils.isInArray(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), CameraCharacteristics.CONTROL_AE_MODE_ON)) {
                reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            if (CameraUtils.isInArray(characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES), CameraCharacteristics.NOISE_REDUCTION_MODE_OFF)) {
                reqBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (CameraUtils.isInArray(characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES), CameraCharacteristics.DISTORTION_CORRECTION_MODE_OFF)) {
                    reqBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, CaptureRequest.DISTORTION_CORRECTION_MODE_OFF);
                }
            }
        }

        if (handleAutoFocus) {
            // The torch state is tied to the handleAutoFocus flag. FLASH_MODE_TORCH keeps the LED
            // lit for every frame of this request.
            if (camConfig.isTorchHwSupported()) {
                reqBuilder.set(CaptureRequest.FLASH_MODE, camConfig.isTorchCurrentlyOn() ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            }
        }

        Rect cropRegion;
        CameraSettingsManager.ZoomValues z = camConfig.getZoom();
        // Without zoom, the full active array is used only as the base for the metering rectangle;
        // SCALER_CROP_REGION is then not set on the builder.
        if (!handleZoom || z == null || !z.isZoomSupported()) {
            cropRegion = new Rect(sensorSize);
        } else {
            // The zoom value is in percent, with 100 meaning no zoom; getCameraVector stores the
            // maximum zoom as digital zoom times 100. The centre zoomX/zoomY is in percent of the
            // portrait frame.
            int zoom = z.getZoomValue();
            float xc = z.getZoomX();
            float yc = z.getZoomY();

            float zoomf = (float) zoom;
            //keep the center far enough from the edges for the crop region to fit
            float margin = (int) (5000.0f / zoomf);
            xc = androidx.core.math.MathUtils.clamp(xc, margin, 100f - margin);
            yc = androidx.core.math.MathUtils.clamp(yc, margin, 100f - margin);

            //zoom values taken are in -> portrait, left top = 0/0 ; on all screens
            switch (getOrientation()) {
                case 0: //normal portrait position, no change is needed
                    break;
                case 90: //rotated 90 degrees clockwise -> x is decreasing, y is increasing
                    xc = 100f - xc;
                    float tmpx = xc;
                    xc = yc;
                    yc = tmpx;
                    break;
                case 180: //rotated 180 degrees clockwise -> x and y values are reversed (100% -> 0 % etc)
                    xc = 100f - xc;
                    yc = 100f - yc;
                    break;
                case 270: //rotated 270 degrees clockwise
                    float tmpy = 100f - yc;
                    yc = xc;
                    xc = tmpy;
                    break;
            }

            //below is correct for handling on screen sizes that are bigger then camera
            // available view.
            Point picSizeP = camConfig.getPictureSize();
            // picWidth/picHeight reduces to the sensor aspect divided by the picture aspect. For
            // example, a 4000x3000 sensor with a 1920x1080 picture gives 4320000/5760000 = 0.75.
            float picWidth = picSizeP.y * sensorSize.width();
            float picHeight = picSizeP.x * sensorSize.height();

            float cameraProportion = picWidth / picHeight;
            float currentScreenProportion = ((float) picSizeP.x) / ((float) picSizeP.y);
            float sensorProportion = ((float) sensorSize.width()) / ((float) sensorSize.height());
            // The coordinate on the axis the picture crops is pulled toward 50. With
            // cameraProportion 0.75 the else branch maps yc 0..100 to 12.5..87.5, and an equal
            // aspect leaves both values unchanged.
            if (currentScreenProportion < sensorProportion) {
                float convertx = 1f / cameraProportion;
                xc = (convertx * xc) + (100f * (1 - convertx) / 2);
            } else {
                float converty = cameraProportion;
                yc = (converty) * yc + (100f * (1 - converty) / 2);
            }

            // Converts the centre percentages into sensor pixels.
            int cX = Math.round(sensorSize.width() * xc / 100);
            int cY = Math.round(sensorSize.height() * yc / 100);

            // cropW and cropH are half sizes. A 4000x3000 sensor at zoom 200 gives 1000 and 750, a
            // 2000x1500 crop, which is half the field of view on each axis.
            int cropW = Math.round(sensorSize.width() * 0.5f * 100 / zoomf);
            int cropH = Math.round(sensorSize.height() * 0.5f * 100 / zoomf);

            cropRegion = new Rect(cX - cropW, cY - cropH, cX + cropW, cY + cropH);
            reqBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }


        // The metering rectangle follows the crop region, so it stays centred on what the picture
        // shows. With handleRoi alone and no zoom, it sits at the centre of the full sensor.
        if (handleRoi || handleZoom) {

            //metering rectangle in the center of the crop region
            MeteringRectangle interestRect[] = new MeteringRectangle[1];
            // A quarter of the crop's width and height. The weight is 1 when metering to centre is
            // on and 0 otherwise, which is the API's don't-care weight.
            interestRect[0] = new MeteringRectangle(getMeteringRect(cropRegion, 0.25f), camConfig.isMeteringToCenter() ? 1 : 0);

            //meteringAreas bits: 1 = AE, 2 = AF, 4 = AWB
            if ((cameraVector.meteringAreas & 1) == 1) {
                reqBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, interestRect);
            }
            if ((cameraVector.meteringAreas & 2) == 2) {
                reqBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, interestRect);
            }
            if ((cameraVector.meteringAreas & 4) == 4) {
                reqBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, interestRect);
            }
        }

        if (resetImageReader) {
            Point jpegSize = camConfig.getPictureSize();
            // Each call replaces the reader. With maxImages 1 only one JPEG can be held until
            // getJpgData closes it, and the new surface means the session has to be created again.
            imageReader = ImageReader.newInstance(jpegSize.x, jpegSize.y, ImageFormat.JPEG, 1);
            logger.d("imageReader created at %1$dx%2$d, format=%3$d", jpegSize.x, jpegSize.y, ImageFormat.JPEG);
            imageReader.setOnImageAvailableListener(mOnImageAvailableListener, cameraHandler);
        }

        if (handleMeteringArea) {
            // Manual focus turns AF off and sets the lens distance to the stored setting divided
            // by 1000; getCameraVector stores the minimum distance with the same times-1000 scale.
            // Otherwise continuous-picture AF is preferred, then plain auto, and if neither is
            // listed the template's AF mode stays.
            if (camConfig.isManualFocusSupported() && camConfig.isManualFocus()) {
                float fd = camConfig.getFocusDistance() / 1000.0f;
                reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                reqBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, fd);
            } else {
                int[] afm = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (CameraUtils.isInArray(afm, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                    reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else if (CameraUtils.isInArray(afm, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                    reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
            }
        }

        //finally set the focal length of the lens if present
        if (handleManualFocus) {
            // Sets the focal length picked by the vector's flIndex. flIndex is -1 for cameras with
            // a single focal length, so the key is then left unset.
            float fls[] = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            int l = cameraVector.flIndex;
            if (l >= 0 && fls != null && l < fls.length) {
                reqBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, fls[l]);
            }
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        /**
         * Callback when camera2 image is available - runs in camera2 worker thread.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();
            if (img == null) {
                //should never occur
                taskError(new SCException("ImageReader returned null image"), TASK_TAKING_PICTURE);
            } else {
                //start task
                if (isSendWideImageOnce()) {
                    cameraHandler.post(new WideImageTask(img));
                } else if (isTakeDayDetectionShotOnce()) {
                    cameraHandler.post(new LightDetectTask(img));
                } else {
                    cameraHandler.post(new NormalImageTask(img));
                }
            }
        }
    };

    /**
     * Orientation of the captured image in degrees, compensated for mirroring
     * and for the sensor orientation.
     */
    private int getOrientation() {

        // Example: a rotation of 90 on a mirrored camera with sensor orientation 270 gives (-90 +
        // 270 + 360) % 360 = 180. Adding 360 keeps a negated rotation from producing a negative
        // result.
        float compensate = camStates.get360Orientation();

        if (previewMirrored) {
            compensate = -compensate;
        }

        compensate = (compensate + camConfig.getSensorOrientation() + 360) % 360;

        return (int) compensate;
    }

    //STATIC STUFF

    private static CameraSettingsManager.CameraVector getCameraVector(String id, String physicalId, float[] focalLengths, int flIndex, CameraCharacteristics c) throws SCException {
        // Builds one vector for one (camera, focal length) pair; flIndex picks the focal length
        // from focalLengths.
        Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
        int lensFacingValue = lensFacing == null ? -1 : lensFacing;
        // Facing codes are 0 back, 1 front, 2 external and -1 for other or unknown; 1 is the value
        // that makes previewMirrored true.
        int facing = lensFacingValue == CameraMetadata.LENS_FACING_BACK ? 0
                : lensFacingValue == CameraMetadata.LENS_FACING_FRONT ? 1
                : lensFacingValue == CameraMetadata.LENS_FACING_EXTERNAL ? 2 : -1;
        int normalizedFocalLength = BaseCameraCapturer.getNormalizedFocalLength(c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth(), focalLengths[flIndex]);
        Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        boolean hasFlash = flashAvailable != null && flashAvailable;
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Point> pictureSizes = new ArrayList<>();
        // JPEG sizes from the regular and high-resolution lists are merged before sorting and
        // filtering.
        CameraUtils.camera2SizesToPointListAdd(pictureSizes, map.getOutputSizes(ImageFormat.JPEG));
        CameraUtils.camera2SizesToPointListAdd(pictureSizes, map.getHighResolutionOutputSizes(ImageFormat.JPEG));
        // A camera without JPEG output yields null instead of a vector.
        if (pictureSizes.isEmpty()) {
            ErrorReporter.report("Picture sizes is empty list, JPEG not supported");
            return null;
        }
        Collections.sort(pictureSizes, new CameraUtils.PointComparator());
        List<Point> usablePictureSizes = BaseCameraCapturer.removeLowAndObscurePictureSizes(pictureSizes);

        Float maxDigitalZoom = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        CameraSettingsManager.FreeZoomValues zoomCapabilities;
        // Digital zoom above 1.01 is stored as an integer percent, so 4.0 becomes 400; otherwise
        // the no-argument FreeZoomValues is used.
        if (maxDigitalZoom != null && maxDigitalZoom > 1.01f) {
            int maxZoom = Math.round(maxDigitalZoom * 100.0f);
            Integer croppingType = c.get(CameraCharacteristics.SCALER_CROPPING_TYPE);
            boolean freeformCropping = croppingType != null && croppingType == CameraMetadata.SCALER_CROPPING_TYPE_FREEFORM;
            zoomCapabilities = new CameraSettingsManager.FreeZoomValues(maxZoom, freeformCropping);
        } else {
            zoomCapabilities = new CameraSettingsManager.FreeZoomValues();
        }

        //minimum focus distance in mm, known only with manual sensor control
        int minFocusDistance;
        Float minimumFocusDistance;
        // The minimum focus distance is read only when the camera reports manual sensor control.
        // It is then scaled by 1000 and truncated, so 10.0 becomes 10000; 0 stands for unknown.
        if (CameraUtils.isInArray(c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES), CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                && (minimumFocusDistance = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)) != null) {
            minFocusDistance = (int) (minimumFocusDistance * 1000.0f);
        } else {
            minFocusDistance = 0;
        }

        List<Point> previewSizes = CameraUtils.camera2SizesToPointList(map.getOutputSizes(SurfaceTexture.class));
        BaseCameraCapturer.removeUnsupportedPreviewSizes(previewSizes);
        Collections.sort(previewSizes, new CameraUtils.PointComparator());

        Integer sensorOrientationValue = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation falls back to 90.
        int sensorOrientation = sensorOrientationValue != null ? sensorOrientationValue : 90;

        //bits of supported metering regions: 1 = AE, 2 = AF, 4 = AWB
        Integer maxRegionsAe = c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        Integer maxRegionsAf = c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxRegionsAwb = c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        // Example: 1 AE region, 0 AF regions and 1 AWB region give 1 + 0 + 4 = 5, so
        // setCameraRequest sets only the AE and AWB regions.
        int meteringAreas = (maxRegionsAe != null && maxRegionsAe > 0 ? 1 : 0)
                + (maxRegionsAf == null || maxRegionsAf <= 0 ? 0 : 2)
                + (maxRegionsAwb != null && maxRegionsAwb > 0 ? 4 : 0);

        // Cameras with a single focal length get flIndex -1, which setCameraRequest reads as
        // "leave LENS_FOCAL_LENGTH unset".
        CameraSettingsManager.CameraVector vector = new CameraSettingsManager.CameraVector(id, physicalId, focalLengths.length <= 1 ? -1 : flIndex, facing,
                focalLengths[flIndex], normalizedFocalLength, hasFlash, usablePictureSizes, zoomCapabilities, minFocusDistance,
                previewSizes, sensorOrientation, meteringAreas);
        Log2.rootTree.d("New camera vector: %1$s", vector.toString());
        return vector;
    }

    /**
     * Vector is returned by API2 camera. If physical cameras are detected, the physical cameras must be referenced
     * instead of the logical ones.
     */
    public static CameraSettingsManager.CameraVector[] getCameraVectors(Context context) throws AndroidException {
        return getCameraVectors((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    /**
     * Writes camera2 characteristics into the log
     */
    public static void writeCamerasToLog(CameraManager manager) {
        try {
            // Used only for logging: any error ends the whole listing and is logged as one line.
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                int facing = c.get(CameraCharacteristics.LENS_FACING);
                float fls[] = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                Log2.rootTree.d("+++ Camera id=%1$s, facing=%2$s, focalLengths=%3$s", id, (facing == CameraMetadata.LENS_FACING_FRONT ? "front" : "back"), Arrays.toString(fls));
                int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean logical = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A logical multi-camera has each physical member logged with its own lens
                    // data. A camera's own sensor data is logged only when it is not logical.
                    for (int cap : caps) {
                        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                            logical = true;
                            Set<String> pids = c.getPhysicalCameraIds();
                            List<String> pl = new ArrayList<>(pids);
                            StringBuilder sb = new StringBuilder();
                            for (Iterator<String> it = pl.iterator(); it.hasNext(); ) {
                                sb.append(it.next());
                                if (it.hasNext()) {
                                    sb.append(",");
                                }
                            }
                            Log2.rootTree.d("+++    logical=true, physical camera ids=%s", sb.toString());
                            for (String id2 : pids) {
                                CameraCharacteristics ch2 = manager.getCameraCharacteristics(id2);
                                float fls2[] = ch2.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                                SizeF ss2 = ch2.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                                Rect active = ch2.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                                int nss[] = BaseCameraCapturer.getNormalizedFocalLengths(ss2.getWidth(), fls2);
                                // Megapixels use integer division, so a 4032x3024 array is logged
                                // as 12.
                                Log2.rootTree.d("+++    physical id=%1$s, focalLengths=%2$s, size=%3$.2fx%4$.2fmm, array=%5$dx%6$d %7$dMpx, noramlized focal length=%8$s", id2, Arrays.toString(fls2), ss2.getWidth(), ss2.getHeight(), active.width(), active.height(), active.width() * active.height() / 1000000, Arrays.toString(nss));
                            }
                        }
                    }
                }
                if (!logical) {

                    SizeF ss = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    Rect active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    int nss[] = BaseCameraCapturer.getNormalizedFocalLengths(ss.getWidth(), fls);
                    Log2.rootTree.d("+++    logical=false, focalLengths=%1$s, size=%2$.2fx%3$.2fmm, array=%4$dx%5$d %6$dMpx, noramlized focal length=%7$s", Arrays.toString(fls), ss.getWidth(), ss.getHeight(), active.width(), active.height(), active.width() * active.height() / 1000000, Arrays.toString(nss));
                }
            }


        } catch (Throwable cameraE) {
            Log2.rootTree.e("+++ error getting cameras: %s", cameraE.getMessage());
        }
    }

    public static CameraSettingsManager.CameraVector[] getCameraVectors(CameraManager manager) throws AndroidException {
        List<CameraSettingsManager.CameraVector> ret = new ArrayList<>();
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            try {
                // Each camera id has its own try, so a failure while reading one camera is logged
                // and the remaining ids are still enumerated.
                CameraCharacteristics c = manager.getCameraCharacteristics(id);

                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                float fls[] = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                boolean logical = false;
                // On Android 10 and later, a logical multi-camera yields vectors for its physical
                // members rather than for itself: one per focal length of each member, with the
                // logical id for opening and the physical id for characteristics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (CameraUtils.isInArray(caps, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                        logical = true;
                        Set<String> pids = c.getPhysicalCameraIds();
                        for (String pid : pids) {
                            try {
                                //physical ids may be listed among camera ids too, skip them
                                if (!CameraUtils.isInArray(ids, pid)) {
                                    CameraCharacteristics ch2 = manager.getCameraCharacteristics(pid);
                                    float fl2[] = ch2.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                                    if (fl2 == null || fl2.length == 0) {
                                        //should NEVER occur
                                        fl2 = new float[1];
                                        fl2[0] = 4.0f;
                                    }

                                    // Each physical member has its own try, so one unreadable
                                    // member does not stop the others.
                                    for (int l = 0; l < fl2.length; l++) {
                                        CameraSettingsManager.CameraVector v = getCameraVector(id, pid, fl2, l, ch2);
                                        ret.add(v);
                                    }
                                }
                            } catch (Throwable t) {
                                Log2.rootTree.e(t, "Cannot identify physical cam: %s", t.getMessage());
                            }
                        }
                    }
                }

                // Non-logical cameras, and all cameras below Android 10, give one vector per
                // listed focal length, with 4.0 assumed when none is reported.
                if (!logical) {
                    if (fls == null || fls.length == 0) {
                        //no focal length reported, assume 4.0mm
                        fls = new float[1];
                        fls[0] = 4.0f;
                    }

                    for (int l = 0; l < fls.length; l++) {
                        CameraSettingsManager.CameraVector v = getCameraVector(id, null, fls, l, c);
                        ret.add(v);
                    }
                }
            } catch (Throwable t) {
                Log2.rootTree.e(t, "Error while enumerating camera: %s", t.getMessage());
            }
        }
        // Vectors come out in camera id order, with the physical members placed at their logical
        // camera's position.
        CameraSettingsManager.CameraVector vecs[] = new CameraSettingsManager.CameraVector[ret.size()];
        ret.toArray(vecs);
        return vecs;
    }

    public static String[] getPre124CameraList(Context context) throws AndroidException {
        return getPre124CameraList((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    public static String[] getPre124CameraList(CameraManager manager) throws AndroidException {
        // Plain id list from the camera service, with no per-camera checks.
        return manager.getCameraIdList();
    }

    public static List<Pair<String, float[]>> getPre139CameraList(Context context) throws AndroidException {
        return getPre139CameraList((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    public static List<Pair<String, float[]>> getPre139CameraList(CameraManager manager) throws AndroidException {
        // Pairs every camera id with its focal lengths, using a one-element {4.0f} array when none
        // are reported. There is no logical or physical expansion here, and a failure on any
        // camera ends the whole call.
        List<Pair<String, float[]>> ret = new ArrayList<>();
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            CameraCharacteristics c = manager.getCameraCharacteristics(id);
            float fls[] = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (fls == null || fls.length == 0) {
                //no focal length reported, assume 4.0mm
                fls = new float[1];
                fls[0] = 4.0f;
            }
            ret.add(new Pair<>(id, fls));
        }
        return ret;
    }

    //methods below are used to reference Camera2Controller fields and methods from inner and lambda classes

    public static CameraDevice getCameraDevice(Camera2Controller cameraController) {
        // This and the static helpers that follow read, write or call private members of the given
        // controller without any locking. They share the threading rules of the members they
        // reach.
        return cameraController.cameraDevice;
    }

    public static void createCameraSessionFor(Camera2Controller cameraController) {
        try {
            // createCameraSession declares SCException; passing it through sneakyThrow lets that
            // checked exception leave a method that declares none.
            cameraController.createCameraSession();
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword here only lets the compiler see that
            // this path ends.
            throw sneakyThrow(t);
        }
    }

    public static void startTakePictureFor(Camera2Controller cameraController) {
        cameraController.startTakePictureSequence();
    }

    public static void stopCameraEmergencyFor(Camera2Controller cameraController, SCException cause) {
        // Same as an internal emergency stop: with a task pending, the cause goes to that task;
        // otherwise the teardown runs on the calling thread.
        cameraController.stopCameraEmergency(cause);
    }

    public static void unlockFocusFor(Camera2Controller cameraController) {
        cameraController.unlockFocus();
    }

    public static void runPrecaptureSequenceFor(Camera2Controller cameraController) {
        cameraController.runPrecaptureSequence();
    }

    public static void stopCameraInternalFor(Camera2Controller cameraController) {
        cameraController.stopCameraInternal();
    }

    public static void captureStillPictureFor(Camera2Controller cameraController) {
        cameraController.captureStillPicture();
    }

    public static void setCameraRequestFor(Camera2Controller cameraController, CaptureRequest.Builder requestBuilder) {
        // Same flags as onOpened, so this also replaces the ImageReader, which means a new session
        // is needed afterwards.
        cameraController.setCameraRequest(requestBuilder, true, true, true, true, true, true, true);
    }

    public static int getState(Camera2Controller cameraController) {
        return cameraController.mState;
    }

    public static void setWaitingNonPrecaptureState(Camera2Controller cameraController) {
        // Skips the AE precapture wait: the next result is handled by the step that waits for AE
        // to leave PRECAPTURE.
        cameraController.mState = STATE_WAITING_NON_PRECAPTURE;
    }

    public static CameraCaptureSession.CaptureCallback getPreviewCallback(Camera2Controller cameraController) {
        return cameraController.previewCallback;
    }

    public static CameraCaptureSession getCaptureSession(Camera2Controller cameraController) {
        return cameraController.captureSession;
    }

    public static void setCaptureSession(Camera2Controller cameraController, CameraCaptureSession cameraCaptureSession) {
        // Replacing the session here does not close the previous one.
        cameraController.captureSession = cameraCaptureSession;
    }

    public static String[] getStateErrors(Camera2Controller cameraController) {
        return cameraController.STATE_ERRORS;
    }

    public static SurfaceTexture getSurfaceTexture(Camera2Controller cameraController) {
        return cameraController.surfaceTexture;
    }

    public static CaptureRequest.Builder getPreviewRequestBuilder(Camera2Controller cameraController) {
        return cameraController.previewRequestBuilder;
    }

    public static void setPreviewRequestBuilder(Camera2Controller cameraController, CaptureRequest.Builder builder) {
        cameraController.previewRequestBuilder = builder;
    }

    public static Surface getSurface(Camera2Controller cameraController) {
        return cameraController.surface;
    }

    public static void setSurface(Camera2Controller cameraController, Surface surface) {
        cameraController.surface = surface;
    }

    public static void setCameraDevice(Camera2Controller cameraController, CameraDevice cameraDevice) {
        // Setting a non-null device makes isCameraStarted return true whether or not a session
        // exists.
        cameraController.cameraDevice = cameraDevice;
    }

    public static CaptureRequest getPreviewRequest(Camera2Controller cameraController) {
        return cameraController.previewRequest;
    }

    public static void setPreviewRequest(Camera2Controller cameraController, CaptureRequest request) {
        cameraController.previewRequest = request;
    }

    // targets of the worker thread lambdas
    // --- begin ---
    public static void quitCameraThread( Handler ch ){
        // Looper.quit drops any messages still queued and ends the HandlerThread's loop, so
        // nothing posted afterwards will run.
        Log2.rootTree.d("Now, after 5s, it should be safe to finish camera2 work thread %s", ch.getLooper().getThread().getId());
        ch.getLooper().quit();
    }

    public static void handleCameraUncaught( Camera2Controller controller, Thread thread, Throwable err ) {
        Log2.rootTree.e(err, "Uncaught exception in camera2 thread " +
                thread.getId() + ": " + err.getMessage() + ", stopping camera2 and cleaning... now on thread "
                + Thread.currentThread().getId());
        // Runs on the failing thread. The memory flag is set before the emergency stop.
        controller.camStates.setMemoryLowTakingPicture(controller.context, true);
        controller.stopCameraEmergency(err);
    }
    // --- end ---

    public static byte[] getJpgDataFor(Camera2Controller cameraController, Image img) {
        return cameraController.getJpgData(img);
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the
        // original throwable is thrown unchanged without a throws clause.
        throw (T) thrown;
    }
}
