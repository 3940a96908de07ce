/*
 * Sets up an EGL display, a GLES2 context and a window surface on the given Surface entirely in
 * the constructor, so the object is ready as soon as it exists. The thread that draws calls
 * makeCurrent before any GL call, then for each frame stamps a time with setPresentationTime and
 * hands the frame on with swapBuffers. release unbinds and destroys the EGL objects and also
 * releases the Surface it was given.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface (recordable, for a video encoder's input surface) with its own GLES2
 * context.
 */
public class EglSurface {
    /**
     * Config attribute asking for surfaces whose frames a video encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Fields start as the EGL "no object" values, and release() checks the display against this to
     * know whether EGL was set up.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;

    public EglSurface(Surface surface) {
        this.surface = surface;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version at index 0 and the minor version at index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Key/value pairs for 8-bit red, green and blue, ES2 rendering and the recordable flag;
        // EGL_NONE ends the list.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only one matching config is asked for, and configs[0] is used for both the context and
        // the surface so the two stay compatible.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
        GlUtils.checkEglError("eglCreateContext RGB888+recordable ES2");
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means this context shares no objects with any other.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        GlUtils.checkEglError("eglCreateContext");
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
        GlUtils.checkEglError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    /**
     * The time in nanoseconds applies to the frame sent by the next swapBuffers, so it must come
     * before that call.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
        GlUtils.checkEglError("eglPresentationTimeANDROID");
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound from this thread first, then destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        if (surface != null) {
            surface.release();
        }
        // Resetting to the "no object" values makes a second release() skip the EGL teardown.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
    }
}
