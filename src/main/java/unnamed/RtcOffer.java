package unnamed;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Signalling parameters of a call: the ICE servers and, on the answering side, the offer that came
 * with the order. The side without an offer is the initiator and creates the offer itself.
 */
public class RtcOffer {
    public final List<PeerConnection.IceServer> iceServers;
    public final SessionDescription offerSdp;
    public final boolean initiator;

    public RtcOffer(List<PeerConnection.IceServer> iceServers, SessionDescription offerSdp) {
        this.iceServers = iceServers;
        this.offerSdp = offerSdp;
        // A missing offer makes this side the initiator, which creates the offer. A received offer
        // makes it the answerer.
        this.initiator = offerSdp == null;
    }
}
