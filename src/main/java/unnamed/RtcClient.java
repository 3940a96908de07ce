/*
 * Signalling operations of an RTC call: joining the room, sending offer or answer descriptions,
 * local ICE candidates and their removals, heartbeats, and leaving.
 */
package unnamed;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Signalling client of an RTC call.
 */
public interface RtcClient {
    void connectToRoom();

    void sendOfferSdp(final SessionDescription sdp);

    void sendAnswerSdp(final SessionDescription sdp);

    void sendLocalIceCandidate(final IceCandidate candidate);

    void sendLocalIceCandidateRemovals(final IceCandidate[] candidates);

    void sendHeartBeat();

    void disconnectFromRoom();
}
