package unnamed;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Reads the output of one encoder of a StreamSession (like H264HlsFeeder and AacFeeder) and sends
 * it as RTP packets interleaved on the RTSP connection ("$", channel, length, packet): H.264 as
 * single NAL unit or FU-A packets (RFC 6184, packetization-mode=1), AAC in AAC-hbr mode
 * (RFC 3640, one access unit per packet), as the tracks' session descriptions announce.
 */
public class RtpPacketizer implements Runnable {
    /** RTP payload type of both tracks' session descriptions */
    public static final int PAYLOAD_TYPE = 96;
    private static final int MAX_PAYLOAD = 1400;
    private static final int RTP_HEADER_SIZE = 12;

    /**
     * A 0-byte read into this buffer only waits for output and consumes nothing.
     */
    private final byte[] tmpBuffer = new byte[1];
    private final OutputStream out;
    private final int channel;
    private final boolean isVideo;
    private final int clockRate;
    private final int ssrc;
    private int seq;
    private InputStream stream;
    private Thread thread;

    /**
     * @param out       the RTSP connection; each packet is written whole while holding its lock
     * @param channel   the RTP channel of the interleaved transport the client set up
     * @param clockRate 90000 for video, the sampling rate for audio
     */
    public RtpPacketizer(OutputStream out, int channel, boolean isVideo, int clockRate, int ssrc) {
        this.out = out;
        this.channel = channel;
        this.isVideo = isVideo;
        this.clockRate = clockRate;
        this.ssrc = ssrc;
        // The first sequence number is random in 0..65535, and send wraps it at 16 bits.
        this.seq = new Random().nextInt(0x10000);
    }

    public void setInputStream(InputStream is) {
        this.stream = is;
    }

    @Override
    public void run() {
        Log2.rootTree.d("RTP packetizer started, channel %d", channel);
        try {
            while (!Thread.interrupted()) {
                // blocks until the encoder has output
                stream.read(tmpBuffer, 0, 0);
                // stopSync interrupts while the read above may be blocked, so the flag is checked
                // again before reading data.
                if (Thread.interrupted()) {
                    break;
                }
                // available() can be 0, so count can be 0; such a round is skipped.
                byte[] buffer = new byte[stream.available()];
                int count = stream.read(buffer, 0, buffer.length);
                if (count <= 0) {
                    continue;
                }
                // Without buffer info (a stream that is not a BufferInfoStream) every packet gets
                // timestamp 0.
                long pts = 0;
                if (stream instanceof BufferInfoStream) {
                    MediaCodec.BufferInfo info = ((BufferInfoStream) stream).getLastBufferInfo();
                    if (info != null) pts = info.presentationTimeUs;
                }
                // Microseconds to clock ticks, e.g. 2,500,000 µs at 90000 gives 225000, and at
                // 44100 gives 110250. The cast wraps like the 32-bit RTP timestamp.
                int timestamp = (int) (pts * clockRate / 1000000L);
                if (isVideo) {
                    sendH264(buffer, count, timestamp);
                } else {
                    sendAac(buffer, count, timestamp);
                }
            }
        } catch (Throwable e) {
            // the stream was closed or the client left
            Log2.rootTree.d("RTP packetizer stopped: %s", e.getMessage());
        }
        Log2.rootTree.d("RTP packetizer finished, channel %d", channel);
    }

    /** Sends each NAL unit of the access unit (Annex B, start codes); the last one has the marker. */
    private void sendH264(byte[] data, int length, int timestamp) throws IOException {
        int pos = 0;
        int start = -1;
        while (pos < length) {
            int prefix = NalUnitUtil.isH264NalDelimiter(data, pos);
            // A start code counts only if it lies fully inside the data.
            if (prefix > 0 && pos + prefix <= length) {
                // Start codes that follow each other produce no empty NAL unit.
                if (start >= 0 && pos > start) {
                    sendNal(data, start, pos - start, timestamp, false);
                }
                pos += prefix;
                start = pos;
            } else {
                // Bytes before the first start code are sent as a NAL unit of their own.
                if (start < 0) start = pos;
                pos++;
            }
        }
        // Only the last NAL unit of the access unit carries the marker.
        if (start >= 0 && length > start) {
            sendNal(data, start, length - start, timestamp, true);
        }
    }

