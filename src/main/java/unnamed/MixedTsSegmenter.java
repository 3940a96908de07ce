/*
 * Collects H.264 frames from AvcFrameAssembler and ADTS-wrapped AAC frames into one list and, once
 * a segment is long enough, muxes the whole list into TS bytes through StreamMuxer. initialize
 * must run first; until then segment returns null. prepare4NextTs clears the list and the
 * first-video time after every segment, so the next one starts empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * TS segments of a stream with H.264 video and AAC audio; a segment ends before a key frame once
 * it is at least TS_DURATION long, so every segment starts with a key frame.
 */
public class MixedTsSegmenter extends TsSegmenter {
    private final AvcFrameAssembler avc = new AvcFrameAssembler();
    private AudioConstants audio;
    private final List<StreamMuxer.Frame> frames = new ArrayList<>();
    private StreamMuxer muxer;
    private long firstVideoPts = -1;

    public void initialize(AudioConstants audioConstants, VideoQuality videoQuality) {
        this.audio = audioConstants;
        avc.initialize(videoQuality);
        muxer = new StreamMuxer(true, true);
        prepare4NextTs();
    }

    public void setAvcStreamParams(byte[] sps, byte[] pps) {
        avc.setAvcStreamParams(sps, pps);
    }

    @Override
    public void prepare4NextTs() {
        frames.clear();
        firstVideoPts = -1;
    }

    @Override
    public void close() {
        frames.clear();
        avc.close();
    }

    @Override
    public byte[] segment(byte codecId, byte[] data, long pts) {
        if (muxer == null) {
            return null;
        }
        if (codecId == LiveTsStream.STREAM_TYPE_AAC) {
            // audio waits for the first video frame of the segment
            if (firstVideoPts < 0 || audio == null) {
                return null;
            }
            // Frames are kept in arrival order, and audio uses its pts as dts too.
            writeAdtsHeader(data, audio);
            StreamMuxer.Frame frame = new StreamMuxer.Frame();
            frame.buf = data;
            frame.pts = pts;
            frame.dts = pts;
            frame.isAudio = true;
            frames.add(frame);
            return null;
        }
        AvcFrameAssembler.FrameResult result = avc.process(data, pts);
        if (result == null) {
            return null;
        }
        if (firstVideoPts < 0) {
            firstVideoPts = result.avcFrame.pts;
        }
        frames.add(result.avcFrame);
        long nextPts = avc.getNextFramePts();
        // A cut needs both a tail unit and enough length, measured to the next frame's pts so that
        // the last frame's own duration counts: a first frame at 1,000,000 µs and a next frame at
        // 3,100,000 µs give 2.1 s, which is cut only if 2.1 is not below TS_DURATION.
        if (!result.isTailAvc || (nextPts - firstVideoPts) / 1_000_000f < TS_DURATION) {
            return null;
        }
        tsSegTime = (nextPts - firstVideoPts) / 1_000_000f;
        // Dates the segment in wall-clock milliseconds by subtracting the first frame's age, which
        // treats pts as microseconds on the System.nanoTime clock.
        currentTimeStamp = System.currentTimeMillis() - (System.nanoTime() / 1000 - firstVideoPts) / 1000;
        byte[] ts = muxer.mux(frames);
        prepare4NextTs();
        return ts;
    }
}
