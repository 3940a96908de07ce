// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs one sender and one receiver for a media type with a direction and a mid set from package
 * code; stop marks it stopped and sets the direction to STOPPED.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;

        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, new ArrayList<>()); }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
        }

        RtpTransceiverDirection getDirection() { return direction; }

        List<String> getStreamIds() { return streamIds; }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    private String mid;
    private boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver,
            RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public String getMid() { return mid; }

    void setMid(String mid) { this.mid = mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public boolean isStopped() { return stopped; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    public void stop() {
        stopped = true;
        direction = RtpTransceiverDirection.STOPPED;
    }

    public void dispose() { }
}
