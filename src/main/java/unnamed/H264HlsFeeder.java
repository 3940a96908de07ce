/*
 * Runs a thread that blocks on an input stream for encoded video, drains whatever bytes are then
 * available into a new array and passes each non-empty read to the listener as an H.264 packet
 * event tagged with packetSender. When the stream is a BufferInfoStream, the presentation time of
 * its last MediaCodec buffer becomes the packet's pts; otherwise pts stays 0. setInputStream must
 * come before start, and stopSync ends the thread.
 */
package unnamed;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the H.264 output of the video encoder (one NAL unit sequence per read) and hands each
 * access unit to the listener as a STREAM_TYPE_H264 packet; the counterpart of AacFeeder.
 */
public class H264HlsFeeder implements Runnable {
    private final byte[] tmpBuffer = new byte[1];
    private final MediaSessionListener listener;
    private final long packetSender;
    private Thread thread;
    private InputStream stream = null;

    public H264HlsFeeder(final MediaSessionListener listener, long packetSender) {
        this.listener = listener;
        this.packetSender = packetSender;
    }

    @Override
    public void run() {
        Log2.rootTree.d("HLS H264 feeder started");
        try {
            while (!Thread.interrupted()) {
                // blocks until the encoder has output
                this.stream.read(tmpBuffer, 0, 0);
                if (Thread.interrupted()) {
                    break;
                }
                // The array is sized by available() after the blocking read, so one packet carries
                // everything the stream holds at that moment; a count of 0 or less sends nothing.
                byte[] buffer = new byte[this.stream.available()];
                int count = this.stream.read(buffer, 0, buffer.length);
                if (count > 0) {
                    long pts = 0;
                    if (this.stream instanceof BufferInfoStream) {
                        MediaCodec.BufferInfo info = ((BufferInfoStream) this.stream).getLastBufferInfo();
                        if (info != null) pts = info.presentationTimeUs;
                    }
                    if (this.listener != null) {
                        this.listener.onNewAacH264Packet(new PacketEvent(packetSender, (byte) LiveTsStream.STREAM_TYPE_H264, buffer, 0L, pts));
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable ends the loop rather than being retried, so one failing read stops the
            // feeder for good.
            Log2.rootTree.e(e, "Error on H264 feeder: %s", e.getMessage());
        }
        Log2.rootTree.d("HLS H264 feeder stopped");
    }

    public void setInputStream(InputStream is) {
        this.stream = is;
    }

    public void start() {
        // A second start while the thread exists does nothing; stopSync clears the field, so the
        // feeder can be started again.
        if (this.thread == null) {
            this.thread = new Thread(this, "cz.securitycamera.HlsH264Feeder");
            this.thread.setUncaughtExceptionHandler(AacFeeder::handleUncaught);
            this.thread.start();
        }
    }

    public void stopSync() {
        try {
            // The stream is closed before the interrupt, so a read that does not react to
            // interrupts can still end by failing.
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (this.thread != null) {
            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                // stopping anyway
            }
            this.thread = null;
        }
    }
}
