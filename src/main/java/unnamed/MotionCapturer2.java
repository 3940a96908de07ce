package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cz.renrotix.securitycamera.common.SCException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.VideoFrame;

/**
 * Class handling motion detection using video shots and hls live streaming (H264 + AAC)
 * This class handles data provided from StreamSession
 * Parts of processing are done in the handler of the creating thread, the rest of processing is done
 * in callbacks executed from StreamSession and feeders (different threads)
 *
 *
 * How does it work?
 *
 * Motion detection is started by calling startDetection. From now on image snapshots
 * are taken periodically and if a snapshot differs enough from the previous image,
 * a motion video is stored.
 */

public class MotionCapturer2 extends MotionCapturer implements MediaSessionListener, SnapshotListener {

    private static final float DEFAULT_BITS_PER_PIXEL = 0.05f;
    private static final int DEFAULT_SAMPLING_RATE = 8000;
    private static final int DEFAULT_FRAME_RATE = 4;
    private static final int DEFAULT_KEY_FRAME_INTERVAL = 2;

    private static final int MOTION_VIDEO_CAPTURER_TS_COUNT = 5;

    private static final int LIVE_STREAM_TIMEOUT_MS = 10000;

    private static final int RESTART_CAMERA_DEFAULT_DELAY = 10000; //10 seconds delay to start camera if error
    /**
     * Each dead-stream restart multiplies the delay: 10000, 14000, 19600 ms and so on, up to
     * RESTART_CAMERA_MAX_DELAY.
     */
    private static final float RESTART_CAMERA_DELAY_FACTOR = 1.4f; //slowly increase delays to restart camera
    /**
     * This is 1800000 ms, which is 30 minutes.
     */
    private static final int RESTART_CAMERA_MAX_DELAY = 180*10000; //maximum 30 minutes delay if error occurs

    private static final long HLS_LIVE_STREAM_ID = 2;

    private static final int MSG_ON_SNAPHOST = 1;
    private static final int MSG_TAKE_SNAPSHOT = 3;
    private static final int MSG_CHECK_DEAD_LIVE_STREAM = 2;
    private static final int MSG_RESTART_HLS_STREAM = 4;
    private static final int MSG_START_HLS_STREAM = 5;

    private final Context context;
    private final Thread thread;

    private StreamSession mediaSession;
    private final CameraSettingsManager camConfig;
    private final CameraStorage cameraStorage;
    private final CameraStates camStates;
    private final TsSender tsSender;
    private final Handler handler;
    /***
     * Last blurred snapshot, the next snapshot is compared to it for motion detection
     */
    private Bitmap lastBlurredBitmap;
    private ImageProcessor imageWork;
    private Bitmap snapshotBitmap;
    private final long frameNanoTimeStartMs;
    private int excludeFromDetectionCount;
    private int lastOrientation;

    private AacFeeder hlsAacFeeder;
    private H264HlsFeeder hlsH264Feeder;
    private AlarmsComparator alarmsComparator;
    private final LiveTsStream liveStream;

    /**
     * These are one-element arrays so that the flag can serve as its own lock while callbacks from
     * other threads read or write it.
     */
    private final boolean[] sendHotImageOnce = new boolean[]{false};
    private final LightDetectionShot lightDetectionShot = new LightDetectionShot();
    private final boolean[] resetLastBlurredBitmap = new boolean[]{false}; //array for synchronized block
    private final MotionCapturer2.WideImageShot wideImageShot = new MotionCapturer2.WideImageShot();
    private long restartCameraDelay = RESTART_CAMERA_DEFAULT_DELAY;

    /**
     * !!!warn: must be called from handlers thread
     */
    public MotionCapturer2(final Context parent,
                           final CameraSettingsManager settings,
                           final CameraStorage cameraStorage,
                           final CameraStates camStates,
                           final MotionListener motionListener) {
        super(motionListener);
        final Looper looper = Looper.myLooper();
        if (looper == null) {
            ErrorReporter.fail("Must be called from a thread with a looper");
            // This is only there so the compiler sees that the final handler field is not left
            // unassigned on this path.
            throw new NullPointerException(); //never reached
        }
        handler = new Handler(looper, callback);
        context = parent;
        thread = Thread.currentThread();
        camConfig = settings;
        this.cameraStorage = cameraStorage;
        this.camStates = camStates;
        // This is the offset that converts monotonic frame timestamps (ns since boot) into
        // wall-clock milliseconds. Example: currentTimeMillis 1000000 and nanoTime 400000000000
        // give 600000, so a frame at 500000000000 ns maps to 1100000 ms.
        frameNanoTimeStartMs = System.currentTimeMillis() - System.nanoTime() / 1000000;
        excludeFromDetectionCount = 0;
        liveStream = new LiveTsStream(HLS_LIVE_STREAM_ID, LiveTsStream.STREAM_TYPE_AAC_H264_MIXED, 5, 0);
        imageWork = new ImageProcessor();
        tsSender = new TsSender();
        // Recording starts at construction, so the live stream exists independently of motion
        // detection. Detection only decides which segments are stored.
        startHlsRecording();
    }


    private void checkIsOnValidThread() {
        if (Thread.currentThread() != thread) {
            ErrorReporter.report("Wrong thread");
        }
    }

