// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int unscaledWidth;
    private final int unscaledHeight;
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this(width, height, width, height, type, id, transformMatrix, toI420Handler, yuvConverter, releaseCallback);
    }

    private TextureBufferImpl(int unscaledWidth, int unscaledHeight, int width, int height, Type type,
            int id, Matrix transformMatrix, Handler toI420Handler, YuvConverter yuvConverter,
            Runnable releaseCallback) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    @Override public Type getType() { return type; }

    @Override public int getTextureId() { return id; }

    @Override public Matrix getTransformMatrix() { return transformMatrix; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    public int getUnscaledWidth() { return unscaledWidth; }

    public int getUnscaledHeight() { return unscaledHeight; }

    public Handler getToI420Handler() { return toI420Handler; }

    public YuvConverter getYuvConverter() { return yuvConverter; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // The conversion runs on the calling thread here. WebRTC converts on toI420Handler's
        // thread.
        return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
    }

    @Override public void retain() { refCount.incrementAndGet(); }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
            int scaleWidth, int scaleHeight) {
        // The crop arguments are ignored here: the matrix is copied unchanged and the unscaled
        // size is kept. WebRTC folds the crop into a new transform matrix.
        Matrix m = new Matrix(transformMatrix);
        retain();
        return new TextureBufferImpl(unscaledWidth, unscaledHeight, scaleWidth, scaleHeight, type, id, m,
                toI420Handler, yuvConverter, this::release);
    }
}
