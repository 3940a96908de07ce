package unnamed;

/**
 * Converts a camera (OES) texture into an RGB texture of the same size, through the night-vision
 * grey transform when it is on. The output texture can then carry a timestamp and go to WebRTC.
 */
public class GlNightVisionConverter {
    /**
     * Binding this framebuffer before the draw makes the drawer render into its texture; unbinding
     * afterwards sends later draws to the default framebuffer.
     */
    private final GlFrameBuffer frameBuffer;
    private final GlTextureDrawer drawer;
    /**
     * The identity texture matrix draws the input unflipped and uncropped.
     */
    private final float[] identity = PreviewRenderer.identity();
    private ImageProcessor.NvTransformValues nvValues = new ImageProcessor.NvTransformValues();
    private boolean nvOn;

    public GlNightVisionConverter(int width, int height) {
        frameBuffer = new GlFrameBuffer(width, height);
        drawer = new GlTextureDrawer(true, false);
    }

    /**
     * The values are kept even while night vision is off, so a later setNightVisionOn uses them.
     * They reach the drawer at once only while it is on.
     */
    public void setNightVisionParams(ImageProcessor.NvTransformValues values) {
        nvValues = values;
        if (nvOn) {
            drawer.setNightVisionOn(values.preShiftF, values.multi, values.postShiftF);
        }
    }

    public void setNightVisionOn() {
        nvOn = true;
        drawer.setNightVisionOn(nvValues.preShiftF, nvValues.multi, nvValues.postShiftF);
    }

    public void setNightVisionOff() {
        nvOn = false;
        drawer.setNightVisionOff();
    }

    /** Draws the input texture into the output texture and returns the framebuffer id. */
    public int convert(int oesTextureId, int width, int height) {
        frameBuffer.bind();
        drawer.draw(oesTextureId, identity, width, height, 0);
        GlFrameBuffer.unbind();
        return frameBuffer.getFrameBufferId();
    }

    public int getTextureId() {
        return frameBuffer.getTextureId();
    }

    public void release() {
        drawer.release();
        frameBuffer.release();
    }
}
