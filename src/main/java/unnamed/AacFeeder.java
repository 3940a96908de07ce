/*
 * Runs a background thread that reads the bytes the input stream reports as available, places them
 * after a reserved ADTS header gap and hands each non-empty chunk to the listener as an AAC packet
 * with the stream's last presentation time. setInputStream must come before start. stopSync ends
 * the thread and waits for it, after which start can launch a new one.
 */
package unnamed;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;

public class AacFeeder implements Runnable {
    private final byte[] tmpBuffer = new byte[1];
    private final MediaSessionListener listener;
    private Thread thread;
    private InputStream stream = null;

    public AacFeeder(final MediaSessionListener listener) {
        this.listener = listener;
    }

    public static void handleUncaught(Thread t, Throwable e) {
        Log2.rootTree.e(e, "Uncaught exeception at %1$s: %2$s", t.getName(), e.getMessage());
    }

    @Override
    public void run() {
        Log2.rootTree.d("HLS AAC feeder started!");
        try {
            while (!Thread.interrupted()) {
                // The zero-length read is made only for its effect on the stream; the interrupt
                // check after it lets a stop ends the loop before a buffer is allocated.
                this.stream.read(tmpBuffer, 0, 0);
                if (Thread.interrupted()) {
                    break;
                }
                // The payload goes in at offset ADTS_HEADER_SIZE, so the leading header-size bytes
                // stay zero; with 200 bytes available the buffer is 200 plus the header size, and
                // up to 200 bytes are requested.
                byte[] buffer = new byte[(this.stream.available() + AacTsSegmenter.ADTS_HEADER_SIZE) ];
                int count = this.stream.read(buffer, AacTsSegmenter.ADTS_HEADER_SIZE, buffer.length - AacTsSegmenter.ADTS_HEADER_SIZE);

                if (count > 0) {
                    // The stream must be a BufferInfoStream; any other type throws here, and the
                    // catch below ends the loop.
                    MediaCodec.BufferInfo info = ((BufferInfoStream) this.stream).getLastBufferInfo();
                    PacketEvent packetEvent = new PacketEvent(1L, (byte) LiveTsStream.STREAM_TYPE_AAC, buffer, 0L, info.presentationTimeUs);
                    if (this.listener != null) {
                        this.listener.onNewAacH264Packet(packetEvent);
                    }
                }
            }
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Error on AAC feeder: %s", e.getMessage());
        }
        Log2.rootTree.d("HLS AAC feeder stopped !");
    }

    public void setInputStream(InputStream is) {
        this.stream = is;
    }

    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this, "cz.securitycamera.HlsAacFeeder");
            this.thread.setUncaughtExceptionHandler(AacFeeder::handleUncaught);
            this.thread.start();
        }
    }

    /**
     * Failures from close and an interrupted join are both ignored, so thread is always reset to
     * null.
     */
    public void stopSync() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException e) {
        }
        if (this.thread != null) {
            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException e2) {
            }
            this.thread = null;
        }
    }
}
