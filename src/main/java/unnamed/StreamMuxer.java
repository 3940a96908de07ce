/*
 * Turns a list of encoded frames into one self-contained MPEG transport stream segment. mux writes
 * one PAT packet and one PMT packet first. Each frame then becomes a PES packet, which writePes
 * cuts into 188-byte TS packets. The four continuity counters are fields that keep counting across
 * mux calls, so consecutive segments of one stream should come from the same instance. withVideo
 * and withAudio decide which streams the PMT lists and which PID carries the PCR: video when
 * present, else audio. Frame times in microseconds become 90 kHz ticks through to90k.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * MPEG transport stream writer of HLS segments: PAT, PMT and one PES packet per frame, H.264
 * video on PID 0x100 (with the PCR) and ADTS AAC audio on PID 0x101.
 */
public class StreamMuxer {
    private static final int TS_PACKET_SIZE = 188;
    private static final int PID_PMT = 0x1000;
    private static final int PID_VIDEO = 0x100;
    private static final int PID_AUDIO = 0x101;

    /** one encoded frame; times in microseconds */
    public static class Frame {
        /**
         * Copied as is after the PES header; in a video frame it follows an access unit delimiter.
         */
        public byte[] buf;
        public long pts;
        /**
         * Written into the PES header only for video frames whose dts differs from pts; it also
         * gives the PCR of the first TS packet of a frame on the PCR stream.
         */
        public long dts;
        public boolean isAudio;
    }

    private final boolean withVideo;
    private final boolean withAudio;
    /**
     * Continuity counters, one per PID; each TS packet takes the next value and only its low 4
     * bits are written, so they wrap from 15 to 0.
     */
    private int patCounter;
    private int pmtCounter;
    private int videoCounter;
    private int audioCounter;

    public StreamMuxer(boolean withVideo, boolean withAudio) {
        this.withVideo = withVideo;
        this.withAudio = withAudio;
    }

    /** One TS segment of the frames (tables first, as a player may start with any segment). */
    public byte[] mux(List<Frame> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writePat(out);
        writePmt(out);
        for (Frame f : frames) {
            writePes(out, f);
        }
        return out.toByteArray();
    }

    private static long to90k(long us) {
        // Microseconds to 90 kHz ticks (us * 90000 / 1000000): 1,000,000 us gives 90,000 and
        // 40,000 us gives 3,600.
        return us * 9 / 100;
    }

