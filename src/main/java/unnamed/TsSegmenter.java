package unnamed;

/**
 * Cuts encoded packets (type 1 AAC, type 11 H.264) into MPEG-TS segments of a live HLS stream;
 * a segment is returned when it is complete, else null.
 */
public abstract class TsSegmenter {
    /** wanted length of a segment (s) */
    public static final float TS_DURATION = 2.0f;

    protected float tsSegTime;
    protected long currentTimeStamp;

    public byte[] getTsBuf(byte btag, byte[] data, long pts) {
        return segment(btag, data, pts);
    }

    /** duration of the last segment (s) */
    public float getTsSegTime() {
        return tsSegTime;
    }

    /** wall-clock time (ms) of the first frame of the last segment (frame times are System.nanoTime() us) */
    public long getCurrentTimeStamp() {
        return currentTimeStamp;
    }

    public abstract void close();

    public abstract void prepare4NextTs();

    public abstract byte[] segment(byte codecId, byte[] data, long pts);

    /** Writes the 7 byte ADTS header (AAC LC, no CRC) in front of a raw AAC frame. */
    static void writeAdtsHeader(byte[] frame, AudioConstants audio) {
        // length is the whole frame including these 7 bytes, so the array must already hold room
        // for the header; ADTS gives it 13 bits, at most 8191.
        int length = frame.length;
        // A negative sampling rate index falls back to index 0.
        int freqIndex = Math.max(0, audio.getAacSamplingRateIndex());
        int channels = audio.getChannelsCount();
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF9; // as the app's AacEncoder writes it and TsStreamParser reads it
        frame[2] = (byte) (((2 - 1) << 6) | (freqIndex << 2) | (channels >> 2));
        frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xff);
        // Example for 371 bytes: byte 4 is 46 and byte 5 is 0x7F. Bytes 5 and 6 then carry buffer
        // fullness 0x7FF (variable rate) and one raw data block.
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
