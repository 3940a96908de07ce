/*
 * Encodes a fixed-length clip of identical dark frames with the H.264 encoder named in the tested
 * encoder result, collects each non-empty encoded output buffer as a video frame, muxes the frames
 * with StreamMuxer into one MPEG-TS byte array, and writes it and a small JSON info file to the
 * CameraUtils paths for this resolution. Everything runs synchronously inside start(). The encoder
 * settings come from VideoQuality and the encoder result's color format. The codec is stopped and
 * released before muxing, even when encoding throws.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HLS intro ("wait") segment of one resolution: a short dark H.264 video encoded with
 * the tested encoder, muxed into an MPEG-TS file, and its info file with the duration, both where
 * CameraUtils keeps the intro files.
 */
public class IntroGenerator {
    /**
     * Clip length in seconds: multiplied by the frame rate to get the frame count, and written to
     * the info file as "duration".
     */
    private static final float INTRO_DURATION = 2.0f;
    /**
     * Wait in microseconds for each input or output dequeue; a timeout only yields a negative
     * index, and the loop tries again.
     */
    private static final long TIMEOUT_US = 10000;

    private final Context context;
    private final VideoQuality videoQuality;
    private final AudioConstants audioConstants;
    private final MediaCodecTester.VideoEncoderResult encoder;

    public IntroGenerator(Context context, VideoQuality videoQuality, AudioConstants audioConstants,
                          MediaCodecTester.VideoEncoderResult encoder) {
        // Only the application context is kept, so the generator holds no Activity; it is used
        // only to look up the CameraUtils file paths.
        this.context = context.getApplicationContext();
        this.videoQuality = videoQuality;
        this.audioConstants = audioConstants;
        this.encoder = encoder;
    }

    /** Encodes and writes the intro files on the calling thread. */
    public void start() throws Exception {
        int width = videoQuality.getResolutionX();
        int height = videoQuality.getResolutionY();
        // Clamped to at least 1, so the frame count and the pts division below never divide by
        // zero.
        int frameRate = Math.max(1, videoQuality.getFrameRate());
        // For example, 15 fps gives round(2.0 * 15) = 30 frames, and 1 fps gives 2.
        int frameCount = Math.round(INTRO_DURATION * frameRate);
        // Created before the try, so a failure here has nothing to release; from here on, finally
        // stops and releases it.
        MediaCodec codec = MediaCodec.createByCodecName(encoder.getName());
        List<StreamMuxer.Frame> frames = new ArrayList<>();
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoQuality.getBitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoQuality.getKeyFrameInterval());
            // Uses the color format of the tested encoder, so the encoder reads the raw bytes
            // below in a layout it accepted.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoder.getColorFormat());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // a dark grey frame: luma 16, chroma 128
            byte[] yuv = new byte[width * height * 3 / 2];
            // Luma takes width*height bytes and chroma half as many; for example, 640x480 gives
            // 307200 + 153600 = 460800 bytes.
            java.util.Arrays.fill(yuv, 0, width * height, (byte) 16);
            // Every chroma byte gets the same value, so the frame is identical whether the
            // encoder's chroma is planar or interleaved.
            java.util.Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int queued = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            // Each pass feeds one input buffer and then drains one output buffer, so the encoder
            // is never left with full output while input waits; the loop ends only on an output
            // buffer flagged end-of-stream.
            while (!outputDone) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        // Time comes from the frame index; at 15 fps, frame 3 gives 3 * 1000000 /
                        // 15 = 200000 µs, and the end-of-stream buffer gets the slot after the
                        // last frame.
                        long pts = queued * 1_000_000L / frameRate;
                        // After frameCount frames, the next free input buffer carries an empty
                        // end-of-stream marker, and no more input is queued.
                        if (queued < frameCount) {
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            buffer.put(yuv, 0, Math.min(yuv.length, buffer.remaining()));
                            codec.queueInputBuffer(in, 0, yuv.length, pts, 0);
                            queued++;
                        } else {
                            codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                // Drained on every pass, even while input is still going; negative results such as
                // timeouts or format changes are skipped.
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    // Zero-size buffers, such as one carrying only the end-of-stream flag, add no
                    // frame but are still released below.
                    if (info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        byte[] data = new byte[info.size];
                        // The bytes are copied out because the codec reuses this buffer once it is
                        // released.
                        buffer.position(info.offset);
                        buffer.get(data);
                        StreamMuxer.Frame frame = new StreamMuxer.Frame();
                        frame.buf = data;
                        frame.pts = info.presentationTimeUs;
                        // BufferInfo carries only a presentation time, so that time serves as both
                        // time stamps.
                        frame.dts = info.presentationTimeUs;
                        frame.isAudio = false;
                        frames.add(frame);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // Checked after the release, so the final buffer is also returned to the
                    // codec.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            // Runs on success and on exceptions alike.
            codec.stop();
            codec.release();
        }
        // Muxing starts only after every encoded frame has been collected and the codec has been
        // released.
        byte[] ts = new StreamMuxer(true, false).mux(frames);
        File tsFile = CameraUtils.getHlsIntroTsFile(context, width, height);
        CameraUtils.createDir(tsFile.getParentFile());
        try (FileOutputStream fos = new FileOutputStream(tsFile)) {
            fos.write(ts);
        }
        JSONObject infoJson = new JSONObject();
        // Cast so the JSON holds a double such as 2.0.
        infoJson.put("duration", (double) INTRO_DURATION);
        infoJson.put("samplingRate", audioConstants.getSamplingRate());
        File infoFile = CameraUtils.getHlsIntroInfoFile(context, width, height);
        try (FileOutputStream fos = new FileOutputStream(infoFile)) {
            fos.write(infoJson.toString().getBytes("UTF-8"));
        }
        Log2.rootTree.d("Intro file %1$s written, %2$d frames", tsFile.getName(), frames.size());
    }
}
