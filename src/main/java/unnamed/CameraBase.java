package unnamed;

import android.graphics.Point;
import android.os.Handler;
import android.view.Surface;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;

import java.util.List;

/**
 * Camera of a video stream (VideoStream): opens the camera at a resolution and frame rate and
 * draws its frames into the encoder surface; torch, zoom, focus and snapshots while it runs.
 */
public abstract class CameraBase {
    protected CameraSettingsManager.CameraVector cameraVector;
    protected SnapshotListener snapshotEventsListener;
    protected Point resolutionCamera;
    protected Point resolutionRotated;
    protected int deviceRotation;
    protected int outFps;
    protected boolean torchOn;
    protected boolean nightVision;
    protected Handler cameraHandler;
    private boolean timestampInVideo;
    private int timestampColor;

    /** Stores the wanted stream parameters; an implementation opens the camera after this. */
    public void prepareCamera(CameraSettingsManager.CameraVector cameraVector, int width, int height, int fps,
                              boolean torch, int zoom, float zoomX, float zoomY, float zoomFrame, int focusDistance,
                              boolean nightVision, int deviceRotation, boolean meteringToCenter) throws Exception {
        this.cameraVector = cameraVector;
        this.resolutionCamera = followSupportedResolution(cameraVector.videoPreviewSizes, width, height);
        boolean portrait = (cameraVector.sensorOrientation + deviceRotation) % 180 == 90;
        this.resolutionRotated = portrait ? new Point(resolutionCamera.y, resolutionCamera.x) : new Point(resolutionCamera);
        this.outFps = fps;
        this.torchOn = torch;
        this.nightVision = nightVision;
        this.deviceRotation = deviceRotation;
    }

    public abstract boolean isCameraStarted();

    public abstract void setPreviewSurface(Surface surface) throws java.io.IOException;

    public abstract void startCaptureData();

    /** Draws the next camera image into the preview surface; false when none came. */
    public abstract boolean awaitAndDrawNewImage();

    public abstract void captureSnapshot();

    public abstract void stopCamera();

    public abstract void switchCamera(CameraSettingsManager.CameraVector cameraVector, int width, int height, int fps,
                                      boolean torch, int zoom, float zoomX, float zoomY, int focusDistance,
                                      boolean nightVision, boolean meteringToCenter) throws Exception;

    /** @return the zoom value in use */
    public abstract int setZoom(int zoom, float zoomX, float zoomY);

    public int setZoom(int zoom) {
        return setZoom(zoom, 50f, 50f);
    }

    /** @return whether the torch is on */
    public abstract boolean setTorch(boolean on);

    /** @return the focus distance in use */
    public abstract int setFocusDistance(int focusDistance);

    public abstract void setMeteringToCenter(boolean meteringToCenter);

    public abstract void setNightVision(boolean nightVision);

    /** A snapshot frame as RGBA pixels (row after row, 4 bytes a pixel). */
    public static class ByteBufferFrame implements VideoFrame.Buffer {
        private final ByteBuffer data;
        private final int width;
        private final int height;

        public ByteBufferFrame(ByteBuffer data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getData() {
            data.rewind();
            return data;
        }

        @Override
        public int getWidth() { return width; }

        @Override
        public int getHeight() { return height; }

        @Override
        public VideoFrame.I420Buffer toI420() {
            JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
            ByteBuffer y = i420.getDataY();
            ByteBuffer u = i420.getDataU();
            ByteBuffer v = i420.getDataV();
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = (j * width + i) * 4;
                    int r = data.get(p) & 0xff, g = data.get(p + 1) & 0xff, b = data.get(p + 2) & 0xff;
                    y.put(j * i420.getStrideY() + i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    if ((j & 1) == 0 && (i & 1) == 0) {
                        u.put((j / 2) * i420.getStrideU() + i / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        v.put((j / 2) * i420.getStrideV() + i / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
            return i420;
        }

        @Override
        public void retain() {
        }

        @Override
        public void release() {
        }

        @Override
        public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            VideoFrame.I420Buffer i420 = toI420();
            VideoFrame.Buffer result = i420.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
            i420.release();
            return result;
        }
    }

    public Point getResolutionRotated() {
        return resolutionRotated;
    }

    public int getMaxOutFps() {
        return outFps;
    }

    public void setSnapshotListener(SnapshotListener listener) {
        this.snapshotEventsListener = listener;
    }

    public void setTimestampInVideo(boolean show) {
        this.timestampInVideo = show;
    }

    public boolean isTimestampInVideo() {
        return timestampInVideo;
    }

    public void setTimestampColor(int color) {
        this.timestampColor = color;
    }

    public int getTimestampColor() {
        return timestampColor;
    }

    /** Ends the camera thread after the tasks already posted to it. */
    protected void safelyFinishCameraThread() {
        Handler h = cameraHandler;
        if (h != null) {
            h.getLooper().quitSafely();
        }
    }

    /** The supported frame rate range closest to the wanted fps (ranges as [min, max]). */
    public static int[] getClosestSupportedFramerateRange(int[][] ranges, int fps) {
        return getClosestSupportedFramerateRange(java.util.Arrays.asList(ranges), fps);
    }

    /** Same for ranges of the old camera API, which are given in fps * 1000. */
    public static int[] getClosestSupportedFramerateRange(List<int[]> ranges, int fps) {
        if (ranges == null || ranges.isEmpty()) {
            return new int[]{fps, fps};
        }
        boolean thousands = false;
        for (int[] r : ranges) {
            if (r[1] > 1000) thousands = true;
        }
        int target = thousands ? fps * 1000 : fps;
        int[] best = ranges.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (int[] r : ranges) {
            int diff = Math.abs(r[1] - target) + Math.abs(r[0] - target) / 2;
            if (diff < bestDiff) {
                best = r;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** Quits the camera thread of the handler once its queue is done. */
    public static void quitCameraThread(Handler handler) {
        handler.getLooper().quitSafely();
    }

    /**
     * The supported size that is closest in pixels to the wanted one (sizes in landscape order); the
     * wanted size when the list is empty.
     */
    public static Point followSupportedResolution(List<Point> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return new Point(width, height);
        }
        int wanted = width * height;
        Point best = sizes.get(0);
        for (Point p : sizes) {
            if (Math.abs(p.x * p.y - wanted) < Math.abs(best.x * best.y - wanted)) {
                best = p;
            }
        }
        return best;
    }
}
