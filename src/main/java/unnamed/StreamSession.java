/*
 * Holds one audio stream and one video stream for a streaming session, created by the nested
 * SessionBuilder from camera settings, constructor arguments and optional URL parameters. Track id
 * 0 means audio and any other id video in getTrack, startSync, syncConfigure and trackExists.
 * syncConfigure and startSync act only on present tracks not already streaming, stopSync stops
 * both but keeps them, and release drops both and quits the handler thread started at
 * construction. Flash, focus, metering, night vision and zoom settings reach the video stream only
 * while it streams, and stream errors are logged and forwarded to the events listener.
 */
package unnamed;

import androidx.core.math.MathUtils;

import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

public class StreamSession implements StreamEventListener {

    /**
     * Null until a track is applied and again after removal or release; every method here checks
     * for null before calling into it.
     */
    private AudioStream mAudioStream = null;
    private VideoStream mVideoStream = null;
    private MediaSessionEvents mediaSessionEvents;
    /**
     * Started by the private constructor and quit only in release, which also runs when startSync
     * fails.
     */
    private final HandlerThread mHandlerThread;

    private StreamSession(){
        mHandlerThread = new HandlerThread("cz.renrotix.securitycamera.libstreaming.mediaStream.Session");
        mHandlerThread.start();
    }

    /**
     * The int argument is ignored; this behaves exactly like the private constructor the builder
     * uses.
     */
    public StreamSession(int unused) {
        this();
    }

    /**
     * Stops, then releases, then clears the field so later calls see no audio track;
     * removeVideoTrack does the same for video.
     */
    private void removeAudioTrack() {
        if (mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream.release();
            mAudioStream = null;
        }
    }

    private void removeVideoTrack() {
        if (mVideoStream != null) {
            mVideoStream.stop();
            mVideoStream.release();
            mVideoStream = null;
        }
    }

    /**
     * The old track is stopped and released first, so two tracks of one kind are never held at
     * once; the new track does not get the session as its listener.
     */
    private void setAudioTrack(AudioStream track) {
        removeAudioTrack();
        mAudioStream = track;
    }

    private void setVideoTrack(VideoStream track) {
        removeVideoTrack();
        mVideoStream = track;
    }

    public static void applyAudioTrack(StreamSession session, AacAudioStream track) {
        session.setAudioTrack(track);
    }

    public static void applyVideoTrack(StreamSession session, VideoTrack2 track) {
        session.setVideoTrack(track);
    }



    /** Returns the audio stream. */
    public AudioStream getAudioTrack() {
        return mAudioStream;
    }

    /** Returns the audio stream for id 0, otherwise the video stream. */
    public Track getTrack(int id) {
        if (id == 0) {
            return mAudioStream;
        } else {
            return mVideoStream;
        }
    }

    /** Returns the video stream. */
    public VideoStream getVideoTrack() {
        return mVideoStream;
    }

    /** Indicates whether or not the streams are streaming */
    public boolean isStreaming() {
        // True as soon as either present stream reports streaming; with no tracks it is false.
        if (mAudioStream != null && mAudioStream.isStreaming()) {
            return true;
        } else if (mVideoStream != null && mVideoStream.isStreaming()) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onStreamError(String errorText) {
        // Always logs; the error reaches the session listener only if one has been set.
        Log2.rootTree.e("Stream error occured: %s", errorText);
        if(mediaSessionEvents != null) {
            mediaSessionEvents.onMediaSessionError(errorText);
        }
    }


    /** Releases all the resources held by the session. */
    public void release() {
        // Streams are released here without a stop call; the failure path in startSync calls
        // stopSync before this.
        if (mAudioStream != null) {
            mAudioStream.release();
            mAudioStream = null;
        }
        if (mVideoStream != null) {
            mVideoStream.release();
            mVideoStream = null;
        }
        mHandlerThread.quit();
    }


    /** Sets an event listener for the session. */
    public void setEventsListener(MediaSessionEvents eventsListener) {
        // The session registers itself, not the given listener, with each present stream, so
        // stream errors route through onStreamError; a null listener unregisters it. Tracks
        // applied later are not registered.
        mediaSessionEvents = eventsListener;
        if (mAudioStream != null) {
            mAudioStream.setEventsListener(mediaSessionEvents==null ? null : this);
        }
        if (mVideoStream != null) {
            mVideoStream.setEventsListener(mediaSessionEvents==null ? null : this);
        }
    }

    public void setFlash(boolean flashState) {
        // Dropped, not queued, unless a video stream exists and is streaming; the focus, metering,
        // night vision and zoom setters below follow the same rule.
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setFlashState(flashState);
        }
    }

