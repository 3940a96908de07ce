package unnamed;

/**
 * H.264 Annex B helpers: start codes (00 00 01 / 00 00 00 01) and NAL unit types.
 */
public final class NalUnitUtil {
    private NalUnitUtil() {}

    /**
     * Length of the start code at the position (3 or 4), or -1 when there is none.
     */
    public static int isH264NalDelimiter(byte[] buf, int position) {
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
        if (prefix < 0 || position + prefix >= buf.length) {
            return 0;
        }
        return (byte) (buf[position + prefix] & 0x1f);
    }

    public static byte getH264NalType(byte[] buf) {
        return getH264NalType(buf, 0);
    }
}