    private void getBitmapFromSnapshot(final VideoFrame videoFrame) throws SCException {
        final VideoFrame.Buffer buffer = videoFrame.getBuffer();
        if (buffer instanceof CameraBase.ByteBufferFrame) {
            final CameraBase.ByteBufferFrame bufferFrame = (CameraBase.ByteBufferFrame)buffer;
            prepareSnapshotBitmap(bufferFrame.getWidth(), bufferFrame.getHeight());
            final ByteBuffer imgBuffer = bufferFrame.getData();
            snapshotBitmap.copyPixelsFromBuffer(imgBuffer);
        }
        else if (buffer instanceof VideoFrame.I420Buffer) {
            final VideoFrame.I420Buffer i420Buffer = (VideoFrame.I420Buffer)buffer;
            prepareSnapshotBitmap(i420Buffer.getWidth(), i420Buffer.getHeight());

            long start = System.currentTimeMillis();

            // Conversion time is logged because this runs on the handler thread for every
            // snapshot.
            final ByteBuffer rgbBuffer = imageWork.yuv420ToRGBA2(i420Buffer);

            Object[] args0 = new Object[] {System.currentTimeMillis() - start};
            Log2.rootTree.d("+++ yuv420ToARGB took %d mS", args0);

            // The I420 buffer is released right after conversion. The ByteBufferFrame path above
            // does not release its buffer.
            i420Buffer.release();
            snapshotBitmap.copyPixelsFromBuffer(rgbBuffer);
        }
        else {
            ErrorReporter.report("Snapshot contains wrong buffer format");
        }
    }

    /**
     * Returns true once after a hot image has been requested and resets the request
     *
     * @return: true = store hot image, but only once
     */
    private boolean isSendHotImage() {
        synchronized (sendHotImageOnce) {
            if (sendHotImageOnce[0]) {
                sendHotImageOnce[0] = false;
                return true;
            }
            return false;
        }
    }

    private void updateFlash() {
        if (mediaSession != null) {
            mediaSession.setFlash(camConfig.isTorchCurrentlyOn());
        }
    }

    private void prepareSnapshotBitmap(final int width, final int height) {
        if (snapshotBitmap != null) {
            // The bitmap is reused while the frame size is unchanged. On a size change, the old
            // one is recycled before a new one is allocated.
            if (snapshotBitmap.getWidth() == width && snapshotBitmap.getHeight() == height) {
                return;
            }
            snapshotBitmap.recycle();
        }
        snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }


    private void restartHlsRecordingSync() {
        stopHlsRecordingSync();
        startHlsRecording();
    }

