package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import java.nio.ByteBuffer;

import org.webrtc.RendererCommon;

/**
 * Renders the camera texture at a snapshot size into an offscreen RGBA buffer (for still images),
 * through night vision when it is on.
 */
public class TextureFrameRenderer {
    private final int width;
    private final int height;
    private final GlFrameBuffer frameBuffer;
    private final GlTextureDrawer drawer;
    private final float[] stMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    /**
     * Identity until setTransformationMatrix is called.
     */
    private float[] transform = PreviewRenderer.identity();

    public TextureFrameRenderer(EGLContext eglContext, int width, int height, boolean nightVision) {
        this.width = width;
        this.height = height;
        frameBuffer = new GlFrameBuffer(width, height);
        drawer = new GlTextureDrawer(true, false);
        if (nightVision) {
            // Night vision from the start runs with both shifts at 0 and a multiplier of 1.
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
        transform = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

    /** Draws the frame and reads it as RGBA into out (width * height * 4 bytes). */
    public void drawFrame(SurfaceTexture st, int textureId, ByteBuffer out) {
        st.getTransformMatrix(stMatrix);
        // texMatrix = stMatrix × transform, so the extra transform acts on the coordinates before
        // the texture's own matrix.
        android.opengl.Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, transform, 0);
        frameBuffer.bind();
        drawer.draw(textureId, texMatrix, width, height, 0);
        GlFrameBuffer.unbind();
        frameBuffer.readPixels(out);
    }

    public void release() {
        drawer.release();
        frameBuffer.release();
    }
}
