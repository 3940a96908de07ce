// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera capturer of this stand-in: no camera hardware is opened. Between startCapture and
 * stopCapture it makes I420 frames of the asked size at the asked rate on the capture thread
 * (a grey picture with a moving bar) and hands them to the CapturerObserver, as a camera would.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator enumerator;
    private final boolean captureToTexture;
    private String cameraName;
    private Handler cameraThreadHandler;
    private CapturerObserver capturerObserver;
    private volatile boolean capturing;
    private int width;
    private int height;
    private int framerate;
    private long frameNo;
    private boolean firstFrame;
    private StartupValues startupValues;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator,
            boolean captureToTexture) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
        this.cameraThreadHandler = surfaceTextureHelper != null ? surfaceTextureHelper.getHandler()
                : SurfaceTextureHelper.create("CameraCapturerThread", null).getHandler();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        synchronized (this) {
            this.width = width > 0 ? width : 640;
            this.height = height > 0 ? height : 480;
            this.framerate = framerate > 0 ? framerate : 15;
            capturing = true;
            firstFrame = true;
        }
        cameraThreadHandler.post(() -> {
            if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
            List<Integer> zooms = new ArrayList<>();
            zooms.add(100);
            startupValues = new StartupValues(cameraName, false, zooms, false, 100, true, false, 50f, 50f, 100);
            startupValues.captureToTexture = captureToTexture;
            // Always reports success, since no camera is opened; WebRTC's capturer reports false
            // and calls onCameraError when the camera fails to open.
            capturerObserver.onCapturerStarted(true);
            if (eventsHandler != null) eventsHandler.onCameraOpened(startupValues);
            cameraThreadHandler.post(this::produceFrame);
        });
    }

    private void produceFrame() {
        final int w, h, fps;
        synchronized (this) {
            if (!capturing) return;
            w = width;
            h = height;
            fps = framerate;
        }
        // Frames are always I420 buffers in memory, even with captureToTexture set, where WebRTC's
        // camera gives texture frames.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = buffer.getDataY();
        int bar = (int) (frameNo * 8 % Math.max(1, w));
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                y.put(row * buffer.getStrideY() + col, (byte) (Math.abs(col - bar) < 8 ? 235 : 128));
            }
        }
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        for (int i = 0; i < u.capacity(); i++) { u.put(i, (byte) 128); v.put(i, (byte) 128); }
        frameNo++;
        // Rotation is fixed at 0, whereas WebRTC's camera frames carry the sensor orientation.
        VideoFrame frame = new VideoFrame(buffer, 0, SystemClock.elapsedRealtimeNanos());
        if (firstFrame) {
            firstFrame = false;
            if (eventsHandler != null) eventsHandler.onFirstFrameAvailable();
        }
        capturerObserver.onFrameCaptured(frame);
        frame.release();
        cameraThreadHandler.postDelayed(this::produceFrame, 1000L / fps);
    }

    @Override
    public void stopCapture() {
        synchronized (this) {
            if (!capturing) return;
            capturing = false;
        }
        cameraThreadHandler.post(() -> {
            capturerObserver.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        });
    }

    /**
     * Only changes the size and rate the next frames use and fires no events; WebRTC's capturer
     * stops and restarts the camera here.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = java.util.Arrays.asList(names).indexOf(cameraName);
        switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
    }

    /**
     * Switches to any name given, even one the enumerator does not list; WebRTC's capturer reports
     * a switch error for an unknown device.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        cameraThreadHandler.post(() -> {
            this.cameraName = cameraName;
            if (capturing) {
                startupValues = new StartupValues(cameraName, false, startupValues.zoomValues, false, 100,
                        true, false, 50f, 50f, 100);
                startupValues.captureToTexture = captureToTexture;
                if (eventsHandler != null) eventsHandler.onCameraOpened(startupValues);
            }
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        });
    }

    @Override
    public void setTorch(boolean torchOn, CameraTorchHandler handler) {
        cameraThreadHandler.post(() -> {
            // No torch hardware here: the torch state follows the request.
            boolean on = torchOn;
            if (startupValues != null) startupValues.torchOn = on;
            if (handler != null) handler.onTorchSwitched(on);
        });
    }

    @Override
    public void setZoom(int zoomValue, float zoomX, float zoomY, CameraZoomHandler handler) {
        cameraThreadHandler.post(() -> {
            if (startupValues != null) {
                startupValues.zoomValue = zoomValue;
                startupValues.zoomX = zoomX;
                startupValues.zoomY = zoomY;
            }
            if (handler != null) handler.onZoomChanged(zoomValue, zoomX, zoomY);
        });
    }

    @Override
    public StartupValues getStartupValues() {
        return startupValues;
    }

    @Override
    public String getCameraName() {
        return cameraName;
    }
}
