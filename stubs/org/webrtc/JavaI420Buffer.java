// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
            int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        // WebRTC's wrap also rejects buffers that are not direct or are too small for the given
        // size and strides. This stub checks only for null, so a short plane is not caught here.
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
                dataV.slice(), strideV, releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + strideUV * chromaHeight;
        ByteBuffer buffer = JniCommon.nativeAllocateByteBuffer(width * height + 2 * strideUV * chromaHeight);
        buffer.position(yPos);
        buffer.limit(uPos);
        ByteBuffer dataY = buffer.slice();
        buffer.position(uPos);
        buffer.limit(vPos);
        ByteBuffer dataU = buffer.slice();
        buffer.position(vPos);
        buffer.limit(vPos + strideUV * chromaHeight);
        ByteBuffer dataV = buffer.slice();
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV,
                () -> JniCommon.nativeFreeByteBuffer(buffer));
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public ByteBuffer getDataY() { return dataY.slice(); }

    @Override public ByteBuffer getDataU() { return dataU.slice(); }

    @Override public ByteBuffer getDataV() { return dataV.slice(); }

    @Override public int getStrideY() { return strideY; }

    @Override public int getStrideU() { return strideU; }

    @Override public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() { refCount.incrementAndGet(); }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
            int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** Nearest-neighbour crop and scale of any I420 buffer into a new buffer. */
    public static VideoFrame.Buffer cropAndScaleI420(VideoFrame.I420Buffer buffer, int cropX, int cropY,
            int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // WebRTC returns a retained view into the source planes when the crop size equals the
        // scale size, and scales with its native library otherwise. This stub always allocates and
        // copies, even for an unscaled crop, so the result never shares memory with the source.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        scalePlane(buffer.getDataU(), buffer.getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
                (cropHeight + 1) / 2, out.dataU, out.strideU, cw, ch);
        scalePlane(buffer.getDataV(), buffer.getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
                (cropHeight + 1) / 2, out.dataV, out.strideV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int cropX, int cropY, int cropW,
            int cropH, ByteBuffer dst, int dstStride, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int sy = cropY + (dstH <= 1 ? 0 : y * cropH / dstH);
            for (int x = 0; x < dstW; x++) {
                int sx = cropX + (dstW <= 1 ? 0 : x * cropW / dstW);
                int si = sy * srcStride + sx;
                dst.put(y * dstStride + x, si < src.capacity() ? src.get(si) : 0);
            }
        }
    }
}
