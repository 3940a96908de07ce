// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes video frames. Without GL nothing is drawn; it keeps the frame
 * bookkeeping (count, size, rotation) and reports first frame and resolution changes.
 */
public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized;
    private boolean isFirstFrameRendered;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private long framesReceived;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, null);
    }

    /**
     * The config attributes and the drawer are ignored here, and no EGL state is made. WebRTC's
     * init builds its render thread and EGL state from them.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
            int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        frameRotation = 0;
        isFirstFrameRendered = false;
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }

    public void setEnableHardwareScaler(boolean enabled) { this.enableHardwareScaler = enabled; }

    /**
     * Empty here, so no frame is ever skipped. WebRTC's renderer caps how many frames per second
     * it draws.
     */
    public void setFpsReduction(float fps) { }

    public void disableFpsReduction() { }

    /**
     * Empty here. WebRTC's pauseVideo stops drawing by setting the frame-rate cap to zero.
     */
    public void pauseVideo() { }

    /**
     * Empty here. WebRTC's clearImage paints the surface black.
     */
    public void clearImage() { }

    /** Frames taken since init (dropped ones after release are not counted). */
    public synchronized long getFramesReceived() { return framesReceived; }

    @Override
    public void onFrame(VideoFrame frame) {
        final RendererCommon.RendererEvents events;
        final boolean first;
        final boolean changed;
        synchronized (this) {
            if (!initialized) return;
            framesReceived++;
            first = !isFirstFrameRendered;
            isFirstFrameRendered = true;
            changed = rotatedFrameWidth != frame.getRotatedWidth()
                    || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation();
            if (changed) {
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
            }
            events = rendererEvents;
        }
        final int w = frame.getBuffer().getWidth();
        final int h = frame.getBuffer().getHeight();
        final int rotation = frame.getRotation();
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            if (changed) events.onFrameResolutionChanged(w, h, rotation);
        }
        if (changed) mainHandler.post(this::requestLayout);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }
}
