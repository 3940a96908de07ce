// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Holds the capture thread a capturer delivers its frames on (no texture on this JVM). */
public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private int textureWidth;
    private int textureHeight;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * sharedContext is ignored; the real helper builds an EGL texture on this thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext,
            boolean alignTimestamps) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() { return handler; }

    public void setTextureSize(int textureWidth, int textureHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public int getTextureWidth() { return textureWidth; }

    public int getTextureHeight() { return textureHeight; }

    public void dispose() {
        thread.quitSafely();
    }
}