    private void startHlsRecording() {
        int frameRate;
        int keyFrameInterval;
        float bitsPerPixel;
        int audioSamplingRate;
        // Any parse error or missing key falls back to all four defaults together, never to a mix.
        try {
            final JSONObject jsonQuality = new JSONObject(camConfig.isStoreNotFb(context) ?
                    AppConfig.getInstance().VIDEO_QUALITY_ALERTS_HIGH():
                    AppConfig.getInstance().VIDEO_QUALITY_ALERTS_BASE());
            frameRate = jsonQuality.getInt("r");
            keyFrameInterval = jsonQuality.getInt("kf");
            bitsPerPixel = (float) jsonQuality.getDouble("bpp");
            audioSamplingRate = jsonQuality.getInt("ar");
        }
        catch (Exception e) {
            Object[] args = new Object[] {e.getMessage()};
            Log2.rootTree.e("Error reading motion quality settings: %s", args);
            frameRate = DEFAULT_FRAME_RATE;
            keyFrameInterval = DEFAULT_KEY_FRAME_INTERVAL;
            bitsPerPixel = DEFAULT_BITS_PER_PIXEL;
            audioSamplingRate = DEFAULT_SAMPLING_RATE;
        }

        try {
            // This is cleared because a new session may differ in size or orientation, so the
            // first snapshot only seeds the comparison.
            lastBlurredBitmap = null; //clear this, it will be filled during motion detection run
            //prepare mediaSession
            final StreamSession.SessionBuilder mediaSessionBuilder = new StreamSession.SessionBuilder(camConfig, camStates, frameRate, keyFrameInterval, bitsPerPixel, audioSamplingRate);
            mediaSessionBuilder.setSnapshotListener(this);
            mediaSession = mediaSessionBuilder.build(context);
            final VideoStream videoTrack = mediaSession.getVideoTrack();
            final AudioStream audioTrack = mediaSession.getAudioTrack();
            if (videoTrack == null || audioTrack == null) {
                throw new SCException("No video or audio stream set up");
            }

            Log2.rootTree.d("Starting hls recording");
            // Pending wide and light shots are cancelled because their state belonged to the
            // previous session.
            synchronized (wideImageShot) {
                wideImageShot.running = false;
            }
            synchronized (lightDetectionShot) {
                lightDetectionShot.running = false;
            }
            // This value is compared in onNewAacH264Packet to detect rotation and force a restart.
            lastOrientation = videoTrack.getRequestedOrientation();
            mediaSession.syncConfigure();
            liveStream.start(audioTrack.getAudioQuality(), videoTrack.getVideoQuality());
            if (videoTrack instanceof VideoTrack2) {
                final VideoTrack2 h264Track = (VideoTrack2)videoTrack;
                if (h264Track.getSps() != null && h264Track.getPps() != null) {
                    liveStream.setAvcStreamParams(h264Track.getSps(), h264Track.getPps());
                }
            }

            Log2.rootTree.d("Starting feeders");
            //set input streams to H264 and AAC packet bitstreams of mediasession
            //start aac feeder
            hlsAacFeeder = new AacFeeder(this);
            hlsAacFeeder.setInputStream(audioTrack.getEncodedStream());
            hlsAacFeeder.start();
            // start h264 feeder
            hlsH264Feeder = new H264HlsFeeder(this, 2);
            hlsH264Feeder.setInputStream(videoTrack.getEncodedStream());
            hlsH264Feeder.start();
            //start mediasession
            Log2.rootTree.d("Starting media session");
            mediaSession.startSync();

            //start checking alive live stream
            handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_LIVE_STREAM, 500);
        }
        catch (Throwable e) {
            // On any failure, recording is stopped and a new start is scheduled with the current
            // backoff delay, which grows on each failed attempt.
            stopHlsRecordingSync();
            handler.removeMessages(MSG_START_HLS_STREAM);
            handler.sendEmptyMessageDelayed(MSG_START_HLS_STREAM, restartCameraDelay);
            restartCameraDelay = Math.min((long) (restartCameraDelay * RESTART_CAMERA_DELAY_FACTOR), RESTART_CAMERA_MAX_DELAY);
            Object[] args = new Object[] {e.getMessage()};
            Log2.rootTree.e(e, "Error starting hls recording: %s", args);
        }
    }

    private void stopHlsRecordingSync() {
        // The watchdog is removed first so that it cannot fire and restart during a deliberate
        // stop.
        handler.removeMessages(MSG_CHECK_DEAD_LIVE_STREAM);
        if (mediaSession != null) {
            // The session is stopped before the feeders and released only after them, so the
            // feeders stop reading from streams that still exist.
            mediaSession.stopSync();
        }
        if (hlsH264Feeder != null) {
            hlsH264Feeder.stopSync();
        }
        if (hlsAacFeeder != null) {
            hlsAacFeeder.stopSync();
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (liveStream != null) {
            liveStream.stop();
        }
    }

    /***
     * Called from H264 HLS feeder and AAC HLS feeder
     *
     * !!!note: must be synchronized, may be called from different video and audio threads
     * where interleaving of video and audio frames is required
     */
    @Override
    public synchronized void onNewAacH264Packet(final PacketEvent packetEvent) {
        final byte packetType = packetEvent.getPacketType();
        if (liveStream == null || !liveStream.isRunning()) {
            final Object[] args = new Object[] {packetType, liveStream == null ? "is null":"is not running"};
            Log2.rootTree.d("Dropping packet %1$d, livestream %2$s", args);
            return;
        }

        // Only the mixed stream type is accepted, and only H.264 and AAC packets. Anything else is
        // logged and dropped.
        if (liveStream.getStreamType() != LiveTsStream.STREAM_TYPE_AAC_H264_MIXED || (packetType != LiveTsStream.STREAM_TYPE_H264 && packetType != LiveTsStream.STREAM_TYPE_AAC)) {
            final Object[] args = new Object[] {liveStream.getStreamId(), liveStream.getStreamType(), packetType};
            Log2.rootTree.d("livestream no pass err: streamId=%1$d, streamType=%2$d, packetType=%3$d", args);
            return;
        }

        final TsSegment segment = liveStream.addEncodedPacket(packetType, packetEvent.getPacketData(), packetEvent.getPresentationTimeUs());
        if (segment != null) {
            //a finished segment is passed to ts sender if it is sending
            if (tsSender.sending) {
                tsSender.sendTs(segment);
            }

            // Rotation is checked only at segment boundaries, so the finished segment is stored
            // before the restart.
            if (lastOrientation != camStates.get360Orientation()) {
                //restart (force a discontinuity) if rotation has
                //been detected
                Log2.rootTree.d("+++ rotation detected");
                // The live stream is stopped here under the packet lock, so further packets are
                // dropped until the handler thread restarts recording.
                liveStream.stop();
                handler.sendEmptyMessage(MSG_RESTART_HLS_STREAM);
            }
        }
    }

    @Override
    public void onOpenCameraResult(Throwable t) {
        if (camStates == null) {
            return;
        }

        if (t == null) {
            camStates.setCameraHWError(0);
        }

        else if (t instanceof CameraAccessException && t.getCause() != null &&
                "android.os.ServiceSpecificException".equals(t.getCause().getClass().getName())) {
            camStates.setCameraHWError(2);
        }

        else {
            camStates.setCameraHWError(1);
        }
    }

    @Override
    public void onSnapshotData(final VideoFrame videoFrame) {
        if (imageWork == null) {
            return;
        }
        //process the snapshot in handler thread
        final Message message = handler.obtainMessage(MSG_ON_SNAPHOST);
        message.obj = videoFrame;
        handler.sendMessage(message);
    }

    @Override
    public void onHistogramData(final int[] data, final boolean fromVideo) {
        if (imageWork == null) {
            return;
        }

        synchronized (lightDetectionShot) {
            if (lightDetectionShot.running) {
                //run processing in same thread for light detection
                Log2.rootTree.d("+++ Light detection shot");
                // The first histogram after the torch goes off is skipped, and the decision is
                // made on the second (counter starts at 2).
                if (--lightDetectionShot.counter <= 0) {
                    Log2.rootTree.d("+++ Light detection shot, detect night");
                    final boolean isNightImage = ImageProcessor.checkNightImage(data, camStates.isDarkScene());
                    if (isNightImage != camStates.isNight()) {
                        camStates.setNight(isNightImage);
                    }
                    // The torch comes back only if it was on before and the scene is still night.
                    camConfig.setTorchIsCurrentlyOn(lightDetectionShot.wasTorchOn && camStates.isNight());
                    if (camConfig.isTorchCurrentlyOn()) {
                        //we have turned torch off for light detection shot and it is actually on
                        handler.post(() -> updateFlash());
                    }
                    lightDetectionShot.running = false;
                }
                return;
            }
        }

        //otherwise detect dark scene from snapshot histogram
        //and update night vision only if a change was detected

        final boolean wasDarkScene = camStates.isDarkScene();
        final boolean night = ImageProcessor.checkNightVideo(data, camStates.isDarkScene(), fromVideo);
        camStates.setDarkSceneShot(context, night);

        if (camStates.isDarkScene() != wasDarkScene) {

            //change in night vision
            final boolean nightVisOn = "on".equals(camConfig.getNightVision());
            final boolean nightVisAuto = "auto".equals(camConfig.getNightVision());
            final boolean isNightVisOn = nightVisOn || (nightVisAuto && wasDarkScene);

            final boolean newIsNightVisOn = nightVisOn || (nightVisAuto && camStates.isDarkScene());
            if (isNightVisOn != newIsNightVisOn) {
                //set night vision on / off to camera preview surface
                resetLastBlurredBitmap();
                final Object[] args = new Object[] {newIsNightVisOn};
                Log2.rootTree.d("Setting night vision: %s", args);
                mediaSession.setNightVision(newIsNightVisOn);
            }

            //only done if torch is off
            if (!camConfig.isTorchCurrentlyOn()) {
                //there has been a change and we have not torch on,
                //change isNight value
                if (camStates.isNight() != camStates.isDarkScene()) {
                    camStates.setNight(camStates.isDarkScene());
                }
            }
        }
    }

    private final Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            // Duplicate queued messages of the same type are dropped, so at most one of each is
            // handled per burst. This also drops queued snapshot frames other than this one.
            handler.removeMessages(msg.what);
            if (msg.what == MSG_START_HLS_STREAM) {
                startHlsRecording();
                return true;
            }
            else if (msg.what == MSG_RESTART_HLS_STREAM) {
                try {
                    restartHlsRecordingSync();
                }
                catch (Throwable e) {
                    Object[] args = new Object[] {e.getMessage()};
                    Log2.rootTree.e(e, "Error processing MSG_RESTART_HLS_STREAM: %s", args);
                }
                return true;
            }
            else if (msg.what == MSG_CHECK_DEAD_LIVE_STREAM) {
                //detecting if occur error and restart camera
                try {
                    final long now = System.currentTimeMillis();
                    if (liveStream != null && now - liveStream.getMtime() > LIVE_STREAM_TIMEOUT_MS) {
                        final Object[] args = new Object[] {(now - liveStream.getMtime()) / 1000};
                        Log2.rootTree.d("## dead live stream detected after timeout %d sec", args);
                        //no update of live stream within LIVE_STREAM_TIMEOUT_MS, restart with growing delay
                        stopHlsRecordingSync();
                        handler.removeMessages(MSG_START_HLS_STREAM);
                        // The restart is delayed by the current backoff. A healthy watchdog tick
                        // resets the backoff to the default.
                        handler.sendEmptyMessageDelayed(MSG_START_HLS_STREAM, restartCameraDelay);
                        restartCameraDelay *= RESTART_CAMERA_DELAY_FACTOR;
                        if (restartCameraDelay > RESTART_CAMERA_MAX_DELAY) {
                            restartCameraDelay = RESTART_CAMERA_MAX_DELAY;
                        }
                    }
                    else {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_LIVE_STREAM, 1000);
                        restartCameraDelay = RESTART_CAMERA_DEFAULT_DELAY;
                    }
                }
                catch (Throwable e) {
                    Object[] args = new Object[] {e.getMessage()};
                    Log2.rootTree.e(e, "Error processing MSG_CHECK_DEAD_LIVE_STREAM: %s", args);
                }
                return true;
            }
            else if (msg.what == MSG_TAKE_SNAPSHOT) {
                try {
                    //take video snapshot and compare it
                    if (motionDetectionRunning) {
                        // The next tick is scheduled before taking the snapshot, so an exception
                        // in takeSnapshot does not stop the periodic cycle.
                        handler.sendEmptyMessageDelayed(MSG_TAKE_SNAPSHOT, AppConfig.getInstance().CAMERA_MOTION_INTERVAL());
                    }
                    if (mediaSession != null) {
                        mediaSession.takeSnapshot();
                    }
                }
                catch (Throwable e) {
                    Object[] args = new Object[] {e.getMessage()};
                    Log2.rootTree.e(e, "Error processing MSG_TAKE_SNAPSHOT: %s", args);
                }
                return true;
            }
            else if (msg.what == MSG_ON_SNAPHOST) {
                try {
                    final VideoFrame videoFrame = (VideoFrame) msg.obj;
                    getBitmapFromSnapshot(videoFrame);

                    //calculate timestamp
                    final long snapShotTimeMs = frameNanoTimeStartMs + videoFrame.getTimestampNs() / 1000000;
                    final String snapshotTimeStr = CameraUtils.getTimeStampFromMs(snapShotTimeMs);

                    synchronized (wideImageShot) {
                        if (wideImageShot.running) {
                            // Only frames more than a second after the zoom request are used,
                            // which lets the zoom change take effect. Earlier frames are skipped
                            // entirely, including motion detection.
                            if (snapShotTimeMs > wideImageShot.requestTimestamp + 1000) {
                                //we are in wide shot process, if more than 1000 ms passed, process the shot and store
                                //otherwise continue (= skip processing this image for motion detection)
                                cameraStorage.saveAndStoreWideImage(snapshotBitmap);
                                Log2.rootTree.d("Wide image processing completed");
                                //restore zoom values
                                if (camConfig.getZoom() != null) {
                                    camConfig.getZoom().setZoomValues(wideImageShot.backupZoom.getZoomValue(), wideImageShot.backupZoom.getZoomX(), wideImageShot.backupZoom.getZoomY());
                                }
                                if (camConfig.isFreeZoom()) {
                                    mediaSession.setZoom(camConfig.getZoomValue(), camConfig.getZoomX(), camConfig.getZoomY(), camConfig.getPictureSizeRatio());
                                }
                                else {
                                    mediaSession.setZoom(camConfig.getZoomValue());
                                }
                                wideImageShot.running = false;
                            }
                            // This returns from inside the try, so lastBlurredBitmap is not
                            // updated for wide-shot frames.
                            return true;
                        }
                    }

                    //compare images only if turned on and scheduled and not paused by someone being home
                    final boolean checkImageDifference = camConfig.isTurnedOnAndScheduled() && !(camConfig.isHomeDetection() && camStates.isSomeoneHome());

                    final Bitmap snapshotBlurredBitmap = imageWork.blurImage(snapshotBitmap, 5);

                    // The InterruptedException skips the rest of processing, including swapping
                    // lastBlurredBitmap, so the newly blurred bitmap is not kept.
                    if (CameraStates.getTimeToFinishValue() > 0) {
                        //if any camera state needs to get down immediately, skip processing this image
                        throw new InterruptedException();
                    }

                    synchronized (resetLastBlurredBitmap) {
                        if (resetLastBlurredBitmap[0]) {
                            resetLastBlurredBitmap[0] = false;
                            lastBlurredBitmap = null;
                        }
                    }

                    // The hot image is taken from the unblurred bitmap after blurring, so the
                    // timestamp drawn on it does not enter motion detection.
                    if (isSendHotImage()) {
                        if (camConfig.isTimestampInImage()) {
                            ImageProcessor.writeTimeStampToBitmap(snapshotBitmap, snapshotTimeStr, 0, camConfig.getTimestampColor());
                        }
                        cameraStorage.saveAndStoreHotImage(snapshotBitmap, snapshotTimeStr);
                    }

                    boolean memoryLow = false;
                    try {
                        //check motion difference
                        if (checkImageDifference && lastBlurredBitmap != null) {
                            if (excludeFromDetectionCount > 0) {
                                // skip this image from detection
                                excludeFromDetectionCount--;
                            }
                            else {
                                //increase sensitivity while night vision is on
                                int nightVision = 0;
                                final boolean nightVisOn = "on".equals(camConfig.getNightVision());
                                final boolean nightVisAuto = "auto".equals(camConfig.getNightVision());
                                if (nightVisOn || (nightVisAuto && camStates.isDarkScene())) {
                                    nightVision = AppConfig.getInstance().CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL();
                                }

                                //make the comparison
                                int sensitivity = camConfig.getAlarmMaxBlockValue();
                                if (nightVision > 0) {
                                    // Night vision raises the sensitivity level of the block
                                    // value and converts it back to a block value.
                                    sensitivity = CameraUtils.alarmSensitivityToValue(CameraUtils.alarmValueToSensitivity(camConfig.getAlarmMaxBlockValue()) + nightVision);
                                }
                                final int[] alarmsArray = alarmsComparator.compareImages(lastBlurredBitmap, snapshotBlurredBitmap);
                                final boolean positiveAlarm = alarmsComparator.isPositiveAlarm(alarmsArray, sensitivity);
                                if (positiveAlarm) {
                                    Log2.rootTree.d("!!! CAMERA ALARM !!!");
                                    int w = snapshotBitmap.getWidth();
                                    int h = snapshotBitmap.getHeight();
                                    // The block grid matches the frame orientation, with the
                                    // landscape grid when width >= height.
                                    Point blocks = (w >= h) ? camConfig.getBlockCountPoint() : camConfig.getBlockCountPointPortrait();
                                    tsSender.addAlarmData(blocks, sensitivity, snapShotTimeMs, alarmsArray);
                                    tsSender.startSending(snapShotTimeMs);
                                    //log this event
                                    EventLogUploader.getInstance(context).writeEvent(snapshotTimeStr, (byte) 2, (byte) 1);
                                    if (camConfig.getSiren() > 0) {
                                        //play alarm sound
                                        SirenPlayer.play(context, camConfig.getSiren(), camConfig.getSirenExt());
                                    }
                                    motionCapturerEvents.onMotionDetected();
                                }
                                else {
                                    // A snapshot without an alarm only announces a stop at its own
                                    // time. The segment containing it is still stored.
                                    tsSender.stopSending(snapShotTimeMs);
                                }
                            }
                        }
                    }
                    catch (OutOfMemoryError e) {
                        Object[] args = new Object[] {e.getMessage()};
                        Log2.rootTree.e("Out of memory: %s", args);
                        memoryLow = true;
                    }
                    catch (Throwable e) {
                        Object[] args = new Object[] {e.getMessage()};
                        Log2.rootTree.e(e, "Error occurred while detecting motions: %s", args);
                    }
                    // This is cleared to false after every processed frame unless the
                    // OutOfMemoryError above occurred.
                    camStates.setMemoryLowTakingPicture(context, memoryLow);

                    //hand the previous blurred bitmap back to image processor cache
                    imageWork.setBluredBitmapCache(lastBlurredBitmap);
                    lastBlurredBitmap = snapshotBlurredBitmap;

                } catch (InterruptedException e) {

                    Log2.rootTree.d("Interrupted from image processing");

                } catch (OutOfMemoryError e) {

                    Object[] args = new Object[] {e.getMessage()};
                    Log2.rootTree.e("Out of memory: %s", args);
                    camStates.setMemoryLowTakingPicture(context, true);

                } catch (Throwable e) {

                    Object[] args = new Object[] {e.getMessage()};
                    Log2.rootTree.e(e, "Error processing order: %s", args);
                }

                return true;
            }
            else {
                return true;
            }
        }
    };

    @Override
    public void release() {
        stopDetection();
        stopHlsRecordingSync();
        if (liveStream != null) {
            liveStream.close();
        }
        if (imageWork != null) {
            imageWork.release();
            imageWork = null;
        }
        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }
        // All queued messages are cleared last, including any restart queued by stopDetection or
        // the stop above.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void takeHotImage() {
        checkIsOnValidThread();
        synchronized (sendHotImageOnce) {
            sendHotImageOnce[0] = true;
        }
        // If a snapshot is already scheduled, the flag is consumed on that frame instead of adding
        // another request.
        if (!handler.hasMessages(MSG_TAKE_SNAPSHOT)) {
            //if snapshots are already scheduled, the flag set above is processed with the next snapshot
            //otherwise take the snapshot now
            handler.sendEmptyMessage(MSG_TAKE_SNAPSHOT);
        }
    }

    @Override
    public void takeLightDetectionShot() {
        // During detection with the torch off, the scene is already lit without the torch, so no
        // shot is needed.
        if (motionDetectionRunning && !camConfig.isTorchCurrentlyOn()) {
            //we have active motion detection running, but torch is not on currently
            //so skip this request
            Log2.rootTree.d("Skipping request for light detection shot due to current motion detection with torch off");
            return;
        }

        Log2.rootTree.d("Request to take light detection shot");
        checkIsOnValidThread();
        //set torch off so that we obtain light image
        if (mediaSession != null && mediaSession.isStreaming()) {
            synchronized (lightDetectionShot) {
                if (lightDetectionShot.running) {
                    //there already is running a light detection shot request
                    return;
                }
                lightDetectionShot.running = true;
                lightDetectionShot.counter = 2; //takes two shots
                lightDetectionShot.wasTorchOn = camConfig.isTorchCurrentlyOn();
            }
            //now set torch off
            camConfig.setTorchIsCurrentlyOn(false);
            mediaSession.setFlash(false);
        }
    }

    /**
     *
     * Taking wide angle image is done in following steps:
     * - store zoom values to backup
     * - switch camera to zoom value 100
     * - wait for a snapshot more than a second after the request, store it
     *   and restore backed zoom settings (done in snapshot processing)
     */
    public static class WideImageShot {
        CameraSettingsManager.ZoomValues backupZoom;
        boolean running = false;
        long requestTimestamp;
    }

    public static class LightDetectionShot {
        boolean running = false;
        int counter;
        boolean wasTorchOn;
    }

    @Override
    public void takeWideImage() {
        Log2.rootTree.d("Request to take wide image shot");
        checkIsOnValidThread();
        final CameraSettingsManager.ZoomValues zoom = camConfig.getZoom();
        if (mediaSession != null && mediaSession.isStreaming() && zoom != null) {
            //backup zoom settings
            synchronized (wideImageShot) {
                if (wideImageShot.running) {
                    return;
                }
                wideImageShot.running = true;
                wideImageShot.requestTimestamp = System.currentTimeMillis();
                // The zoom is cloned before changing it to 100, so the restore in snapshot
                // processing returns to the user's values.
                wideImageShot.backupZoom = zoom.clone();
                zoom.setZoomValue(100);
            }

            mediaSession.setZoom(camConfig.getZoomValue());

            if (!handler.hasMessages(MSG_TAKE_SNAPSHOT)) {
                // The delay exceeds the 1000 ms threshold checked in snapshot processing, so that
                // frame qualifies.
                handler.sendEmptyMessageDelayed(MSG_TAKE_SNAPSHOT, 1100); //just to make sure to wait a bit longer than 1 sec
            }
        }
    }

    @Override
    public void resetLastBlurredBitmap() {
        synchronized (resetLastBlurredBitmap) {
            resetLastBlurredBitmap[0] = true;
        }
    }

    @Override
    public void setCameraSettings(final CameraSettingsManager.SettingsChanges changes) {
        checkIsOnValidThread();
        if (mediaSession != null && mediaSession.isStreaming()) {
            if (changes.cameraNoChanged || changes.videoSizeChanged) {
                restartHlsRecordingSync(); //here just restart media session
            }
            else {
                if (changes.torchChanged) {
                    mediaSession.setFlash(camConfig.isTorchCurrentlyOn());
                }
                if (changes.zoomChanged) {
                    //special: if running wide image shot, update the backup zoom value instead
                    synchronized (wideImageShot) {
                        if (wideImageShot.running) {
                            //new zoom was picked by user during wide shot, so update the value to which we will restore
                            wideImageShot.backupZoom.setZoomValues(camConfig.getZoomValue(), camConfig.getZoomX(), camConfig.getZoomY());
                        }
                        else {
                            if (camConfig.isFreeZoom()) {
                                mediaSession.setZoom(camConfig.getZoomValue(), camConfig.getZoomX(), camConfig.getZoomY(), camConfig.getPictureSizeRatio());
                            }
                            else {
                                mediaSession.setZoom(camConfig.getZoomValue());
                            }
                        }
                    }
                }
                if (changes.nighVisionChanged) {
                    mediaSession.setNightVision(
                            "on".equals(camConfig.getNightVision()) ||
                                    ("auto".equals(camConfig.getNightVision()) && camStates.isDarkScene()));
                }
                if (changes.focusChanged) {
                    mediaSession.setFocusDistance(camConfig.getFocusDistance());
                }
                // With Camera2, metering is reapplied after a zoom change.
                if (changes.meteringToCenterChanged || (camConfig.canUseCamera2() && changes.zoomChanged)) {
                    mediaSession.setMeteringToCenter(camConfig.isMeteringToCenter());
                }
            }
        }
    }

    @Override
    public void startDetection() {
        Log2.rootTree.d("Request to start motion detection video");
        checkIsOnValidThread();

        if (motionDetectionRunning) {
            Log2.rootTree.d("Detection session is already running");
            return;
        }
        EventLogUploader.getInstance(context).writeEvent((byte) 1, (byte) 3);
        // A new comparator is created on each start so that it picks up the current settings.
        alarmsComparator = new AlarmsComparator(camConfig);
        tsSender.stopSending();
        // The first snapshot comes after one second. Later snapshots are spaced by
        // CAMERA_MOTION_INTERVAL.
        handler.sendEmptyMessageDelayed(MSG_TAKE_SNAPSHOT, 1000); //first snapshot after one second
        motionDetectionRunning = true;
    }

    @Override
    public void stopDetection() {
        Log2.rootTree.d("Request to stop motion detection");
        checkIsOnValidThread();
        if (motionDetectionRunning) {
            EventLogUploader.getInstance(context).writeEvent((byte) 1, (byte) 4);
        }
        tsSender.stopSending();
        handler.removeMessages(MSG_TAKE_SNAPSHOT);
        motionDetectionRunning = false;
    }

    /***
     * TsSender collects ts segments around detected motions and stores them as alarm videos
     */

    public class TsSender {
        //number of ts segments stored to one alarm video
        private static final int TS_MAX_SEGMENTS = 3;
        private static final int CONTROL_POOL_SIZE = 5;
        private boolean sending = false; //if true, ts segments are being sent since first motion positive alarm
        /**
         * Long.MAX_VALUE means no stop is announced, so no segment timestamp can exceed it.
         */
        private long sendingStopped = Long.MAX_VALUE;
        private final List<Long> controlPool = new ArrayList<>(CONTROL_POOL_SIZE);
        private final List<AlarmDataCodec.VideoBlockData> videosBlocksValues = new ArrayList<>();
        /**
         * Segments are collected here until TS_MAX_SEGMENTS are pooled or a stop or discontinuity
         * flushes them. poolPointer is the count of filled slots.
         */
        private final TsSegment[] pool = new TsSegment[TS_MAX_SEGMENTS];
        private int poolPointer = 0;

        private void stopSending() {
            stopSending(System.currentTimeMillis());
        }

        /**
         * This is synchronized with sendTs/sendPool, which remove entries from the same list on
         * the packet thread.
         */
        private synchronized void addAlarmData(final Point blockCount, final int sensitivity, final long timeStampMs, final int[] imgDiff) {
            final Object[] args0 = new Object[] {CameraUtils.formatTimestampToFullString(timeStampMs)};
            Log2.rootTree.d("Adding alarm block data for %s", args0);

            videosBlocksValues.add(new AlarmDataCodec.VideoBlockData(blockCount, sensitivity, 0, timeStampMs, imgDiff));
        }

        /**
         * This keeps the last CONTROL_POOL_SIZE segment timestamps. It returns false for a
         * timestamp already seen.
         */
        private boolean checkControlPool(final TsSegment segment) {
            if (controlPool.contains(segment.getTimeStamp())) {
                return false;
            }
            // When full, the oldest entry is dropped before the new timestamp is appended.
            if (controlPool.size() >= CONTROL_POOL_SIZE) {
                controlPool.remove(0);
            }
            controlPool.add(segment.getTimeStamp());
            return true;
        }

        private String formatVideosBlocksContent(final List<AlarmDataCodec.VideoBlockData> list) {
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                final AlarmDataCodec.VideoBlockData vd = list.get(i);
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(CameraUtils.formatTimestampToFullString(vd.timeStampMs));
                builder.append(" (timeDiff: ");
                builder.append((vd.timeDiff));
                builder.append(")");
            }
            return builder.toString();
        }

        private void sendPool() {
            if (poolPointer == 0) {
                //nothing in pool
                return;
            }
            final Object[] tmp = new Object[] {poolPointer};
            Log2.rootTree.d("Sending pool of %d ts segments", tmp);
            final byte[][] tsSegments = new byte[poolPointer][];
            long tsTimeStamp = pool[0].getTimeStamp();
            Point blockCount = pool[0].getResolution();
            String videoSize = blockCount.x + "x" + blockCount.y;
            float tsDuration = 0;
            for (int i = 0; i < poolPointer; i++) {
                tsDuration += pool[i].getDuration();
                tsSegments[i] = pool[i].getData();
            }
            // Segment durations are summed in seconds and converted to milliseconds here. Example:
            // three segments of 2.0 s each starting at t=10000 ms give an end of 16000 ms.
            final long tsEndTimeStamp = tsTimeStamp + (int)(tsDuration * 1000); // to milliseconds
            //list to serialize
            final List<AlarmDataCodec.VideoBlockData> videosBlocksToSend = new ArrayList<>();
            final Object[] args = new Object[] {formatVideosBlocksContent(videosBlocksValues)};
            Log2.rootTree.d("+++ videosBlocksValues: %s", args);
            Log2.rootTree.d("+++ Selecting block data between startTs=%1$s, endTs=%2$s",
                    CameraUtils.formatTimestampToFullString(tsTimeStamp),
                    CameraUtils.formatTimestampToFullString(tsEndTimeStamp));
            //remove block values we are sending:
            final Iterator<AlarmDataCodec.VideoBlockData> it = videosBlocksValues.iterator();
            while (it.hasNext()) {
                final AlarmDataCodec.VideoBlockData vd = it.next();
                // Alarm blocks older than the pool's end are always dropped from the pending list.
                // Only those at or after the pool's first timestamp go into this video, so blocks
                // older than the pool are lost and newer ones wait for the next pool.
                if (vd.timeStampMs < tsEndTimeStamp) {
                    if (vd.timeStampMs >= tsTimeStamp) {
                        //this block must be inserted
                        vd.timeDiff = vd.timeStampMs - tsTimeStamp;
                        videosBlocksToSend.add(vd);
                    }
                    //remove from original list only if vd.timeStampMs < tsEndTimeStamp
                    it.remove();
                }
            }
            final Object[] args1 = new Object[] {formatVideosBlocksContent(videosBlocksToSend)};
            Log2.rootTree.d("+++ videosBlocksValues to send: %s", args1);
            Log2.rootTree.d("+++ remaining videosBlocksValues: %s", formatVideosBlocksContent(videosBlocksValues));
            // The pool is cleared before storing, so an IOException from storage still leaves the
            // pool empty and poolPointer reset below.
            Arrays.fill(pool, null);
            try {
                // Only the sub-second part of the start timestamp is kept. Example: 1234567 ms
                // gives 567.
                final int tsStartMs = (int)(tsTimeStamp % 1000);
                final boolean isGoogleStore = false;
                final boolean isStoreNotFb = camConfig.isStoreNotFb(context);
                final AlarmDataCodec.VideoAlarmData vad = new AlarmDataCodec.VideoAlarmData(videoSize, tsDuration,
                        tsStartMs, isGoogleStore, camConfig.getAlarmStorage().isGDrive(), videosBlocksToSend, isStoreNotFb);
                final String videoFileName = CameraUtils.getTimeStampFromMs(tsTimeStamp);
                cameraStorage.saveAndStoreAlarmVideo(tsSegments, videoFileName, vad);
            } catch (final IOException e) {
                final Object[] args2 = new Object[] {e.getMessage()};
                Log2.rootTree.e(e, "Error during save and store video: %s", args2);
            }
            poolPointer = 0;
        }

        private synchronized void sendTs(final TsSegment segment) {
            if (!sending) {
                //not sending because tsSender has not seen alarm
                return;
            }
            final Object[] args = new Object[] {segment.getTsNumber(), CameraUtils.formatTimestampToFullString(segment.getTimeStamp())};
            Log2.rootTree.d("We have ts segment to send, no.%1$d, %2$s", args);
            // The stop is checked before the duplicate check, so the first segment newer than the
            // stop time flushes the pool and is itself not stored.
            if (segment.getTimeStamp() > sendingStopped) {
                sending = false;
                Log2.rootTree.d("Incoming ts segment is newer (%1$s) than stop time (%2$s) for sending, sending stopped",
                        CameraUtils.formatTimestampToFullString(segment.getTimeStamp()),
                        CameraUtils.formatTimestampToFullString(sendingStopped));
                sendPool();
                return;
            }
            // A segment whose timestamp is already in the control pool is skipped. This covers
            // segments replayed by startSending that also arrive live.
            if (!checkControlPool(segment)) {
                Log2.rootTree.d("Skipping sending ts segment %d, already sent", segment.getTsNumber());
                return;
            }

            if (segment.isDiscontinue() && poolPointer > 0) {
                Log2.rootTree.d("We have discontinue ts segment, sending pool first");
                //we have discontinuion segment, so first send what we have in pool
                sendPool();
            }

            //segment is added to pool, when the pool gets full,
            //its content is stored as one alarm video
            Log2.rootTree.d("Adding ts segment %s to pool", CameraUtils.formatTimestampToFullString(segment.getTimeStamp()));
            pool[poolPointer] = segment;
            // When the pool reaches TS_MAX_SEGMENTS (3), it is stored as one alarm video and
            // emptied.
            if (++poolPointer == pool.length) {
                sendPool();
            }
        }

        /**
         * Start sending ts segments for given alarm timestamp.
         * The sending is not started if it had already been started,
         * only an announced stop time is cancelled.
         *
         * @param timeStamp alarm timestamp, sending starts with the last segment older than it
         */
        private synchronized void startSending(final long timeStamp) {
            // A new alarm always cancels an announced stop, even while sending is already running.
            sendingStopped = Long.MAX_VALUE;
            if (sending) {
                //already sending
                return;
            }

            final Object[] tmp = new Object[] {CameraUtils.formatTimestampToFullString(timeStamp)};
            Log2.rootTree.d("Starting sending ts segments from timestamp %s", tmp);
            // sending is set before the segment lookup, so on an early return below it stays true
            // and the next finished live segment is still pooled.
            sending = true;
            final LinkedList<TsSegment> segments = new LinkedList<>();
            // A negative result means the segments could not be obtained. Sending then continues
            // only with new live segments.
            if (liveStream.getLiveTsSegments(segments) < 0) {
                //obtaining live ts segments failed for some reason - return
                return;
            }

            //iterate backwards, find most recent ts segment that is older than timeStamp
            int index = segments.size() - 1;
            TsSegment firstToSend = null;
            for (; index >= 0; index--) {
                firstToSend = segments.get(index);
                if (firstToSend.getTimeStamp() < timeStamp) {
                    //segment found
                    break;
                }
            }
            // firstToSend stays null only when the live stream returned an empty list.
            if (firstToSend == null) {
                //no segments in live stream
                return;
            }
            // The loop left index at -1 without a match, but firstToSend then holds the oldest
            // segment (index 0), so starting at 0 matches it.
            if (index < 0) {
                //no segment older than timeStamp, start from the oldest one
                index = 0;
            }

            // The first segment is marked as a discontinuity so that sendTs flushes any pooled
            // segments before it. The pre-alarm segments then start their own alarm video.
            firstToSend.setDiscontinue(true); //send in pool separately!

            //send from firstToSend forward, and then all following
            while (index <= segments.size() - 1) {
                sendTs(segments.get(index));
                index++;
            }
        }

        /**
         * Prepare for stopping TsSender at given time stamp (the segment containing this timestamp
         * will be sent as well)
         *
         * This method (if ts sender has not been prepared for stopping at some timestamp)
         * prepares this TsSender to stop saving ts segments.
         * TsSender does not stop immediately but when first segment newer than endTimeStamp arrives.
         *
         * If this method is called again and by that timestamps are different (endTimeStamp and
         * stop time already set), nothing happens because the TsSender has already been prepared for
         * stopping
         *
         * @param endTimeStamp saving afterwards stops
         */
        private synchronized void stopSending(final long endTimeStamp) {
            if (!sending) {
                //already not sending
                return;
            }
            // Only the first announced stop time counts. Later non-alarm snapshots do not move the
            // stop time forward until startSending resets it.
            if (sendingStopped != Long.MAX_VALUE) {
                //sending is already announced to stop
                return;
            }
            sendingStopped = endTimeStamp;
            final Object[] tmp = new Object[] {CameraUtils.formatTimestampToFullString(endTimeStamp)};
            Log2.rootTree.d("Announced stop time %s for storing ts segments", tmp);
        }
    }
}
