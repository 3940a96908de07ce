// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private volatile State state = State.LIVE;

    public State state() { return state; }

    void setState(State state) { this.state = state; }

    /**
     * After this, WebRTC's state() throws; here it reports ENDED.
     */
    public void dispose() { state = State.ENDED; }
}
