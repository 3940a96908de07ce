/*
 * Receives camera lifecycle callbacks from a WebRTC capturer and acts only on the opened event,
 * handing its startup values to the call's peer connection client on the call's handler thread;
 * every other camera event is ignored.
 */
package unnamed;

import org.webrtc.CameraVideoCapturer;

/**
 * Passes camera opened events from capturer to the peer connection client.
 */
public class CamEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
    final CamRtcCall camRtcCall;

    public CamEventsHandler(CamRtcCall camRtcCall) {
        this.camRtcCall = camRtcCall;
    }

    private void runCameraOpened(CameraVideoCapturer.StartupValues resolution) {
        // The client field is set to null when the call disconnects, so an open event that arrives
        // late is dropped.
        if (camRtcCall.peerConnectionClient != null) {
            camRtcCall.peerConnectionClient.onCameraOpened(resolution);
        }
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraError(String description) {
    }

    @Override
    public void onCameraDisconnected() {
    }

    @Override
    public void onCameraFreezed(String errorDescription) {
    }

    @Override
    public void onCameraOpening(String s) {
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraOpened(CameraVideoCapturer.StartupValues resolution) {
        // Posting defers the work to the call's handler thread, where the client is read and
        // null-checked.
        camRtcCall.handler.post(() -> runCameraOpened(resolution));
    }
}
