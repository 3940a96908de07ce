// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