    private void sendNal(byte[] data, int offset, int length, int timestamp, boolean last) throws IOException {
        if (length <= MAX_PAYLOAD) {
            // single NAL unit packet
            byte[] packet = new byte[RTP_HEADER_SIZE + length];
            System.arraycopy(data, offset, packet, RTP_HEADER_SIZE, length);
            send(packet, timestamp, last);
            return;
        }
        // FU-A: the NAL header goes into the FU indicator (F, NRI, type 28) and FU header (S, E, type)
        byte nalHeader = data[offset];
        // The NAL header byte itself is not copied. Its F and NRI bits go into the FU indicator,
        // and its type goes into each FU header.
        int pos = offset + 1;
        int end = offset + length;
        boolean first = true;
        while (pos < end) {
            // Two bytes per packet go to the FU indicator and FU header. E.g. a 3000-byte unit
            // leaves 2999 bytes after its header, sent as 1398, 1398 and 203.
            int size = Math.min(MAX_PAYLOAD - 2, end - pos);
            byte[] packet = new byte[RTP_HEADER_SIZE + 2 + size];
            packet[RTP_HEADER_SIZE] = (byte) ((nalHeader & 0xe0) | 28);
            // 0x80 is the start bit (first fragment only) and 0x40 the end bit (last fragment
            // only).
            packet[RTP_HEADER_SIZE + 1] = (byte) ((nalHeader & 0x1f) | (first ? 0x80 : 0) | (pos + size == end ? 0x40 : 0));
            System.arraycopy(data, pos, packet, RTP_HEADER_SIZE + 2, size);
            // The marker goes only on the last fragment of the last NAL unit.
            send(packet, timestamp, last && pos + size == end);
            pos += size;
            first = false;
        }
    }

    /** One AAC frame: AU-headers-length (16 bits), one AU-header (13 bits size, 3 bits index), the frame. */
    private void sendAac(byte[] data, int length, int timestamp) throws IOException {
        byte[] packet = new byte[RTP_HEADER_SIZE + 4 + length];
        packet[RTP_HEADER_SIZE] = 0;
        // 16 bits of AU headers means exactly one AU-header.
        packet[RTP_HEADER_SIZE + 1] = 16;
        // The 13-bit size is split into 8 bits here and 5 bits shifted left by 3 below, with index
        // 0. E.g. 371 gives 0x0B, 0x98. Frames over 8191 bytes do not fit.
        packet[RTP_HEADER_SIZE + 2] = (byte) (length >> 5);
        packet[RTP_HEADER_SIZE + 3] = (byte) ((length & 0x1f) << 3);
        System.arraycopy(data, 0, packet, RTP_HEADER_SIZE + 4, length);
        send(packet, timestamp, true);
    }

    private void send(byte[] packet, int timestamp, boolean marker) throws IOException {
        // Version 2, no padding, no extension, no CSRCs.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        seq = (seq + 1) & 0xffff;
        packet[4] = (byte) (timestamp >> 24);
        packet[5] = (byte) (timestamp >> 16);
        packet[6] = (byte) (timestamp >> 8);
        packet[7] = (byte) timestamp;
        packet[8] = (byte) (ssrc >> 24);
        packet[9] = (byte) (ssrc >> 16);
        packet[10] = (byte) (ssrc >> 8);
        packet[11] = (byte) ssrc;
        // The audio and video packetizers and the RTSP replies all write to this stream. The lock
        // keeps each "$" frame header with its packet.
        synchronized (out) {
            // The 16-bit length limits a packet to 65535 bytes.
            out.write(new byte[]{'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length});
            out.write(packet);
            out.flush();
        }
    }

    public void start() {
        // A second start while the thread exists does nothing.
        if (this.thread == null) {
            this.thread = new Thread(this, "cz.securitycamera.RtpPacketizer");
            this.thread.setUncaughtExceptionHandler(AacFeeder::handleUncaught);
            this.thread.start();
        }
    }

    /**
     * Closes the stream first, then interrupts and waits for run to return. Clearing thread lets a
     * later start make a new one.
     */
    public void stopSync() {
        try {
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
