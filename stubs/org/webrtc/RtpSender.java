// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final String id;
    private MediaStreamTrack track;
    private RtpParameters parameters;
    private List<String> streamIds = new ArrayList<>();

    RtpSender(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding());
        parameters = new RtpParameters(id, encodings);
    }

    /**
     * takeOwnership is ignored; the real sender disposes a previously owned track.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }

    public void setStreams(List<String> streamIds) { this.streamIds = new ArrayList<>(streamIds); }

    public List<String> getStreams() { return streamIds; }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }

    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    public String id() { return id; }

    public void dispose() { }
}
