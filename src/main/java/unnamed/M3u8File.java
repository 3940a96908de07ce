package unnamed;

/** A generated HLS playlist (m3u8 text) and the time it was made. */
public class M3u8File {
    private final byte[] buf;
    private final long time;

    /**
     * The array is stored as given, not copied.
     */
    public M3u8File(byte[] buf, long time) {
        this.buf = buf;
        this.time = time;
    }

    public byte[] getBuf() { return buf; }

    public long getTime() { return time; }

    @Override
    public String toString() {
        // Decodes with the platform's default charset.
        return new String(buf);
    }
}
