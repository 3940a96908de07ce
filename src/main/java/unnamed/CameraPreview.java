package unnamed;

import java.nio.ByteBuffer;

/**
 * Camera of a video stream on the old camera API that hands its preview frames as YUV buffers
 * to the encoder (VideoStream without an input surface).
 */
public abstract class CameraPreview extends CameraBase {
    /** byte order of the chroma planes the encoder takes */
    public enum OutputByteOrder {
        PLANAR,
        SEMIPLANAR
    }

    public abstract void setOutputByteOrder(OutputByteOrder order);

    /**
     * Copies the next preview frame into the encoder buffer.
     * @return its time stamp (ns), 0 when no frame came
     */
    public abstract long awaitNewImage(ByteBuffer buffer);
}
