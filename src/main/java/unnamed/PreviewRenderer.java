/*
 * Draws the camera's SurfaceTexture into whatever EGL surface is current. surfaceCreated builds
 * the texture drawer, and night vision is applied there when the constructor asked for it. Each
 * drawFrame combines the SurfaceTexture's own matrix with an extra transform, which stays identity
 * until setTransformationMatrix is called. It then clears to opaque black and draws across the
 * whole current viewport. The drawer is null before surfaceCreated and after release, so drawFrame
 * and the night vision setters only work between those two calls.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import org.webrtc.RendererCommon;

/**
 * Draws the camera texture onto the current EGL surface (the video encoder's input), mirrored or
 * rotated by the transformation matrix and through night vision when it is on.
 */
public class PreviewRenderer {
    private final boolean nightVision;
    private GlTextureDrawer drawer;
    /**
     * Reused every frame so nothing is allocated per frame: stMatrix receives the SurfaceTexture
     * matrix and texMatrix the product.
     */
    private final float[] stMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private float[] transform = identity();

    public PreviewRenderer(boolean nightVision) {
        this.nightVision = nightVision;
    }

    static float[] identity() {
        float[] m = new float[16];
        android.opengl.Matrix.setIdentityM(m, 0);
        return m;
    }

    public void surfaceCreated() {
        drawer = new GlTextureDrawer(true, false);
        // At creation the drawer gets the fixed parameters 0, 1, 0; later changes go through
        // setNightVisionOn and setNightVisionOff.
        if (nightVision) {
            drawer.setNightVisionOn(0f, 1f, 0f);
        }
    }

    public void setNightVisionOn(float preShift, float multi, float postShift) {
        drawer.setNightVisionOn(preShift, multi, postShift);
    }

    public void setNightVisionOff() {
        drawer.setNightVisionOff();
    }

    public void setTransformationMatrix(android.graphics.Matrix matrix) {
        // Replaces the previous transform rather than composing with it; RendererCommon turns the
        // 3x3 graphics matrix into a 16-value OpenGL matrix.
        transform = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

    public void drawFrame(SurfaceTexture st, int textureId) {
        st.getTransformMatrix(stMatrix);
        // texMatrix = stMatrix × transform, so with column vectors the transform acts on texture
        // coordinates before the SurfaceTexture matrix.
        android.opengl.Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, transform, 0);
        int[] viewport = new int[4];
        // Read back so the draw fills whatever size the current surface has; viewport[2] and
        // viewport[3] are its width and height.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawer.draw(textureId, texMatrix, viewport[2], viewport[3], 0);
    }

    public void release() {
        // A second call does nothing because drawer is already null.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
