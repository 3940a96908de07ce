/*
 * Drives a camera for still-image motion detection from a single looper thread. The constructor
 * binds a Handler to the calling thread's looper. The public entry points, guarded by
 * checkIsOnValidThread, either post MSG_START_CAMERA and MSG_TAKE_IMAGE messages or run a capture
 * synchronously on that thread. The message callback opens the camera with a growing retry delay
 * and, while motionDetectionRunning is set, keeps rescheduling picture captures. A Camera2-based
 * or an older capturer is chosen once at construction, and the one-off wide, light-detection and
 * hot shots change zoom or torch for a single picture and then restore the prior camera state.
 */
package unnamed;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Provides way how to set camera parameters and taking pictures to detect motion.
 */
public class ImageMotionCapturer extends MotionCapturer implements CameraCapturerOptions{

    private static final int MSG_START_CAMERA = 1;
    private static final int MSG_TAKE_IMAGE = 2;

    /**
     * Retry backoff for failed camera starts: the delay begins at 10 s, grows by this factor after
     * each failure and is capped at 30 minutes.
     */
    private static final float RESTART_CAMERA_DELAY_FACTOR = 1.4f;
    private static final int RESTART_CAMERA_MAX_DELAY = 30 * 60 * 1000;
    private static final int RESTART_CAMERA_DEFAULT_DELAY = 10 * 1000;

    /**
     * Read and written only on the handler's thread, and set back to the default after a
     * successful start.
     */
    private int restartCameraDelay = RESTART_CAMERA_DEFAULT_DELAY;

    private final Context context;
    private final Thread thread;

    private final Handler handler;

    private final BaseCameraCapturer camCapturer;
    private final CameraSettingsManager camConfig;
    private final CameraStates camStates;

    public ImageMotionCapturer(final Context context, final CameraSettingsManager camConfig, final CameraStorage storage,
                               final CameraStates camStates, final MotionListener motionCapturerEvents) {
        super(motionCapturerEvents);

        // The callback field is already set at this point, because field initializers run before
        // the constructor body.
        final Looper looper = Looper.myLooper();
        if(looper != null){
            handler = new Handler(looper,callback);
        }else{
            // checkState(false, ...) throws IllegalStateException, so construction fails on a
            // thread without a looper; the throw after it exists only so the final handler is
            // definitely assigned.
            androidx.core.util.Preconditions.checkState(false, "Must be called from a thread with a looper");
            // not reached, fail() throws
            throw null;
        }
        // Remembered as the only thread allowed to call the guarded public methods.
        thread = Thread.currentThread();

        this.context = context;
        this.camStates = camStates;
        this.camConfig = camConfig;

        // The implementation is fixed for the object's lifetime; a different choice needs a new
        // instance.
        if(camConfig.canUseCamera2()){
            camCapturer = new Camera2Controller(context,camConfig,storage,camStates,this);
        }else{
            camCapturer = new CameraCapturer1(context,camConfig,storage,camStates,this);
        }
    }

    private void checkIsOnValidThread() {
        // Throws IllegalStateException on any other thread; the fields shared with the callback
        // have no synchronization, so all access must stay on this one thread.
        if(Thread.currentThread() != thread) {
            androidx.core.util.Preconditions.checkState(false, "Wrong thread");
        }
    }

