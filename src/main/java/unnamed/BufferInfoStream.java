package unnamed;

/** An input stream of encoder output that knows the MediaCodec buffer info of its last read. */
public interface BufferInfoStream {
    /**
     * Describes the buffer behind the most recent read.
     */
    android.media.MediaCodec.BufferInfo getLastBufferInfo();
}
