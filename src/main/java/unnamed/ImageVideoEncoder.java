/*
 * The constructor configures and starts an H.264 encoder and creates the MP4 muxer. addImage
 * decodes a file, scales it to the even video size and converts it to planar YUV. It then queues
 * the frame with timestamp frameCount times 500 ms and drains any ready output without waiting.
 * The muxer track is added and started only when the encoder reports its output format, and
 * samples arriving before that are not written. finish() queues end-of-stream, drains until the
 * end flag arrives, then stops and releases both objects. After finish, addImage throws
 * IllegalStateException.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Makes an H.264 MP4 slideshow from alert images (export "images as video"): each added JPEG is
 * scaled to the video size and encoded as one frame shown for FRAME_DURATION_US; finish() drains
 * the encoder and closes the file.
 */
public class ImageVideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 2;
    /**
     * At 2 fps, each frame lasts 500000 us.
     */
    private static final long FRAME_DURATION_US = 1_000_000L / FRAME_RATE;
    private static final int BIT_RATE = 2_000_000;
    /**
     * Each output poll waits 10 ms.
     */
    private static final long TIMEOUT_US = 10_000;

    private final int width;
    private final int height;
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the output format is known.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    private boolean finished;
    private long frameCount;

    public ImageVideoEncoder(Context context, String outputPath, int width, int height) throws IOException {
        // the encoder needs even dimensions
        this.width = Math.max(2, width & ~1);
        // For example, 641 becomes 640, and 1 becomes 0 and is raised to 2.
        this.height = Math.max(2, height & ~1);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
        // The flexible format lets input go through getInputImage with whatever plane layout the
        // codec uses.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second, which at 2 fps is every second frame.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** Encodes the image file as the next frame. */
    public void addImage(File imageFile) throws IOException {
        if (finished) {
            throw new IllegalStateException("Encoder already finished");
        }
        // A failed decode throws before any buffer is taken, so frameCount does not change.
        Bitmap source = BitmapFactory.decodeFile(imageFile.getPath());
        if (source == null) {
            throw new IOException("Cannot decode image " + imageFile.getName());
        }
        Bitmap frame = Bitmap.createScaledBitmap(source, width, height, true);
        byte[] i420 = toI420(frame);
        // A timeout of -1 blocks until the encoder frees an input buffer.
        int inputIndex = encoder.dequeueInputBuffer(-1);
        // For example, the fourth image (frameCount 3) gets 1500000 us.
        long ptsUs = frameCount * FRAME_DURATION_US;
        Image image = encoder.getInputImage(inputIndex);
        if (image != null) {
            writeToImage(i420, image);
            encoder.queueInputBuffer(inputIndex, 0, i420.length, ptsUs, 0);
        } else {
            ByteBuffer input = encoder.getInputBuffer(inputIndex);
            input.clear();
            int length = Math.min(input.remaining(), i420.length);
            input.put(i420, 0, length);
            encoder.queueInputBuffer(inputIndex, 0, length, ptsUs, 0);
        }
        frameCount++;
        // drain(false) returns at the first empty poll, so adding an image does not wait for its
        // output.
        drain(false);
    }

    /** Ends the stream and closes the mp4 file; safe to call more than once. */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            // Waits up to one second for an input buffer. If none comes, end-of-stream is not sent
            // and nothing is drained, but the cleanup below still runs.
            int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US * 100);
            if (inputIndex >= 0) {
                encoder.queueInputBuffer(inputIndex, 0, 0, frameCount * FRAME_DURATION_US,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } catch (RuntimeException e) {
            Log2.rootTree.e("Error finishing images video: %s", e.getMessage());
        } finally {
            try {
                // Stop errors are ignored so that release() always runs.
                encoder.stop();
            } catch (RuntimeException ignored) {
            }
            encoder.release();
            try {
                // MediaMuxer.stop throws if the muxer was never started, so it is called only
                // after a track was added.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (RuntimeException e) {
                Log2.rootTree.e("Error closing images video: %s", e.getMessage());
            }
            muxer.release();
        }
    }

    private void drain(boolean endOfStream) {
        while (true) {
            // On an empty poll, a normal drain returns. At end of stream it keeps polling every 10
            // ms until a buffer carries the end flag.
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format already carries the codec configuration, so the track is added
                // from it.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (outputIndex >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(outputIndex);
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers are skipped because the track format already holds that
                // data. Empty buffers, and data arriving before the muxer starts, are released
                // without being written.
                if (output != null && bufferInfo.size > 0 && !config && muxerStarted) {
                    // The muxer reads the range from the buffer's position to its limit, so both
                    // are set to this sample.
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** ARGB bitmap to planar YUV 4:2:0 (BT.601). */
    private byte[] toI420(Bitmap bitmap) {
        // Y is written for every pixel. U and V are taken from the top-left pixel of each 2x2
        // block, not averaged, into two quarter-size planes. With limited-range coefficients,
        // white gives Y ((220*255+128)>>8)+16 = 235.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uIndex = width * height;
        int vIndex = uIndex + uIndex / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * width + i] = (byte) clamp(y);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uIndex++] = (byte) clamp(u);
                    yuv[vIndex++] = (byte) clamp(v);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Copies planar YUV 4:2:0 into the codec's flexible input image. */
    private void writeToImage(byte[] i420, Image image) {
        Image.Plane[] planes = image.getPlanes();
        // Start of the Y, U and V planes in the array; for 640x480 these are 0, 307200 and 384000.
        int[] offsets = {0, width * height, width * height + width * height / 4};
        for (int p = 0; p < 3; p++) {
            int planeWidth = p == 0 ? width : width / 2;
            int planeHeight = p == 0 ? height : height / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    // Absolute puts use the row and pixel strides, so planar (pixel stride 1) and
                    // interleaved (pixel stride 2) layouts are both filled correctly.
                    buffer.put(row * rowStride + col * pixelStride, i420[offsets[p] + row * planeWidth + col]);
                }
            }
        }
    }
}