    /**
     * Runs on the looper thread; every path returns true, so each message counts as handled,
     * including unknown what values.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {

            if(camCapturer == null){
                Log2.rootTree.e("Cannot handle message, camCapturer is null");
                return true;
            }

            try{
                switch (msg.what){
                    case MSG_START_CAMERA: {
                        Log2.rootTree.d("New message START_CAMERA");
                        // Duplicate start requests, such as one queued by takeHotImage while a
                        // retry is pending, are dropped here.
                        if(camCapturer.isCameraStarted()){
                            Log2.rootTree.d("Request to start camera but camera is already started.");
                            return true;
                        }

                        camCapturer.startCamera();

                        if(camCapturer.isCameraStarted()){

                            //reset restart delay
                            restartCameraDelay = RESTART_CAMERA_DEFAULT_DELAY;

                            // The capture loop begins at once only while detection is on, so a
                            // start with detection stopped leaves the camera open but idle.
                            if(motionDetectionRunning){
                                handler.sendEmptyMessage(MSG_TAKE_IMAGE);
                            }
                        }else{
                            //try again after delay
                            handler.sendEmptyMessageDelayed(MSG_START_CAMERA,restartCameraDelay);

                            // The retry is posted with the current delay before it grows; with int
                            // truncation the delays run 10000, 14000, 19600 ms and so on, up to
                            // 1800000.
                            restartCameraDelay*=RESTART_CAMERA_DELAY_FACTOR;
                            if(restartCameraDelay > RESTART_CAMERA_MAX_DELAY){
                                restartCameraDelay = RESTART_CAMERA_MAX_DELAY;
                            }
                        }
                        return true;
                    }
                    case MSG_TAKE_IMAGE: {
                        Log2.rootTree.d("New message TAKE_MOTION_DETECTION_IMAGE");
                        // If the camera is closed, a start is requested instead, and a successful
                        // start posts MSG_TAKE_IMAGE itself.
                        if(camCapturer.isCameraStarted()){
                            long startTime = System.currentTimeMillis();
                            // Blocks this looper thread until the capture completes, so no other
                            // message is handled meanwhile.
                            camCapturer.takePictureAndWait();

                            Log2.rootTree.d("Message TAKE_MOTION_DETECTION_IMAGE done in %.2f seconds",(System.currentTimeMillis()-startTime)/(float)1000);

                            if(motionDetectionRunning) {
                                int delay;
                                if(camStates.isDayAlarmsCounterSlow()){
                                    delay = AppConfig.getInstance().CAMERA_SLOW_MOTION_INTERVAL();
                                }else{
                                    delay = AppConfig.getInstance().CAMERA_MOTION_INTERVAL();
                                }
                                // The interval is measured from the capture start: with a 5000 ms
                                // interval and a 1200 ms capture, the next message comes 3800 ms
                                // later; if the capture overran, the negative delay makes Handler
                                // deliver it without waiting.
                                long nextDelay = (startTime + delay) - System.currentTimeMillis();
                                Log2.rootTree.d("Next start time after %d ms",nextDelay);
                                handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE,nextDelay);
                            }
                        }else{
                            //camera is not started, request start
                            handler.sendEmptyMessage(MSG_START_CAMERA);
                        }
                        return true;
                    }
                    default:
                        break;
                }
            }catch (Throwable t){
                // Any failure is logged, and the capture loop is kept alive by replacing any
                // queued capture with one after the current restart delay.
                Log2.rootTree.e(t, "Error processing order: %s",t.getMessage());
                if(motionDetectionRunning){
                    handler.removeMessages(MSG_TAKE_IMAGE);
                    handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE,restartCameraDelay);
                }
            }
            return true;
        }
    };

    @Override
    public void onCameraOpenResult(Throwable error){

        if(camStates == null){
            return;
        }

        // The error code is 0 on success, 2 when a CameraAccessException wraps a
        // ServiceSpecificException (matched by class name), and 1 for every other failure.
        if(error == null){
            camStates.setCameraHWError(0);
            return;
        }

        if(error instanceof CameraAccessException && error.getCause() != null && "android.os.ServiceSpecificException".equals(error.getCause().getClass().getName())){
            camStates.setCameraHWError(2);
            return;
        }

        camStates.setCameraHWError(1);
    }

    @Override
    public void onMotionDetected(){
        motionCapturerEvents.onMotionDetected();
    }

    public void releaseLargeImageBitmap(){
        if(camCapturer != null){
            camCapturer.releaseLargeImageBitmap();
        }
    }

    @Override
    public void resetLastBlurredBitmap(){
        if(camCapturer != null){
            camCapturer.resetLastBlurredBitmap();
        }
    }

    @Override
    public void setCameraSettings(CameraSettingsManager.SettingsChanges settingsChanges) {
        checkIsOnValidThread();
        if(camCapturer == null){
            Log2.rootTree.e("Cannot set camera settings, camCapturer is null");
            return;
        }

        // Settings are applied only to an open camera; with the camera closed this method changes
        // nothing.
        if(camCapturer.isCameraStarted()) {

            // A set cameraNoChanged flag needs a full restart, while the other changes are applied
            // in place on the open camera.
            if (settingsChanges.cameraNoChanged) {
                camCapturer.stopCamera();
                camCapturer.startCamera();
            } else {
                camCapturer.setSettingsAndWait(settingsChanges.torchChanged, settingsChanges.zoomChanged, settingsChanges.pictureSizeChanged, settingsChanges.focusChanged, settingsChanges.meteringToCenterChanged);
            }
        }
    }

    @Override
    public void startDetection() {
        Log2.rootTree.d("Request to start motion detection still images");

        checkIsOnValidThread();

        if(motionDetectionRunning){
            Log2.rootTree.d("Detection session is already running");
            return;
        }

        // The message is posted before the flag is set, but it is handled later on this same
        // thread, so the callback already sees detection as running.
        EventLogUploader.getInstance(context).writeEvent((byte) 1, (byte) 3);
        handler.sendEmptyMessage(MSG_START_CAMERA);
        motionDetectionRunning = true;
    }

    @Override
    public void stopDetection() {
        Log2.rootTree.d("Request to stop motion capturer");

        checkIsOnValidThread();

        if(motionDetectionRunning){
            //remove old
            handler.removeMessages(MSG_START_CAMERA);
            handler.removeMessages(MSG_TAKE_IMAGE);

            // Clearing the queue first keeps a pending retry or capture from reopening the camera
            // after it is stopped.
            camCapturer.stopCamera();
            motionDetectionRunning = false;
            Log2.rootTree.d("Motion detection stopped");
            EventLogUploader.getInstance(context).writeEvent((byte) 1, (byte) 4);
        }else{
            Log2.rootTree.d("Request to stop detection but it is already stopped.");
        }
    }

    @Override
    public void takeWideImage() {
        Log2.rootTree.d("Request to take wide image");

        checkIsOnValidThread();

        CameraSettingsManager.ZoomValues routeStartZoom = camConfig.getZoom();
        if(routeStartZoom == null){
            return;
        }

        // The clone keeps the starting values, because routeStartZoom itself is changed and then
        // restored on every exit after this point.
        CameraSettingsManager.ZoomValues originalZoom = routeStartZoom.clone();

        routeStartZoom.setZoomValue(100);
        boolean wasCameraOpen = camCapturer.isCameraStarted();

        if(wasCameraOpen){
            // The second flag applies only the zoom change to the open camera.
            camCapturer.setSettingsAndWait(false,true,false,false,false);
        }else{
            camCapturer.startCamera();
            if(!camCapturer.isCameraStarted()){
                Log2.rootTree.e("Cannot open camera to take wide picture");
                routeStartZoom.setZoomValues(originalZoom.getZoomValue(),originalZoom.getZoomX(),originalZoom.getZoomY());
                return;
            }
        }

        camCapturer.setSendWideImageOnce();
        // The wide-image flag covers just this picture; afterwards the camera returns to its
        // previous zoom, or is closed again if this method opened it.
        camCapturer.takePictureAndWait();

        routeStartZoom.setZoomValues(originalZoom.getZoomValue(),originalZoom.getZoomX(),originalZoom.getZoomY());

        if(wasCameraOpen){
            camCapturer.setSettingsAndWait(false,true,false,false,false);
        }else{
            camCapturer.stopCamera();
        }

        Log2.rootTree.d("Request to take wide picture done");
    }

    @Override
    public void release() {
        checkIsOnValidThread();
        // stopDetection clears queued messages and closes the camera before the capturer is
        // finished.
        stopDetection();
        camCapturer.finish();
    }

    @Override
    public void takeLightDetectionShot() {
        checkIsOnValidThread();

        // The shot is skipped only when detection runs with the torch off; in every other case it
        // goes ahead and may briefly switch the torch off.
        if(motionDetectionRunning && !camConfig.isTorchCurrentlyOn()){
            Log2.rootTree.d("Skipping request for light detection shot due to current motion detection with torch off");
            return;
        }

        Log2.rootTree.d("Request to take light detection shot");

        boolean wasTorchOn = camConfig.isTorchCurrentlyOn();
        // The torch is forced off for the shot; on an open camera the first flag applies only the
        // torch change, and only if the torch was on.
        camConfig.setTorchIsCurrentlyOn(false);

        boolean wasCameraOpen = camCapturer.isCameraStarted();

        if(wasCameraOpen){
            if(wasTorchOn){
                camCapturer.setSettingsAndWait(true,false,false,false,false);
            }
        }else{
            camCapturer.startCamera();
            if(!camCapturer.isCameraStarted()){
                Log2.rootTree.e("Cannot open camera to take light detection shot");
                camConfig.setTorchIsCurrentlyOn(wasTorchOn);
                return;
            }
        }

        camCapturer.setTakeLightDetectionShotOnce();
        camCapturer.takePictureAndWait();

        // The torch comes back on only if it was on before and camStates reports night, so a
        // daytime shot leaves it off.
        camConfig.setTorchIsCurrentlyOn(wasTorchOn && camStates.isNight());

        if(wasCameraOpen){
            if(camConfig.isTorchCurrentlyOn()){
                camCapturer.setSettingsAndWait(true,false,false,false,false);
            }
        }else{
            camCapturer.stopCamera();
        }

        Log2.rootTree.d("Request to take light detection image done");
    }

    @Override
    public void takeHotImage(){
        Log2.rootTree.d("Request to take hot image");

        checkIsOnValidThread();

        // The hot flag is set before any capture path, so the next picture taken, whether by the
        // capture loop or below, carries it.
        camCapturer.sendHotImageOnce();

        // While detection runs, the capture loop takes the picture; a start request is needed only
        // when the camera is closed, and a successful start then queues MSG_TAKE_IMAGE.
        if(motionDetectionRunning){
            if(!camCapturer.isCameraStarted()){
                handler.sendEmptyMessage(MSG_START_CAMERA);
            }
        }else{
            if(!camCapturer.isCameraStarted()){
                camCapturer.startCamera();
            }

            // Outside detection, one picture is taken synchronously and the camera is closed
            // afterwards, even if it was already open.
            if(camCapturer.isCameraStarted()){
                camCapturer.takePictureAndWait();
                camCapturer.stopCamera();
            }
        }
    }
}
