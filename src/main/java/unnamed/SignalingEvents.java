package unnamed;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Events of the signalling channel (AppRtcClient).
 */
public interface SignalingEvents {
    void onConnectedToRoom();

    void onRemoteDescription(final SessionDescription sdp);

    void onRemoteIceCandidate(final IceCandidate candidate);

    /**
     * Candidates the remote side withdrew, passed together in one array.
     */
    void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates);

    void onChannelClose();

    void onChannelError(final String description);

    /**
     * Called on each heartbeat of the channel.
     */
    void onRtcHeartBeat();
}
