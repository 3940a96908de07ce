// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

/** Lists the cameras of android.hardware.Camera (Robolectric's, fed by tests); its capturers make frames themselves. */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        int n = android.hardware.Camera.getNumberOfCameras();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) names[i] = getDeviceName(i);
        return names;
    }

    static String getDeviceName(int index) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(index, info);
        } catch (RuntimeException e) {
            return null;
        }
        String facing = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Returns this frame-making CameraCapturer, not WebRTC's Camera1Capturer, so no
        // android.hardware.Camera is ever opened.
        return new CameraCapturer(deviceName, eventsHandler, this, captureToTexture);
    }
}
