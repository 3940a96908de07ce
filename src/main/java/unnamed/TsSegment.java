package unnamed;

import android.graphics.Point;

/** One MPEG-TS segment of a live HLS stream: its file name in the playlist, data and duration. */
public class TsSegment {
    private final String fileName;
    private final byte[] data;
    private final float duration;
    private final long timeStamp;
    private final long tsNumber;
    private final Point resolution;
    private boolean discontinue;
    private long lastTime;

    public TsSegment(String fileName, byte[] data, float duration, long timeStamp, long tsNumber, Point resolution) {
        this.fileName = fileName;
        this.data = data;
        this.duration = duration;
        this.timeStamp = timeStamp;
        this.tsNumber = tsNumber;
        this.resolution = resolution;
        // lastTime starts at creation, so a segment no client has fetched yet still ages from the
        // moment it was made.
        this.lastTime = System.currentTimeMillis();
    }

    public String getFileName() { return fileName; }

    /**
     * Returns the stored array itself, not a copy; writing to it changes the segment.
     */
    public byte[] getData() { return data; }

    /** seconds */
    public float getDuration() { return duration; }

    /** presentation time of the first frame */
    public long getTimeStamp() { return timeStamp; }

    public long getTsNumber() { return tsNumber; }

    public Point getResolution() { return resolution; }

    public boolean isDiscontinue() { return discontinue; }

    public void setDiscontinue(boolean discontinue) { this.discontinue = discontinue; }

    /** last time a client fetched the segment */
    public long getLastTime() { return lastTime; }

    public void setLastTime(long lastTime) { this.lastTime = lastTime; }

    @Override
    public String toString() {
        // data may be null, and then it counts as 0 bytes.
        return fileName + " (" + duration + " s, " + (data == null ? 0 : data.length) + " B)";
    }
}
