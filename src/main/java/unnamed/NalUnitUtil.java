package unnamed;

/**
 * H.264 Annex B helpers: start codes (00 00 01 / 00 00 00 01) and NAL unit types.
 */
public final class NalUnitUtil {
    private NalUnitUtil() {}

    /** the 4 byte Annex B start code */
    public static final byte[] NAL_DELIMITER = {0, 0, 0, 1};

    /**
     * Slice type (0 P, 1 B, 2 I, 3 SP, 4 SI) read from the slice header bytes that follow the NAL
     * header: first_mb_in_slice and slice_type, both exp-Golomb coded.
     */
    public static int getFrameType(byte[] sliceHeader) {
        // One-element array used as a bit cursor that the reads below share and advance.
        int[] bit = {0};
        // first_mb_in_slice is read only to move past it.
        readUe(sliceHeader, bit);
        int sliceType = readUe(sliceHeader, bit);
        // Types 5 to 9 mean the same as 0 to 4, so 7 gives 2 (I). A failed read gives -1.
        return sliceType < 0 ? -1 : sliceType % 5;
    }

    private static int readUe(byte[] data, int[] bit) {
        int zeros = 0;
        while (readBit(data, bit) == 0) {
            // Past 31 leading zeros the result would not fit in an int.
            if (++zeros > 31) return -1;
        }
        int value = 0;
        for (int i = 0; i < zeros; i++) {
            int b = readBit(data, bit);
            if (b < 0) return -1;
            value = (value << 1) | b;
        }
        // Exp-Golomb decoding: for bits 011 there is one zero and suffix 1, so (1 << 1) - 1 + 1 =
        // 2.
        return (1 << zeros) - 1 + value;
    }

    private static int readBit(byte[] data, int[] bit) {
        int index = bit[0] >> 3;
        // Past the end of the data, -1 is returned and the cursor does not move.
        if (index >= data.length) return -1;
        int b = (data[index] >> (7 - (bit[0] & 7))) & 1;
        bit[0]++;
        return b;
    }

    /**
     * Length of the start code at the position (3 or 4), or -1 when there is none.
     */
    public static int isH264NalDelimiter(byte[] buf, int position) {
        // The three-byte form is tried first. For 00 00 00 01 it fails on the third byte and the
        // four-byte check matches.
        if (position + 3 <= buf.length && buf[position] == 0 && buf[position + 1] == 0 && buf[position + 2] == 1) {
            return 3;
        }
        if (position + 4 <= buf.length && buf[position] == 0 && buf[position + 1] == 0 && buf[position + 2] == 0
                && buf[position + 3] == 1) {
            return 4;
        }
        return -1;
    }

    /**
     * Type of the NAL unit whose start code is at the position (5 IDR, 7 SPS, 8 PPS), or 0 when there
     * is no NAL unit there.
     */
    public static byte getH264NalType(byte[] buf, int position) {
        int prefix = isH264NalDelimiter(buf, position);
        // Without a byte after the start code there is no header to read, so the result is 0.
        if (prefix < 0 || position + prefix >= buf.length) {
            return 0;
        }
        // The low five bits of the header byte are nal_unit_type. For example, 0x65 & 0x1f gives 5
        // (IDR).
        return (byte) (buf[position + prefix] & 0x1f);
    }

    public static byte getH264NalType(byte[] buf) {
        return getH264NalType(buf, 0);
    }
}
