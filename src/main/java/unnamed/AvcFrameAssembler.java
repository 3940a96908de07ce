/*
 * Turns a stream of H.264 NAL units into frames for a muxer and stays one frame behind the input:
 * each added slice is buffered, and the slice buffered before it is returned. Parameter sets (SPS
 * type 7, PPS type 8) are kept and put in front of every IDR slice (type 5). Nothing is emitted
 * until the first IDR arrives. initialize must run before process, getNextFramePts or
 * setAvcStreamParams, because it creates the buffer. The segment method inherited from TsSegmenter
 * only logs an error and returns null here.
 */
package unnamed;

import java.util.Arrays;

public class AvcFrameAssembler extends TsSegmenter {

    /**
     * Type of the last accepted NAL; 0 means no slice has been taken yet, so the first slice after
     * initialize yields nothing.
     */
    private int currentNalType;
    private AvcFrameBuffer framesBuf;

    /**
     * True from initialize until the first IDR slice passes through process.
     */
    private boolean waitingIDRFrame;

    @Override
    public void close() {

    }

    /**
     * Returns the pts of the newest buffered frame, or 0 if no frame has ever been added.
     */
    public long getNextFramePts() {
        return framesBuf.peekNextPts();
    }

    public void initialize(VideoQuality videoQuality) {
        framesBuf = new AvcFrameBuffer();
        waitingIDRFrame = true;
        currentNalType = 0;
        prepare4NextTs();
    }

    @Override
    public void prepare4NextTs() {

    }

    public FrameResult process(byte[] buf, long pts) {

        // add stores a parameter set or buffers the slice before any of the type checks below run.
        byte nalType = framesBuf.add(buf, pts);

        // SPS (7), PPS (8) and empty NALs produce no frame
        if (nalType == 7 || nalType == 8 || nalType == 0) {
            return null;
        }

        // nothing is emitted until the first IDR slice (5)
        if (waitingIDRFrame && nalType != 5) {
            // Resets the buffer pointer so the slice just buffered cannot be returned by
            // getCurrent.
            framesBuf.clearAll();
            return null;
        }
        waitingIDRFrame = false;
        // Flags the returned frame as the last one before a new IDR, because the frame handed back
        // is the previous slice, not this one.
        boolean tailAvc = (nalType == 5);
        AvcFrame avcFrame = null;
        // Example: an IDR arrives first and is buffered while currentNalType is still 0, so null
        // is returned; the next slice raises the pointer to 1, and getCurrent hands back the IDR
        // frame.
        if (currentNalType != 0) {
            avcFrame = framesBuf.getCurrent();
        }
        currentNalType = nalType;
        if (avcFrame == null) {
            return null;
        }
        return new FrameResult(avcFrame, tailAvc);
    }

    @Override
    public byte[] segment(byte codecId, byte[] data, long duration) {
        Log2.rootTree.e("This should not be called in mixed mode");
        return null;
    }

    /**
     * Does nothing unless both arrays are given; otherwise it builds the parameter-set prefix used
     * for later IDR slices.
     */
    public void setAvcStreamParams(byte[] sps, byte[] pps) {
        if (sps == null || pps == null) {
            return;
        }
        framesBuf.setSpsPps(sps, pps);
    }

    public static
    class AvcFrame {
        public byte[] payload;
        public int frameType;
        public long pts;
        public long dts;

        public AvcFrame(byte[] bytes, int frameType, long pts, long dts) {
            this.payload = bytes;
            this.frameType = frameType;
            this.pts = pts;
            this.dts = dts;
        }
    }

    /**
     * Copies the frame into the muxer's Frame type as a video frame and keeps its pts and dts.
     */
    public static class FrameResult {
        public StreamMuxer.Frame avcFrame;
        public boolean isTailAvc;

        public FrameResult(AvcFrame f, boolean isTailAvc) {
            StreamMuxer.Frame avcFrame = new StreamMuxer.Frame();
            avcFrame.buf = f.payload;
            avcFrame.pts = f.pts;
            avcFrame.dts = f.dts;
            avcFrame.isAudio = false;
            this.avcFrame = avcFrame;
            this.isTailAvc = isTailAvc;
        }
    }

