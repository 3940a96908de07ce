/*
 * Passes each AAC frame through writeAdtsHeader and buffers it until the buffered frames span at
 * least TS_DURATION seconds. It then muxes them into one TS segment and starts over. pts values
 * are microseconds on the System.nanoTime clock, as the time stamp arithmetic shows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** TS segments of an AAC-only stream (ADTS frames). */
public class AacTsSegmenter extends TsSegmenter {
    public static final int ADTS_HEADER_SIZE = 7;

    private AudioConstants audio;
    private final List<StreamMuxer.Frame> frames = new ArrayList<>();
    private StreamMuxer muxer;

    public void initialize(AudioConstants audioConstants) {
        this.audio = audioConstants;
        muxer = new StreamMuxer(false, true);
        prepare4NextTs();
    }

    @Override
    public void prepare4NextTs() {
        frames.clear();
    }

    @Override
    public void close() {
        frames.clear();
    }

    @Override
    public byte[] segment(byte codecId, byte[] data, long pts) {
        // Frames of other codecs, and any frame before initialize, are dropped.
        if (codecId != LiveTsStream.STREAM_TYPE_AAC || audio == null) {
            return null;
        }
        writeAdtsHeader(data, audio);
        StreamMuxer.Frame frame = new StreamMuxer.Frame();
        frame.buf = data;
        frame.pts = pts;
        frame.dts = pts;
        frame.isAudio = true;
        frames.add(frame);
        long first = frames.get(0).pts;
        // Example: a first pts of 10,000,000 and this one at 12,000,000 give 2.0 seconds. Until
        // that span reaches TS_DURATION, the frame is only buffered.
        if ((pts - first) / 1_000_000f < TS_DURATION) {
            return null;
        }
        tsSegTime = (pts - first) / 1_000_000f;
        // Converts the first frame's monotonic time to wall-clock milliseconds.
        currentTimeStamp = System.currentTimeMillis() - (System.nanoTime() / 1000 - first) / 1000;
        byte[] ts = muxer.mux(frames);
        prepare4NextTs();
        return ts;
    }
}
