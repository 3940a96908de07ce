/*
 * Draws the camera texture into a frame buffer a quarter as wide as the luma width, so each RGBA
 * pixel holds four luma samples, then reads the result back into a buffer.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import java.nio.ByteBuffer;

/**
 * Renders the luma plane of the camera texture into a byte buffer (four luma samples per RGBA
 * pixel), for the night-vision histogram.
 */
public class YBufferRenderer {
    private final int bufferWidth;
    private final int bufferHeight;
    private final GlFrameBuffer frameBuffer;
    private final GlTextureDrawer drawer;
    private final float[] stMatrix = new float[16];

    public YBufferRenderer(EGLContext eglContext, int width, int height) {
        // Rounds the width down to a multiple of 4, with at least 4: a width of 642 gives 640 and
        // a frame buffer 160 pixels wide.
        bufferWidth = Math.max(4, width / 4 * 4);
        bufferHeight = Math.max(1, height);
        frameBuffer = new GlFrameBuffer(bufferWidth / 4, bufferHeight);
        drawer = new GlTextureDrawer(true, true);
    }

    public int getBufferWidth() {
        return bufferWidth;
    }

    public int getBufferHeight() {
        return bufferHeight;
    }

    public void drawFrame(SurfaceTexture st, int textureId, ByteBuffer out) {
        st.getTransformMatrix(stMatrix);
        frameBuffer.bind();
        // Draws at quarter width, passing the full luma width as the last argument.
        drawer.draw(textureId, stMatrix, bufferWidth / 4, bufferHeight, bufferWidth);
        GlFrameBuffer.unbind();
        frameBuffer.readPixels(out);
    }

    public void release() {
        drawer.release();
        frameBuffer.release();
    }
}
