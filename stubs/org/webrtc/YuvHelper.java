// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.nio.ByteBuffer;

/** Plain Java versions of WebRTC's libyuv helpers. */
public class YuvHelper {
    public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * dstStride + x, src.get(y * srcStride + x));
            }
        }
    }

    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
            int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        copyPlane(srcY, srcStrideY, dstY, dstStrideY, width, height);
        copyPlane(srcU, srcStrideU, dstU, dstStrideU, cw, ch);
        copyPlane(srcV, srcStrideV, dstV, dstStrideV, cw, ch);
    }

    /** Copies I420 planes into one buffer laid out as Y, U, V (tight strides). */
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        I420Copy(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, slice(dst, 0, width * height), width,
                slice(dst, width * height, cw * ch), cw, slice(dst, width * height + cw * ch, cw * ch), cw,
                width, height);
    }

    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstUV,
            int dstStrideUV, int width, int height) {
        copyPlane(srcY, srcStrideY, dstY, dstStrideY, width, height);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                dstUV.put(y * dstStrideUV + 2 * x, srcU.get(y * srcStrideU + x));
                dstUV.put(y * dstStrideUV + 2 * x + 1, srcV.get(y * srcStrideV + x));
            }
        }
    }

    /** Converts I420 into one NV12 buffer (Y plane, then interleaved UV). */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        I420ToNV12(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, slice(dst, 0, width * height), width,
                slice(dst, width * height, cw * ch * 2), cw * 2, width, height);
    }

    /** Rotates I420 into one buffer laid out as Y, U, V (tight strides of the rotated size). */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight, int rotationMode) {
        int dstWidth = rotationMode % 180 == 0 ? srcWidth : srcHeight;
        int dstHeight = rotationMode % 180 == 0 ? srcHeight : srcWidth;
        int cw = (dstWidth + 1) / 2;
        int ch = (dstHeight + 1) / 2;
        I420Rotate(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV,
                slice(dst, 0, dstWidth * dstHeight), dstWidth,
                slice(dst, dstWidth * dstHeight, cw * ch), cw,
                slice(dst, dstWidth * dstHeight + cw * ch, cw * ch), cw, srcWidth, srcHeight, rotationMode);
    }

    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
            int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcWidth, int srcHeight, int rotationMode) {
        rotatePlane(srcY, srcStrideY, dstY, dstStrideY, srcWidth, srcHeight, rotationMode);
        rotatePlane(srcU, srcStrideU, dstU, dstStrideU, (srcWidth + 1) / 2, (srcHeight + 1) / 2, rotationMode);
        rotatePlane(srcV, srcStrideV, dstV, dstStrideV, (srcWidth + 1) / 2, (srcHeight + 1) / 2, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride,
            int w, int h, int rotation) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte b = src.get(y * srcStride + x);
                int dx, dy;
                switch (((rotation % 360) + 360) % 360) {
                    case 90: dx = h - 1 - y; dy = x; break;
                    case 180: dx = w - 1 - x; dy = h - 1 - y; break;
                    case 270: dx = y; dy = w - 1 - x; break;
                    default: dx = x; dy = y; break;
                }
                dst.put(dy * dstStride + dx, b);
            }
        }
    }

    private static ByteBuffer slice(ByteBuffer b, int offset, int length) {
        ByteBuffer d = b.duplicate();
        d.clear();
        d.position(offset);
        // Clamps the slice to the buffer's capacity instead of checking it, so a destination that
        // is too small only fails when a write goes past it (IndexOutOfBoundsException). WebRTC's
        // single-buffer helpers throw IllegalArgumentException up front when the destination is
        // smaller than the packed size.
        d.limit(Math.min(d.capacity(), offset + length));
        return d.slice();
    }
}