    public void setFocusDistance(int distance) {
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setFocusDistance(distance);
        }
    }

    public void setMeteringToCenter(boolean meteringToCenter) {
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setMeteringToCenter(meteringToCenter);
        }
    }

    public void setNightVision(boolean nightVision) {
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setNightVision(nightVision);
        }
    }

    public void setZoom(int zoom) {
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setZoom(zoom);
        }
    }

    /** Starts one stream of the session. */
    public void startSync(int id) throws IOException {
        // Id 0 picks audio and any other id video, as in getTrack.
        Track track = (id==0) ? mAudioStream : mVideoStream;
        // A missing track or one already streaming is skipped, so a repeated call does not restart
        // a running stream.
        if (track != null && !track.isStreaming()) {
            try {
                track.start();
            } catch (Throwable e) {
                // Logged and rethrown unchanged; Java's precise rethrow lets the catch of
                // Throwable keep the declared throws clause.
                Log2.rootTree.e(e, "Error starting stream: %s", e.getMessage());
                throw e;
            }
        }
    }

    /** Starts the stream. */
    public void startSync() throws IOException {
        // Video (id 1) is started before audio (id 0). If either fails, both are stopped and
        // released, the handler thread is quit and the same error is rethrown, leaving the session
        // without tracks.
        try {
            startSync(1);
            startSync(0);
        } catch(Throwable e){
            stopSync();
            release();
            throw e;
        }

    }

    /** Stops the stream. */
    public void stopSync() {
        if (mAudioStream != null) {
            mAudioStream.stop();
        }
        if (mVideoStream != null) {
            mVideoStream.stop();
        }
    }


    /**
     * Forwarded even when the video stream is not streaming; any error is logged and swallowed, so
     * the caller cannot tell it failed.
     */
    public void switchCamera(int newCamera, boolean flash, int focus, float zoom, float zoomX, int zoomFrame, boolean nightMode, boolean meteringToCenter) {
        if (mVideoStream != null) {
            try {
                mVideoStream.switchCamera(newCamera, flash, focus, zoom, zoomX, zoomFrame, nightMode, meteringToCenter);
            } catch (Throwable e) {
                Log2.rootTree.e(e, "Error switching camera: %s", e.getMessage());
            }
        }
    }


    /** Configure the audio and video streams. */
    public void syncConfigure() throws Exception {
        // Audio (id 0) is configured before video (id 1); an exception from audio propagates at
        // once and leaves video unconfigured.
        for (int id=0; id<2; id++) {
            Track track = (id==0) ? mAudioStream : mVideoStream;
            if (track != null && !track.isStreaming()) {
                track.configure();
            }
        }
    }

    public void takeSnapshot() {
        if (mVideoStream != null) {
            mVideoStream.takeSnapshot();
        }
    }

    /** Indicates if a track is currently available. */
    public boolean trackExists(int id) {
        if (id==0){
            return mAudioStream!=null;
        } else {
            return mVideoStream!=null;
        }
    }



    public void setZoom(int zoom, float zoomX, float zoomY, float zoomFrame) {
        if (mVideoStream != null && mVideoStream.isStreaming()) {
            mVideoStream.setZoom(zoom, zoomX, zoomY, zoomFrame);
        }
    }

    /**
     * Builds {@link StreamSession} objects using the builder design pattern.
     *
     */
    public static class SessionBuilder {

        /**
         * Passed to every track the builder creates, and read to clamp camera numbers and to find
         * front or back cameras.
         */
        private final CameraSettingsManager camConfig;

        /** Can be used with {@link #setVideoEncoder}. */
        public final static int VIDEO_NONE = 0;

        /** Can be used with {@link #setVideoEncoder}. */
        public final static int VIDEO_H264 = 1;

        /** Can be used with {@link #setAudioEncoder}. */
        public final static int AUDIO_NONE = 0;

        /** Can be used with {@link #setAudioEncoder}. */
        public final static int AUDIO_AAC = 5;

        // Default configuration
        private final VideoQuality mVideoQuality;
        private AudioConstants mAudioQuality;
        /**
         * build adds a track only when its encoder equals VIDEO_H264 or AUDIO_AAC, so any other
         * value, not only the NONE constants, leaves that track out.
         */
        private int mVideoEncoder = VIDEO_H264;
        private int mAudioEncoder = AUDIO_AAC;
        private int mCameraNo;
        private int mOrientation = 0;
        private boolean mFlash = false;
        /**
         * The constructor always overwrites these four through setZoom, so these start values
         * never reach a built session.
         */
        private int mZoomValue = 100;
        private float mZoomX = 50f;
        private float mZoomY = 50f;
        private float mZoomFrame = 4f/3f;
        private boolean mNightVision = false;
        private int mFocusDistance;
        private SnapshotListener mSnapshotEventsListener = null;
        private int timestampColor;
        private boolean showTimestamp = false;
        private boolean mMeteringToCenter = false;


        /**
         * Creates a new builder initialized from the camera configuration.
         */
        public SessionBuilder(CameraSettingsManager camConfig, CameraStates cameraStates, int videoBitRate, int videoFramerate, float fps, int audioBitRate) {
            // Assigned first because setCameraNo, called two lines down, reads the camera count
            // from it.
            this.camConfig = camConfig;
            setDeviceOrientation(cameraStates.get360Orientation());
            setCameraNo(camConfig.getCameraNo());
            setFlash(camConfig.isTorchCurrentlyOn());
            // On for "on", or for "auto" when the scene is dark; any other value, null included,
            // gives off because the literals are compared first.
            setNightVision("on".equals(camConfig.getNightVision()) || ("auto".equals(camConfig.getNightVision()) && cameraStates.isDarkScene()));
            setZoom(camConfig.getZoomValue(), camConfig.getZoomX(), camConfig.getZoomY(), camConfig.getPictureSizeRatio());
            setFocusDistance(camConfig.getFocusDistance());
            setShowTimestamp(camConfig.isTimestampInImage());
            setTimestampColor(camConfig.getTimestampColor());
            setMeteringToCenter(camConfig.isMeteringToCenter());
            // Frame size comes from camConfig, bit rate and frame rates from the arguments;
            // setFromUrlParams can still change this object through parseQuality.
            mVideoQuality = new VideoQuality(camConfig.getVideoSize().x, camConfig.getVideoSize().y, videoBitRate,videoFramerate, fps);
            mAudioQuality = new AudioConstants(audioBitRate);
        }

        private void setFlash(boolean flashState) {
            mFlash = flashState;
        }

        public SessionBuilder setTimestampColor(int color) {
            timestampColor = color;
            return this;
        }

        /** Creates the {@link StreamSession} object. */
        public StreamSession build(Context context) {
            // A new session, and with it a new handler thread, is made on every call; the builder
            // keeps its settings and can build again.
            StreamSession session = new StreamSession();

            if (mAudioEncoder == AUDIO_AAC){
                AacAudioStream aacAudioStream = new AacAudioStream(context, camConfig, mAudioQuality);
                applyAudioTrack(session, aacAudioStream);
            }

            if (mVideoEncoder == VIDEO_H264) {
                VideoTrack2 videoTrack = new VideoTrack2(context, camConfig, mVideoQuality);
                // Every stored camera setting is pushed to the video track before it is installed;
                // the snapshot listener may still be null.
                videoTrack.setCameraNo(mCameraNo);
                videoTrack.setFlashState(mFlash);
                videoTrack.setDeviceOrientation(mOrientation);
                videoTrack.setZoom(mZoomValue, mZoomX, mZoomY, mZoomFrame);
                videoTrack.setFocusDistance(mFocusDistance);
                videoTrack.setNightVision(mNightVision);
                videoTrack.setTimestampInVideo(showTimestamp);
                videoTrack.setTimestampColor(timestampColor);
                videoTrack.setMeteringToCenter(mMeteringToCenter);
                videoTrack.setSnapshotListener(mSnapshotEventsListener);
                applyVideoTrack(session, videoTrack);
            }

            return session;
        }

        /**
         * Chooses the audio encoder to use.
         *
         * @param encoder {@link #AUDIO_NONE} or {@link #AUDIO_AAC}
         */
        public SessionBuilder setAudioEncoder(int encoder) {
            mAudioEncoder = encoder;
            return this;
        }

        /**
         * Chooses the audio quality.
         *
         */
        public SessionBuilder setAudioQuality(AudioConstants quality) {
            // Stores quality.clone(), not the argument itself; a null argument throws
            // NullPointerException.
            mAudioQuality = quality.clone();
            return this;
        }

        public SessionBuilder setCameraNo(int cameraNo) {
            // Clamped into 0 to count-1: with 3 cameras, 5 becomes 2 and -1 becomes 0.
            mCameraNo = MathUtils.clamp(cameraNo, 0, camConfig.getCamerasCount()-1);
            return this;
        }

        public SessionBuilder setDeviceOrientation(int deviceOrientationRotation) {
            mOrientation = deviceOrientationRotation;
            return this;
        }

        public SessionBuilder setFocusDistance(int focusDistance) {
            mFocusDistance = focusDistance;
            return this;
        }

        /**
         * Overrides settings from a query string; e.g. "c=front&t=on&z=200-40-60" picks the first
         * front camera, turns the torch on and sets zoom 200 with x 40 and y 60. Keys match
         * case-insensitively in short or long form, unknown keys and unparsable values are
         * skipped, and a null or empty string changes nothing.
         */
        public SessionBuilder setFromUrlParams(Context context, String urlParams) {
            if (urlParams==null || urlParams.isEmpty())
                return this;
            // Pairs without '=' are dropped, and in "a=b=c" only a and b are kept; a repeated key
            // keeps its last value because later puts overwrite.
            String[] params = urlParams.split("&");
            HashMap<String, String> dict = new HashMap<>(params.length);
            try {
                for (String p : params) {
                    String[] split = p.split("=");
                    if (split.length >= 2) {
                        // URLEncoder.encode leaves letters, digits, '.' and '-' alone, so values
                        // such as "on", "back" or "150-30-70" compare unchanged; its
                        // UnsupportedEncodingException is an IOException, hence the catch.
                        dict.put(URLEncoder.encode(split[0], "UTF-8"), URLEncoder.encode(split[1], "UTF-8"));
                    }
                }
            } catch (IOException e) {
                Log2.rootTree.e("Error in url params: %s", e.getMessage());
                // One encoding failure abandons the whole string, so none of its settings are
                // applied.
                return this;
            }
            // HashMap order is unspecified, so a torch entry is applied after the loop, once any
            // camera entry in the same string has updated mCameraNo.
            String torchValue = null;
            for (String paramKey : dict.keySet()) {
                String paramValue = dict.get(paramKey);
                if (paramValue == null) {
                    continue;
                }
                if (paramKey.equalsIgnoreCase("camera") || paramKey.equalsIgnoreCase("c")) {
                    // Stays -1 when parsing fails; only results of 0 or more are applied, so
                    // negative camera numbers are ignored.
                    int camera = -1;
                    if (paramValue.equalsIgnoreCase("back")) {
                        camera = camConfig.getFirstCameraFacingDirection(Camera.CameraInfo.CAMERA_FACING_BACK);
                    } else if (paramValue.equalsIgnoreCase("front")){
                        camera = camConfig.getFirstCameraFacingDirection(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    } else {
                        try {
                            camera = Integer.parseInt(paramValue);
                        } catch (NumberFormatException e) {
                            Log2.rootTree.e("Cannot parse camera no: %s", paramValue);
                        }
                    }
                    if (camera>=0) {
                        // Large numbers are clamped, e.g. c=9 with two cameras selects camera 1.
                        setCameraNo(camera);
                    }
                } else if (paramKey.equalsIgnoreCase("torch") || paramKey.equalsIgnoreCase("t")) {
                    torchValue = paramValue;
                } else if (paramKey.equalsIgnoreCase("zoom") || paramKey.equalsIgnoreCase("z")) {
                    try {
                        // Parts are value, x and y split on '-'; e.g. "150-30" sets zoom 150 and x
                        // 30.0 and keeps y. A bad part stops parsing there, but parts already read
                        // stay set, and the frame ratio cannot be changed here.
                        String[] zoomParams = paramValue.split("-");
                        if (zoomParams.length > 0) {
                            mZoomValue = Integer.parseInt(zoomParams[0]);
                        }
                        if (zoomParams.length > 1) {
                            mZoomX = Float.parseFloat(zoomParams[1]);
                        }
                        if (zoomParams.length > 2) {
                            mZoomY = Float.parseFloat(zoomParams[2]);
                        }
                    } catch (NumberFormatException e) {
                        //cannot parse zoom value
                    }
                } else if (paramKey.equalsIgnoreCase("a") || paramKey.equalsIgnoreCase("audio")) {
                    // Parsed in place into the current quality object, which is the constructor's
                    // unless setAudioQuality replaced it.
                    mAudioQuality.parseQuality(paramValue);
                } else if (paramKey.equalsIgnoreCase("v") || paramKey.equalsIgnoreCase("video")) {
                    mVideoQuality.parseQuality(paramValue);
                } else if (paramKey.equalsIgnoreCase("nv") || paramKey.equalsIgnoreCase("nightvision")) {
                    // Only "on" and "off" change night vision; other values keep the constructor's
                    // choice.
                    if (paramValue.equalsIgnoreCase("on")) {
                        setNightVision(true);
                    } else if (paramValue.equalsIgnoreCase("off")) {
                        setNightVision(false);
                    }
                }
            }
            if (torchValue != null) {
                if (torchValue.equalsIgnoreCase("on")) {
                    setFlash(true);
                    // For a camera that uses the display as torch, the display state is updated
                    // too; the check uses mCameraNo after any camera key.
                    if (camConfig.getCameraVector(mCameraNo).isUsingDisplayAsTorch()) {
                        CameraStates.setDisplayAsTorchShining(context, true);
                    }
                } else if (torchValue.equalsIgnoreCase("off")) {
                    setFlash(false);
                    if (camConfig.getCameraVector(mCameraNo).isUsingDisplayAsTorch()) {
                        CameraStates.setDisplayAsTorchShining(context, false);
                    }
                }
                //other values are ignored
            }
            return this;
        }

        public SessionBuilder setMeteringToCenter(boolean meteringToCenter) {
            mMeteringToCenter = meteringToCenter;
            return this;
        }

        public SessionBuilder setNightVision(boolean nightVision) {
            mNightVision = nightVision;
            return this;
        }

        public SessionBuilder setShowTimestamp(boolean showTimestamp) {
            this.showTimestamp = showTimestamp;
            return this;
        }

        public SessionBuilder setSnapshotListener(SnapshotListener snapshotEventsListener) {
            mSnapshotEventsListener = snapshotEventsListener;
            return this;
        }

        /**
         * Chooses the video stream encoder of the streaming session
         * 
         * @param encoder {@link #VIDEO_NONE} or {@link #VIDEO_H264}
         */
        public SessionBuilder setVideoEncoder(int encoder) {
            mVideoEncoder = encoder;
            return this;
        }


        public SessionBuilder setZoom(int zoomValue) {
            mZoomValue = zoomValue;
            return this;
        }

        public SessionBuilder setZoom(int zoomValue, float zoomX, float zoomY, float zoomFrame) {
            mZoomValue = zoomValue;
            mZoomX = zoomX;
            mZoomY = zoomY;
            mZoomFrame = zoomFrame;
            return this;
        }

    }

}
