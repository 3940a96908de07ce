// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
            int scaleWidth, int scaleHeight) {
        // De-interleave the VU plane into an I420 buffer, then crop and scale it.
        JavaI420Buffer full = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = full.getDataY();
        ByteBuffer u = full.getDataU();
        ByteBuffer v = full.getDataV();
        y.put(data, 0, width * height);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                int si = width * height + row * cw * 2 + col * 2;
                v.put(row * cw + col, si < data.length ? data[si] : 0);
                u.put(row * cw + col, si + 1 < data.length ? data[si + 1] : 0);
            }
        }
        // WebRTC converts and scales NV21 natively in one pass. Here the full-size I420 copy built
        // above is cropped and scaled again by the stub's own per-sample copy and then released,
        // so each call allocates two buffers.
        VideoFrame.Buffer out = full.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        full.release();
        return out;
    }

    @Override public void retain() { refCount.incrementAndGet(); }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }
}
