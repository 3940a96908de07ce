// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();

        /** The app's WebRTC build reports the opened camera's abilities. */
        void onCameraOpened(StartupValues startupValues);
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraTorchHandler {
        void onTorchSwitched(boolean torchOn);
    }

    interface CameraZoomHandler {
        void onZoomChanged(int zoomValue, float zoomX, float zoomY);
    }

    /** State of an opened camera: name, torch, zoom steps and the zoomed window centre in percent. */
    class StartupValues {
        public final String cameraName;
        public final boolean torchSupported;
        public final List<Integer> zoomValues;
        public final int zoomMax;
        public final boolean nightVisionSupported;
        public final boolean freeZoom;
        public final int defaultZoomValue;
        public boolean torchOn;
        public int zoomValue;
        public float zoomX;
        public float zoomY;
        public boolean captureToTexture;

        public StartupValues(String cameraName, boolean torchSupported, List<Integer> zoomValues,
                boolean torchOn, int zoomValue, boolean nightVisionSupported, boolean freeZoom,
                float zoomX, float zoomY, int defaultZoomValue) {
            this.cameraName = cameraName;
            this.torchSupported = torchSupported;
            this.zoomValues = zoomValues != null && !zoomValues.isEmpty() ? zoomValues : new ArrayList<>(List.of(100));
            this.zoomMax = this.zoomValues.get(this.zoomValues.size() - 1);
            this.torchOn = torchOn;
            this.zoomValue = zoomValue;
            this.nightVisionSupported = nightVisionSupported;
            this.freeZoom = freeZoom;
            this.zoomX = zoomX;
            this.zoomY = zoomY;
            this.defaultZoomValue = defaultZoomValue;
        }
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);

    void setTorch(boolean torchOn, CameraTorchHandler handler);

    void setZoom(int zoomValue, float zoomX, float zoomY, CameraZoomHandler handler);

    StartupValues getStartupValues();

    String getCameraName();
}