    private void writePat(ByteArrayOutputStream out) {
        byte[] section = {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xE0 | (PID_PMT >> 8)), (byte) (PID_PMT & 0xff)};
        // The PAT ends with the PMT PID, which ties it to the packet that writePmt sends on that
        // PID.
        writeSection(out, 0, patCounter++, section);
    }

    private void writePmt(ByteArrayOutputStream out) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int pcrPid = withVideo ? PID_VIDEO : PID_AUDIO;
        // Each elementary stream entry takes 5 bytes: type, two PID bytes and two info-length
        // bytes.
        int streams = (withVideo ? 5 : 0) + (withAudio ? 5 : 0);
        // The section length counts the bytes after the length field: 9 fixed bytes up to the
        // program info length, then the stream entries, then the 4-byte CRC; with video and audio
        // that is 9 + 10 + 4 = 23.
        int length = 9 + streams + 4;
        s.write(0x02);
        s.write(0xB0 | (length >> 8));
        s.write(length & 0xff);
        s.write(0x00);
        s.write(0x01);
        s.write(0xC1);
        s.write(0x00);
        s.write(0x00);
        s.write(0xE0 | (pcrPid >> 8));
        s.write(pcrPid & 0xff);
        s.write(0xF0);
        s.write(0x00);
        if (withVideo) {
            s.write(0x1B);
            s.write(0xE0 | (PID_VIDEO >> 8));
            s.write(PID_VIDEO & 0xff);
            s.write(0xF0);
            s.write(0x00);
        }
        if (withAudio) {
            s.write(0x0F);
            s.write(0xE0 | (PID_AUDIO >> 8));
            s.write(PID_AUDIO & 0xff);
            s.write(0xF0);
            s.write(0x00);
        }
        writeSection(out, PID_PMT, pmtCounter++, s.toByteArray());
    }

    /** A PSI section (with its CRC) in one TS packet. */
    private static void writeSection(ByteArrayOutputStream out, int pid, int counter, byte[] section) {
        // Both sections fit in one packet; the bytes after the section and CRC stay 0xFF stuffing.
        byte[] packet = new byte[TS_PACKET_SIZE];
        java.util.Arrays.fill(packet, (byte) 0xff);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | (pid >> 8));
        packet[2] = (byte) (pid & 0xff);
        // 0x40 marks the start of a payload unit and 0x10 says payload only, with no adaptation
        // field.
        packet[3] = (byte) (0x10 | (counter & 0x0f));
        // Pointer field 0, so the section starts right after it.
        packet[4] = 0x00;
        System.arraycopy(section, 0, packet, 5, section.length);
        // CRC over the whole section, from table id to the last stream entry, stored big-endian
        // right after it.
        int crc = crc32(section, section.length);
        int p = 5 + section.length;
        packet[p] = (byte) (crc >> 24);
        packet[p + 1] = (byte) (crc >> 16);
        packet[p + 2] = (byte) (crc >> 8);
        packet[p + 3] = (byte) crc;
        out.write(packet, 0, packet.length);
    }

    private static int crc32(byte[] data, int length) {
        // Most-significant-bit-first CRC-32 with polynomial 0x04C11DB7, an all-ones start value
        // and no final inversion.
        int crc = 0xffffffff;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private void writePes(ByteArrayOutputStream out, Frame f) {
        boolean video = !f.isAudio;
        int pid = video ? PID_VIDEO : PID_AUDIO;
        long pts = to90k(f.pts);
        long dts = to90k(f.dts);
        // Audio frames, and video frames with equal times, carry only a PTS.
        boolean withDts = video && dts != pts;
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(0x00);
        pes.write(0x00);
        pes.write(0x01);
        pes.write(video ? 0xE0 : 0xC0);
        // PES header data length: 5 bytes for the PTS, plus 5 more for the DTS.
        int headerLength = withDts ? 10 : 5;
        // Video uses length 0, meaning unbounded. Audio counts everything after the length field:
        // the two flag bytes, the header-length byte, the timestamps and the frame. For example, a
        // 200-byte AAC frame gives 3 + 5 + 200 = 208.
        int pesLength = video ? 0 : 3 + headerLength + f.buf.length;
        pes.write((pesLength >> 8) & 0xff);
        pes.write(pesLength & 0xff);
        pes.write(0x80);
        // PTS/DTS flags are 0xC0 for both and 0x80 for PTS only. The prefix passed to
        // writeTimestamp repeats them: 3 for a PTS followed by a DTS, 2 for a lone PTS and 1 for
        // the DTS.
        pes.write(withDts ? 0xC0 : 0x80);
        pes.write(headerLength);
        writeTimestamp(pes, withDts ? 0x3 : 0x2, pts);
        if (withDts) {
            writeTimestamp(pes, 0x1, dts);
        }
        if (video) pes.write(new byte[]{0, 0, 0, 1, 0x09, (byte) 0xF0}, 0, 6); // access unit delimiter, which TsStreamParser reads
        pes.write(f.buf, 0, f.buf.length);
        byte[] data = pes.toByteArray();

        int pos = 0;
        boolean first = true;
        while (pos < data.length) {
            byte[] packet = new byte[TS_PACKET_SIZE];
            // Only the first packet of a frame on the PCR PID carries a PCR, which needs 8
            // adaptation bytes: length, flags and 6 PCR bytes.
            boolean withPcr = first && pid == (withVideo ? PID_VIDEO : PID_AUDIO);
            int remaining = data.length - pos;
            int payload = Math.min(remaining, TS_PACKET_SIZE - 4 - (withPcr ? 8 : 0));
            // Whatever the payload leaves of the 184 bytes after the header becomes the adaptation
            // field. For example, 100 bytes left give 84: a length byte of 83, a flags byte and 82
            // stuffing bytes, so the payload starts at offset 88.
            int adaptation = TS_PACKET_SIZE - 4 - payload;
            int counter = video ? videoCounter++ : audioCounter++;
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0x00) | (pid >> 8));
            packet[2] = (byte) (pid & 0xff);
            // 0x30 adds the adaptation-field flag to the payload flag.
            packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | (counter & 0x0f));
            int p = 4;
            if (adaptation > 0) {
                packet[p++] = (byte) (adaptation - 1);
                // With exactly one adaptation byte (183 bytes of payload), the field is only its
                // length byte 0, without a flags byte.
                if (adaptation > 1) {
                    packet[p++] = (byte) (withPcr ? 0x10 : 0x00);
                    if (withPcr) {
                        // The PCR base is the frame's DTS in 90 kHz ticks, 33 bits spread over
                        // five bytes; 0x7E fills the reserved bits and the 9-bit extension stays
                        // 0.
                        long pcr = dts;
                        packet[p++] = (byte) (pcr >> 25);
                        packet[p++] = (byte) (pcr >> 17);
                        packet[p++] = (byte) (pcr >> 9);
                        packet[p++] = (byte) (pcr >> 1);
                        packet[p++] = (byte) (((pcr & 1) << 7) | 0x7e);
                        packet[p++] = 0x00;
                    }
                    while (p < 4 + adaptation) packet[p++] = (byte) 0xff;
                }
            }
            System.arraycopy(data, pos, packet, p, payload);
            pos += payload;
            first = false;
            out.write(packet, 0, TS_PACKET_SIZE);
        }
    }

    private static void writeTimestamp(ByteArrayOutputStream out, int prefix, long ts) {
        // The 33-bit timestamp goes into five bytes as bits 32-30, 29-15 and 14-0, each group
        // followed by a marker bit 1, with the 4-bit prefix in front.
        out.write((prefix << 4) | (int) (((ts >> 30) & 0x07) << 1) | 1);
        out.write((int) ((ts >> 22) & 0xff));
        out.write((int) ((((ts >> 15) & 0x7f) << 1) | 1));
        out.write((int) ((ts >> 7) & 0xff));
        out.write((int) (((ts & 0x7f) << 1) | 1));
    }
}
