// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    /** Night-vision settings read by the app's GlNvDrawer on every drawn frame (the app's WebRTC build). */
    class NightVisionValues {
        public volatile float preShift;
        public volatile float multi = 1f;
        public volatile float postShift;
        public volatile boolean nvOn;
    }

    NightVisionValues nightVisionValues = new NightVisionValues();

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
