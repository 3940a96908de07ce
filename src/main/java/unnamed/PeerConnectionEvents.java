/*
 * Callback contract for WebRTC session events: local descriptions, ICE candidates and connection
 * state, stats, errors, creation and closing. It also carries app-level file requests, intercom
 * toggling and heartbeat notifications.
 */
package unnamed;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Peer connection events.
 */
public interface PeerConnectionEvents {
    void onLocalDescription(final SessionDescription sdp);

    void onIceCandidate(final IceCandidate candidate);

    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed(int clients);

    void onPeerConnectionStatsReady(final StatsReport[] reports);

    void onPeerConnectionError(final String description);

    void onPeerConnectionCreated();

    void onIceGatheringCompleted();

    void onFileRequest(int device, String filename);

    void onIntercom(final boolean enabled);

    void onHeartBeat();
}
