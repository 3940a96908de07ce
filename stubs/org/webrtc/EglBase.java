// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

/** No EGL on this JVM: an EglBase here only carries its context identity and surface size. */
public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    int EGL_OPENGL_ES2_BIT = 4;
    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3038};
    int[] CONFIG_RGBA = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3021, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3038};
    int[] CONFIG_PIXEL_BUFFER = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3033, 1, 0x3038};
    int[] CONFIG_RECORDABLE = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, EGL_OPENGL_ES2_BIT, 0x3142, 1, 0x3038};

    /**
     * The config attributes are ignored here; WebRTC picks an EGL config that matches them.
     */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBaseStandIn(sharedContext);
    }

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    void createSurface(android.view.Surface surface);

    void createSurface(android.graphics.SurfaceTexture surfaceTexture);

    void createDummyPbufferSurface();

    void createPbufferSurface(int width, int height);

    Context getEglBaseContext();

    boolean hasSurface();

    int surfaceWidth();

    int surfaceHeight();

    void releaseSurface();

    void release();

    void makeCurrent();

    void detachCurrent();

    void swapBuffers();

    void swapBuffers(long presentationTimeStampNs);
}

final class EglBaseStandIn implements EglBase {
    private static final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong(1);
    private final Context context;
    private boolean hasSurface;
    private int width;
    private int height;

    EglBaseStandIn(Context shared) {
        // Given a shared context, this one reports the same native id, while real EGL shares with
        // a new context that has its own handle.
        final long id = shared != null ? shared.getNativeEglContext() : ids.getAndIncrement();
        context = () -> id;
    }

    @Override public void createSurface(android.view.Surface surface) { hasSurface = true; }

    @Override public void createSurface(android.graphics.SurfaceTexture surfaceTexture) { hasSurface = true; }

    @Override public void createDummyPbufferSurface() { createPbufferSurface(1, 1); }

    @Override public void createPbufferSurface(int width, int height) {
        this.width = width;
        this.height = height;
        hasSurface = true;
    }

    @Override public Context getEglBaseContext() { return context; }

    @Override public boolean hasSurface() { return hasSurface; }

    @Override public int surfaceWidth() { return width; }

    @Override public int surfaceHeight() { return height; }

    @Override public void releaseSurface() { hasSurface = false; }

    @Override public void release() { releaseSurface(); }

    @Override public void makeCurrent() { }

    @Override public void detachCurrent() { }

    @Override public void swapBuffers() { }

    @Override public void swapBuffers(long presentationTimeStampNs) { }
}
