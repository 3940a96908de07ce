/*
 * Provides the encoder's H.264 SPS and PPS, read lazily from its output format and then cached,
 * and builds the SDP video section from them.
 */
package unnamed;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * H.264 video track of a StreamSession: the encoder's parameter sets (SPS, PPS) for the stream
 * and its session description.
 */
public class VideoTrack2 extends VideoStream {
    private byte[] sps;
    private byte[] pps;

    public VideoTrack2(Context context, CameraSettingsManager camConfig, VideoQuality quality) {
        super(context, camConfig, quality);
    }

    private void readParameterSets() {
        // Does nothing once both sets are cached or while there is no codec; a failed read leaves
        // them null, so the next call tries again.
        if ((sps != null && pps != null) || mMediaCodec == null) {
            return;
        }
        try {
            // The output format holds the SPS under csd-0 and the PPS under csd-1.
            MediaFormat format = mMediaCodec.getOutputFormat();
            sps = withoutStartCode(format.getByteBuffer("csd-0"));
            pps = withoutStartCode(format.getByteBuffer("csd-1"));
        } catch (RuntimeException e) {
            Log2.rootTree.e("Cannot read SPS/PPS: %s", e.getMessage());
        }
    }

    private static byte[] withoutStartCode(ByteBuffer buffer) {
        if (buffer == null) return null;
        byte[] data = new byte[buffer.remaining()];
        // duplicate() lets the bytes be read without moving the format buffer's position.
        buffer.duplicate().get(data);
        int start = NalUnitUtil.isH264NalDelimiter(data, 0);
        // A negative result keeps all bytes; otherwise only the bytes from that offset on are
        // kept.
        if (start < 0) return data;
        byte[] r = new byte[data.length - start];
        System.arraycopy(data, start, r, 0, r.length);
        return r;
    }

    public byte[] getSps() {
        readParameterSets();
        return sps;
    }

    public byte[] getPps() {
        readParameterSets();
        return pps;
    }

    @Override
    public String getSessionDescription() throws IllegalStateException {
        // The getters trigger the lazy read; without both sets no description can be built.
        if (getSps() == null || getPps() == null) {
            throw new IllegalStateException("Stream is not configured");
        }
        return "m=video [DEST_RTP_PORT] RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                + Base64.encodeToString(sps, Base64.NO_WRAP) + "," + Base64.encodeToString(pps, Base64.NO_WRAP) + ";\r\n";
    }
}
