package unnamed;

/**
 * Hex dumps of byte arrays for logs.
 */
public final class ByteArrayUtil {
    private ByteArrayUtil() {}

    public static String printByteArray(byte[] data) {
        if (data == null) {
            return "null";
        }
        return printRange(data, 0, data.length);
    }

    /**
     * The first and the last `count` bytes of the first `length` bytes, joined by "..".
     */
    public static String printByteArrayStartEnd(byte[] data, int length, int count) {
        if (data == null) {
            return "null";
        }
        // A length beyond the array is cut to the array.
        length = Math.min(length, data.length);
        // Ends that would touch or overlap print whole. Example: length 10 and count 3 give "00 01
        // 02 .. 07 08 09".
        if (length <= 2 * count) {
            return printRange(data, 0, length);
        }
        return printRange(data, 0, count) + " .. " + printRange(data, length - count, length);
    }

    private static String printRange(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder((to - from) * 3);
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append(' ');
            }
            // The mask gives 0..255, so each byte prints as exactly two digits.
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** a followed by b; a null part counts as empty */
    public static byte[] mergeByteArray(byte[] a, byte[] b) {
        // The other array is returned itself, not copied. Both null give null.
        if (a == null) return b;
        if (b == null) return a;
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
