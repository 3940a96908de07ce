/*
 * Callback contract for a WebRTC peer connection: local SDP and ICE candidates to send out, ICE
 * connection state, creation, closing, stats, errors, remote audio samples, and data channel
 * messages and state. onGetAudioMuteStatus is the only method that returns a value, so the
 * implementer answers a query there rather than just receiving an event.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.audio.JavaAudioDeviceModule;

public interface PeerConnectionEvents2 {
    void onLocalDescription(final SessionDescription sdp);

    void onIceCandidate(final IceCandidate candidate);

    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionCreated();

    void onPeerConnectionStatsReady(final StatsReport[] reports);

    void onPeerConnectionError(final String description);

    boolean onGetAudioMuteStatus();

    void onRemoteAudioSampleReady(JavaAudioDeviceModule.AudioSamples audioSamples);

    void onDataChannelString(final String msg);

    void onDataChannelBinary(final ByteBuffer buffer);

    void onDataChannelStateChange(final DataChannel.State dcState);

}
