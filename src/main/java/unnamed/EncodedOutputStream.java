/*
 * Turns a MediaCodec encoder's output buffers into a plain byte stream. fill releases the buffer
 * that has been read, waits for the next one and copies its BufferInfo, so getLastBufferInfo
 * describes the buffer the bytes now come from. close only sets a flag, and the next fill that
 * needs a buffer throws IOException; an interrupted thread is handled the same way. A codec
 * IllegalStateException is first passed to the source as a message, then rethrown as IOException.
 */
package unnamed;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The output of a MediaCodec encoder as an input stream: a read blocks until the encoder has an
 * output buffer and returns its bytes; the buffer info of the last buffer goes with it.
 */
public class EncodedOutputStream extends InputStream implements BufferInfoStream {
    /**
     * 500000 µs is half a second, so a blocked read rechecks closed and interruption at least that
     * often.
     */
    private static final long DEQUEUE_TIMEOUT_US = 500000;

    private final MediaCodec codec;
    private final EncodedStreamSource source;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo lastBufferInfo;
    private ByteBuffer buffer;
    /**
     * -1 means no codec output buffer is held.
     */
    private int index = -1;
    /**
     * volatile because close() may be called from another thread while a read waits in fill().
     */
    private volatile boolean closed;

    public EncodedOutputStream(MediaCodec codec, EncodedStreamSource source) {
        this.codec = codec;
        this.source = source;
    }

    @Override
    public MediaCodec.BufferInfo getLastBufferInfo() {
        return lastBufferInfo;
    }

    /** Waits for the next output buffer when the current one is used up. */
    private boolean fill() throws IOException {
        while (buffer == null || !buffer.hasRemaining()) {
            if (index >= 0) {
                // The drained buffer goes back to the codec before the next dequeue so the codec
                // can reuse it.
                codec.releaseOutputBuffer(index, false);
                index = -1;
                buffer = null;
            }
            if (closed || Thread.currentThread().isInterrupted()) {
                throw new IOException("Stream closed");
            }
            try {
                int i = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                // Negative results (timeout, format or buffer changes) leave buffer null and the
                // loop waits again.
                if (i >= 0) {
                    // A codec-config buffer of size zero has nothing to read and is returned at
                    // once.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size == 0) {
                        codec.releaseOutputBuffer(i, false);
                        continue;
                    }
                    index = i;
                    buffer = codec.getOutputBuffer(i);
                    // Position and limit keep reads within the valid bytes: offset 0 and size 1200
                    // give exactly 1200 readable bytes.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    // A copy is kept because bufferInfo is overwritten by every dequeue.
                    lastBufferInfo = new MediaCodec.BufferInfo();
                    lastBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                }
            } catch (IllegalStateException e) {
                if (source != null) source.onMediaCodecOutputError(String.valueOf(e.getMessage()));
                throw new IOException(e);
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        fill();
        // & 0xff maps the signed byte to 0..255, and fill() blocks or throws instead of reporting
        // end of stream.
        return buffer.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        fill();
        // A read never crosses into the next buffer: len 4096 with 1200 bytes remaining returns
        // 1200.
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        // 0 before the first buffer arrives.
        return buffer == null ? 0 : buffer.remaining();
    }

    @Override
    public void close() {
        closed = true;
    }
}
