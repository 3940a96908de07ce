package unnamed;

import java.nio.ByteBuffer;

/**
 * Renders the luma plane of an RGB texture (a WebRTC texture frame) into a byte buffer, four luma
 * samples per RGBA pixel, for the night-vision histogram.
 */
public class YBufferRenderer2 {
    private final int bufferWidth;
    private final int bufferHeight;
    private GlFrameBuffer frameBuffer;
    private GlTextureDrawer drawer;
    /**
     * The texture is drawn as it is, without a transform.
     */
    private final float[] identity = PreviewRenderer.identity();

    public YBufferRenderer2(int width, int height) {
        // As in YBufferRenderer, 642x480 gives 640 luma samples a row in a 160 pixel wide RGBA
        // buffer, so out needs 640*480 bytes.
        bufferWidth = Math.max(4, width / 4 * 4);
        bufferHeight = Math.max(1, height);
    }

    public int getBufferWidth() {
        return bufferWidth;
    }

    public int getBufferHeight() {
        return bufferHeight;
    }

    /** Runs on the thread of the frame's GL context; GL objects are made on first use. */
    public void drawFrame(int textureId, ByteBuffer out) {
        if (frameBuffer == null) {
            frameBuffer = new GlFrameBuffer(bufferWidth / 4, bufferHeight);
            drawer = new GlTextureDrawer(false, true);
        }
        frameBuffer.bind();
        drawer.draw(textureId, identity, bufferWidth / 4, bufferHeight, bufferWidth);
        GlFrameBuffer.unbind();
        frameBuffer.readPixels(out);
    }

    public void release() {
        if (drawer != null) {
            drawer.release();
            frameBuffer.release();
            // Nulled so that a later drawFrame makes new GL objects on its thread.
            drawer = null;
            frameBuffer = null;
        }
    }
}