    /**
     * Two-slot queue of pending frames; pointer is the index of the newest frame and is -1 while
     * the queue is empty.
     */
    public static class AvcFrameBuffer {
        private static final int AVC_FRAMES_BUFFER_SIZE = 2;
        private final AvcFrame[] avcFrames = new AvcFrame[AVC_FRAMES_BUFFER_SIZE];
        private byte[] sps_pps;
        private int pointer = -1;

        public byte add(byte[] buf, long pts) {

            byte nalType = NalUnitUtil.getH264NalType(buf);

            // Only the latest parameter-set NAL is kept, so a PPS replaces a stored SPS and the
            // other way round.
            if (nalType == 7 || nalType == 8) {
                sps_pps = buf;
                return nalType;
            }
            // skip empty NALs
            if (nalType == 0) {
                return nalType;
            }

            // get avc_data; remove avc delimiter
            int avc_frame_start = NalUnitUtil.isH264NalDelimiter(buf, 0);
            // The four bytes that start one past the index returned by isH264NalDelimiter are
            // handed to getFrameType.
            int avc_frame_type = NalUnitUtil.getFrameType(Arrays.copyOfRange(buf,
                    avc_frame_start + 1, avc_frame_start + 5));
            // IDR slices get the stored parameter sets in front so each keyframe carries them; pts
            // is used as both pts and dts.
            AvcFrame frame = new AvcFrame((nalType == 5) ? ByteArrayUtil.mergeByteArray(sps_pps, buf) : buf,
                    avc_frame_type,
                    pts,
                    pts);

            if (nalType == 5) {
                Log2.rootTree.d("+++ we have NAL_SLICE_IDR, added sps_pps of length: %d",
                        sps_pps.length);
            }
            pointer++;
            // A third frame added without a getCurrent in between drops the oldest: slot 1 moves
            // to slot 0 and the new frame lands in slot 1.
            if (pointer >= AVC_FRAMES_BUFFER_SIZE) {
                Log2.rootTree.e("Pointer overflow");
                pointer = AVC_FRAMES_BUFFER_SIZE - 1;
                System.arraycopy(avcFrames, 1,
                        avcFrames, 0, AVC_FRAMES_BUFFER_SIZE - 1);
            }
            avcFrames[pointer] = frame;

            return nalType;
        }

        public void clearAll() {
            pointer = 0;
        }

        public AvcFrame getCurrent() {
            // Needs at least two buffered frames; it returns the older one and shifts the newer
            // one into slot 0.
            if (pointer <= 0) {
                Log2.rootTree.e("Nothing to return (%d)", pointer);
                return null;
            }
            AvcFrame frame = avcFrames[0];
            avcFrames[0] = avcFrames[1];
            avcFrames[1] = null;
            pointer--;
            return frame;
        }

        public long peekNextPts() {
            if (pointer < 0) {
                return 0L;
            }
            return avcFrames[pointer].pts;
        }

        public void setSpsPps(byte[] sps, byte[] pps) {
            // a 4-byte start code slot before SPS and before PPS
            sps_pps = new byte[sps.length + 8 + pps.length];
            Arrays.fill(sps_pps, (byte) 0);
            // The delimiter sits at the right end of its slot, so if it is shorter than four bytes
            // the zero fill pads it on the left.
            System.arraycopy(NalUnitUtil.NAL_DELIMITER, 0,
                    sps_pps, 4 - NalUnitUtil.NAL_DELIMITER.length, NalUnitUtil.NAL_DELIMITER.length);
            System.arraycopy(sps, 0,
                    sps_pps, 4, sps.length);
            System.arraycopy(NalUnitUtil.NAL_DELIMITER, 0,
                    sps_pps, sps.length + 8 - NalUnitUtil.NAL_DELIMITER.length, NalUnitUtil.NAL_DELIMITER.length);
            System.arraycopy(pps, 0, sps_pps, sps.length + 8, pps.length);
            Log2.rootTree.d("Setup SPS and PPS data: %s", ByteArrayUtil.printByteArray(sps_pps));
        }

        /**
         * Takes an already assembled parameter-set prefix as it is.
         */
        public void setSpsPps(byte[] sps_pps) {
            this.sps_pps = sps_pps;
            Log2.rootTree.d("Setup SPS and PPS data: %s", ByteArrayUtil.printByteArray(sps_pps));
        }
    }
}
