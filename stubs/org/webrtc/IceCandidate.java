// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        this.serverUrl = "";
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IceCandidate)) return false;
        IceCandidate c = (IceCandidate) o;
        // Here a null matches the text "null"; WebRTC's equals does not.
        return sdpMLineIndex == c.sdpMLineIndex && String.valueOf(sdpMid).equals(String.valueOf(c.sdpMid))
                && String.valueOf(sdp).equals(String.valueOf(c.sdp));
    }

    @Override
    public int hashCode() {
        return (sdpMid + sdpMLineIndex + sdp).hashCode();
    }
}
