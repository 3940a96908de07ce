// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes captured frames (through its CapturerObserver), runs the VideoProcessor if set, and feeds its tracks. */
public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final boolean isScreencast;
    private final Object lock = new Object();
    private VideoProcessor videoProcessor;
    private boolean isCapturerRunning;
    private int targetWidth;
    private int targetHeight;
    private int maxFps;

    private final VideoSink trackFeeder = frame -> {
        for (VideoTrack track : tracks) track.deliver(frame);
    };

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            setState(success ? State.LIVE : State.ENDED);
            synchronized (lock) {
                isCapturerRunning = success;
                if (videoProcessor != null) videoProcessor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            setState(State.ENDED);
            synchronized (lock) {
                isCapturerRunning = false;
                if (videoProcessor != null) videoProcessor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor.FrameAdaptationParameters parameters = adaptFrame(frame);
            synchronized (lock) {
                if (videoProcessor != null) {
                    videoProcessor.onFrameCaptured(frame, parameters);
                    return;
                }
            }
            if (parameters.cropX == 0 && parameters.cropY == 0
                    && parameters.scaleWidth == frame.getBuffer().getWidth()
                    && parameters.scaleHeight == frame.getBuffer().getHeight()) {
                // Nothing to adapt: the captured frame goes to the tracks as it is.
                trackFeeder.onFrame(frame);
                return;
            }
            VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(frame, parameters);
            if (adaptedFrame != null) {
                trackFeeder.onFrame(adaptedFrame);
                adaptedFrame.release();
            }
        }
    };

    public VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    private VideoProcessor.FrameAdaptationParameters adaptFrame(VideoFrame frame) {
        int w = frame.getBuffer().getWidth();
        int h = frame.getBuffer().getHeight();
        int tw = w;
        int th = h;
        synchronized (lock) {
            if (targetWidth > 0 && targetHeight > 0) {
                boolean landscape = w >= h;
                int maxW = landscape ? Math.max(targetWidth, targetHeight) : Math.min(targetWidth, targetHeight);
                int maxH = landscape ? Math.min(targetWidth, targetHeight) : Math.max(targetWidth, targetHeight);
                float scale = Math.min(1f, Math.min(maxW / (float) w, maxH / (float) h));
                tw = Math.max(2, Math.round(w * scale) & ~1);
                th = Math.max(2, Math.round(h * scale) & ~1);
            }
        }
        // Nothing is ever dropped here, since the last argument is always false, and frames are
        // only downscaled: maxFps is stored but not used. WebRTC's native adapter drops frames to
        // keep within the frame-rate limit.
        return new VideoProcessor.FrameAdaptationParameters(0, 0, w, h, tw, th, frame.getTimestampNs(), false);
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        synchronized (lock) {
            targetWidth = width;
            targetHeight = height;
            maxFps = fps;
        }
    }

    public void setVideoProcessor(VideoProcessor newVideoProcessor) {
        synchronized (lock) {
            if (videoProcessor != null) {
                videoProcessor.setSink(null);
                if (isCapturerRunning) videoProcessor.onCapturerStopped();
            }
            videoProcessor = newVideoProcessor;
            if (newVideoProcessor != null) {
                newVideoProcessor.setSink(trackFeeder);
                if (isCapturerRunning) newVideoProcessor.onCapturerStarted(true);
            }
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) { tracks.add(track); }

    void removeTrack(VideoTrack track) { tracks.remove(track); }

    @Override
    public void dispose() {
        setVideoProcessor(null);
        super.dispose();
    }
}
