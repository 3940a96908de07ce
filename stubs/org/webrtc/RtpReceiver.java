// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }

    public String id() { return id; }

    /**
     * Empty; the real one releases the native receiver.
     */
    public void dispose() { }
}
