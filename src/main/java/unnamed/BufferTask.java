/*
 * Runnable that hands its captured ByteBuffer to one of two static WebRTC calls, chosen by an
 * integer kind fixed at construction.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.YuvConverter;

public final class BufferTask implements Runnable {
    public final int kind;
    public final ByteBuffer buffer;

    public BufferTask(int i, ByteBuffer byteBuffer) {
        this.kind = i;
        this.buffer = byteBuffer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JavaI420Buffer.a(this.buffer);
                return;
            // Any kind other than 0, negative ones included, goes to the YuvConverter call.
            default:
                YuvConverter.a(this.buffer);
                return;
        }
    }
}
