// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls.
//
// How peers of one run connect: every PeerConnection gets an id, and each SDP it creates names
// that id ("a=x-standin-peer:<id>"). The app carries offers, answers and candidates through its own
// signalling. setRemoteDescription resolves the named peer; once both peers have a local and a
// remote description naming each other, they connect: ICE goes CHECKING then CONNECTED on both,
// data channels are paired and opened (the other side gets onDataChannel), and each sent track is
// linked to a receiving track of the same kind on the other side (onAddTrack/onTrack there), so
// frames a capturer gives to a VideoSource reach the remote VideoTrack's sinks, and the microphone
// buffers the sending side's audio device module records reach the receiving side's audio device
// module, which plays them (see JavaAudioDeviceModule). close() ends the
// link: the other side sees ICE DISCONNECTED and its data channels close. Observer callbacks run
// on one signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) { }

        default void onConnectionChange(PeerConnectionState newState) { }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }

        default void onTrack(RtpTransceiver transceiver) { }
    }

    public static class IceServer {
        @Deprecated public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;
        public final String hostname;

        @Deprecated
        public IceServer(String uri) {
            this(uri, "", "");
        }

        @Deprecated
        public IceServer(String uri, String username, String password) {
            this(uri, Collections.singletonList(uri), username, password, TlsCertPolicy.TLS_CERT_POLICY_SECURE, "");
        }

        private IceServer(String uri, List<String> urls, String username, String password,
                TlsCertPolicy tlsCertPolicy, String hostname) {
            if (uri == null || urls == null || urls.isEmpty()) {
                throw new IllegalArgumentException("uri == null || urls == null || urls.isEmpty()");
            }
            this.uri = uri;
            this.urls = urls;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
            this.hostname = hostname;
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "] [" + tlsCertPolicy + "] [" + hostname + "]";
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;
            private String hostname = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public Builder setHostname(String hostname) {
                this.hostname = hostname;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls.get(0), urls, username, password, tlsCertPolicy, hostname);
            }
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public int iceConnectionReceivingTimeout = -1;
        public int iceBackupCandidatePairPingInterval = -1;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public boolean enableDtlsSrtp = true;
        public boolean enableCpuOveruseDetection = true;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final AtomicLong NEXT_TRACK_ID = new AtomicLong(1);
    private static final Object LINK_LOCK = new Object();
    private static final Pattern PEER_LINE = Pattern.compile("a=x-standin-peer:(\\S+)");

    private final String pcId;
    private final Observer observer;
    private final JavaAudioDeviceModule audioDeviceModule;
    /**
     * The configuration is stored but never read. ICE servers, transport and bundle policies and
     * every other RTCConfiguration field have no effect in this stub, whereas WebRTC uses them to
     * gather candidates and set up transports.
     */
    private final RTCConfiguration configuration;
    private final Executor executor = PeerConnectionFactory.signalingExecutor();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile String remotePeerId;
    private PeerConnection linkedPeer;
    private volatile boolean closed;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean audioPlayout = true;
    private boolean audioRecording = true;
    private long statsTimeMs;
    private final Map<String, Long> statsCounters = new ConcurrentHashMap<>();

    PeerConnection(RTCConfiguration configuration, Observer observer, JavaAudioDeviceModule audioDeviceModule) {
        this.pcId = "pc" + NEXT_ID.getAndIncrement();
        this.configuration = configuration;
        this.observer = observer;
        this.audioDeviceModule = audioDeviceModule;
        REGISTRY.put(pcId, this);
    }

    // ---- SDP ----

    private String buildSdp(SessionDescription.Type type, List<IceCandidate> candidates) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n");
        b.append("o=- ").append(pcId.substring(2)).append(" 2 IN IP4 127.0.0.1\r\n");
        b.append("s=-\r\nt=0 0\r\n");
        b.append("a=x-standin-peer:").append(pcId).append("\r\n");
        int mid = 0;
        for (RtpTransceiver t : transceivers) {
            String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
            String payload = "video".equals(kind) ? "96 97 98" : "111 103";
            b.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n");
            b.append("c=IN IP4 0.0.0.0\r\n");
            b.append("a=mid:").append(mid).append("\r\n");
            if ("video".equals(kind)) {
                b.append("a=rtpmap:96 VP8/90000\r\na=rtpmap:97 VP9/90000\r\na=rtpmap:98 H264/90000\r\n");
            } else {
                b.append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n");
            }
            b.append("a=").append(directionAttr(t)).append("\r\n");
            t.setMid(Integer.toString(mid));
            mid++;
        }
        if (!dataChannels.isEmpty() || type == SessionDescription.Type.ANSWER) {
            b.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            b.append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
        }
        for (IceCandidate c : candidates) {
            b.append("a=").append(c.sdp).append("\r\n");
        }
        return b.toString();
    }

    private static String directionAttr(RtpTransceiver t) {
        switch (t.getDirection()) {
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: return "inactive";
            default: return "sendrecv";
        }
    }

    private IceCandidate hostCandidate() {
        return new IceCandidate("0", 0, "candidate:" + pcId.substring(2)
                + " 1 udp 2122260223 127.0.0.1 " + (40000 + Integer.parseInt(pcId.substring(2)) % 20000)
                + " typ host generation 0");
    }

    /**
     * The MediaConstraints argument is ignored here and in createAnswer, whereas WebRTC applies
     * options such as offer-to-receive or ICE restart from it.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        executor.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    buildSdp(SessionDescription.Type.OFFER, Collections.emptyList())));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        executor.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    buildSdp(SessionDescription.Type.ANSWER, Collections.emptyList())));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        executor.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            // Any description type other than OFFER gives STABLE, and the call is accepted in any
            // signalling state. WebRTC rejects a description set in the wrong state and moves to a
            // PRANSWER state for a provisional answer. The same holds for setRemoteDescription.
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            // WebRTC gathers real candidates asynchronously and may trickle several. Here exactly
            // one loopback host candidate is reported, synchronously and only for the first local
            // description, and it is appended to the stored local description.
            if (iceGatheringState == IceGatheringState.NEW) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                IceCandidate candidate = hostCandidate();
                observer.onIceCandidate(candidate);
                localDescription = new SessionDescription(sdp.type, sdp.description + "a=" + candidate.sdp + "\r\n");
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            tryConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        executor.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            // Only SDP built by this stub carries the peer line, so a description produced by real
            // WebRTC or written by hand fails here. No other part of the SDP is parsed or checked.
            Matcher m = PEER_LINE.matcher(sdp.description == null ? "" : sdp.description);
            if (!m.find()) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription: no peer");
                return;
            }
            remoteDescription = sdp;
            remotePeerId = m.group(1);
            sdpObserver.onSetSuccess();
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            tryConnect();
        });
    }

    public SessionDescription getLocalDescription() { return localDescription; }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    private void changeSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null) return false;
        // Candidates are only stored and play no part in connecting here. There is also no check
        // for a remote description, which WebRTC requires before it accepts a candidate.
        remoteCandidates.add(candidate);
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        if (closed) return false;
        for (IceCandidate c : candidates) remoteCandidates.remove(c);
        return true;
    }

    // ---- media ----

    private static MediaStreamTrack.MediaType typeOf(MediaStreamTrack track) {
        return MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack sendTrack,
            RtpTransceiver.RtpTransceiverDirection direction) {
        String rid = "remote" + NEXT_TRACK_ID.getAndIncrement();
        MediaStreamTrack receiveTrack = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(rid, null) : new AudioTrack(rid, null);
        if (receiveTrack instanceof AudioTrack) ((AudioTrack) receiveTrack).playout = audioDeviceModule;
        RtpTransceiver t = new RtpTransceiver(type, new RtpSender("sender" + rid, sendTrack),
                new RtpReceiver("receiver" + rid, receiveTrack), direction);
        transceivers.add(t);
        return t;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.emptyList());
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        // Unlike WebRTC, adding a track or a data channel never fires onRenegotiationNeeded. Media
        // is linked only inside tryConnect, which returns early once the pair is linked, so a
        // track added after connecting never reaches the other side, even after a new offer and
        // answer.
        RtpTransceiver t = newTransceiver(typeOf(track), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        t.getSender().setStreams(streamIds);
        return t.getSender();
    }

    public boolean removeTrack(RtpSender sender) {
        // Only the sender's track is cleared. The transceiver keeps its direction and no
        // renegotiation is signalled, whereas WebRTC also stops sending on that transceiver and
        // fires onRenegotiationNeeded.
        sender.setTrack(null, false);
        return true;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = newTransceiver(typeOf(track), track,
                init != null ? init.getDirection() : RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        if (init != null) t.getSender().setStreams(init.getStreamIds());
        return t;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return newTransceiver(mediaType, null,
                init != null ? init.getDirection() : RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
    }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public List<RtpSender> getSenders() {
        List<RtpSender> list = new ArrayList<>();
        for (RtpTransceiver t : transceivers) list.add(t.getSender());
        return list;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> list = new ArrayList<>();
        for (RtpTransceiver t : transceivers) list.add(t.getReceiver());
        return list;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(label, init);
        dataChannels.add(dc);
        // On a linked pair, a new channel is paired and opened on the signalling thread without
        // any offer/answer exchange, and the other side gets onDataChannel directly.
        synchronized (LINK_LOCK) {
            if (linkedPeer != null) {
                final PeerConnection peer = linkedPeer;
                executor.execute(() -> pairChannel(dc, peer));
            }
        }
        return dc;
    }

    /**
     * Both audio flags are only stored and never read in this class, whereas WebRTC uses them to
     * turn audio playout and recording on or off.
     */
    public void setAudioPlayout(boolean playout) { audioPlayout = playout; }

    public void setAudioRecording(boolean recording) { audioRecording = recording; }

    /**
     * All three values are ignored and success is always reported, whereas WebRTC applies them as
     * send bitrate limits.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) { return true; }

    // ---- connecting ----

    private void tryConnect() {
        PeerConnection peer;
        synchronized (LINK_LOCK) {
            // A link forms once, when the second peer of the pair has both descriptions, and needs
            // no ICE candidate or server. A later offer/answer on a linked pair returns here
            // without relinking.
            if (linkedPeer != null || closed || localDescription == null || remotePeerId == null) return;
            peer = REGISTRY.get(remotePeerId);
            if (peer == null || peer.closed || peer.localDescription == null
                    || !pcId.equals(peer.remotePeerId) || peer.linkedPeer != null) {
                return;
            }
            linkedPeer = peer;
            peer.linkedPeer = this;
        }
        // Runs on the signalling thread already.
        setIceState(IceConnectionState.CHECKING);
        peer.setIceState(IceConnectionState.CHECKING);
        linkMedia(this, peer);
        linkMedia(peer, this);
        for (DataChannel dc : dataChannels) pairChannel(dc, peer);
        for (DataChannel dc : peer.dataChannels) peer.pairChannel(dc, this);
        setIceState(IceConnectionState.CONNECTED);
        peer.setIceState(IceConnectionState.CONNECTED);
    }

    private void pairChannel(DataChannel dc, PeerConnection peer) {
        if (dc.isPaired() || dc.state() == DataChannel.State.CLOSED) return;
        DataChannel other = null;
        for (DataChannel candidate : peer.dataChannels) {
            if (!candidate.isPaired() && candidate.init().negotiated && dc.init().negotiated
                    && candidate.id() == dc.id()) {
                other = candidate;
                break;
            }
        }
        boolean announce = other == null;
        if (other == null) {
            other = new DataChannel(dc.label(), dc.init());
            peer.dataChannels.add(other);
        }
        dc.pair(other);
        other.pair(dc);
        if (announce) peer.observer.onDataChannel(other);
        dc.setState(DataChannel.State.OPEN);
        other.setState(DataChannel.State.OPEN);
    }

    private static void linkMedia(PeerConnection from, PeerConnection to) {
        List<RtpTransceiver> used = new ArrayList<>();
        for (RtpTransceiver t : from.transceivers) {
            MediaStreamTrack track = t.getSender().track();
            if (track == null || t.getDirection() == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    || t.getDirection() == RtpTransceiver.RtpTransceiverDirection.INACTIVE) {
                continue;
            }
            RtpTransceiver target = null;
            for (RtpTransceiver r : to.transceivers) {
                if (r.getMediaType() == t.getMediaType() && !used.contains(r)
                        && r.getDirection() != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) {
                    target = r;
                    break;
                }
            }
            if (target == null) {
                target = to.newTransceiver(t.getMediaType(), null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            }
            used.add(target);
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).linkRemote((VideoTrack) target.getReceiver().track());
            } else {
                ((AudioTrack) track).linkRemote((AudioTrack) target.getReceiver().track());
            }
            MediaStream stream = new MediaStream(t.getSender().getStreams().isEmpty() ? "stream"
                    : t.getSender().getStreams().get(0));
            if (target.getReceiver().track() instanceof VideoTrack) {
                stream.addTrack((VideoTrack) target.getReceiver().track());
            } else {
                stream.addTrack((AudioTrack) target.getReceiver().track());
            }
            to.observer.onAddTrack(target.getReceiver(), new MediaStream[] {stream});
            to.observer.onTrack(target);
        }
    }

    private static void unlinkMedia(PeerConnection from, PeerConnection to) {
        for (RtpTransceiver t : from.transceivers) {
            if (t.getSender().track() instanceof VideoTrack) {
                for (RtpTransceiver r : to.transceivers) {
                    if (r.getReceiver().track() instanceof VideoTrack) {
                        ((VideoTrack) t.getSender().track()).unlinkRemote((VideoTrack) r.getReceiver().track());
                    }
                }
            } else if (t.getSender().track() instanceof AudioTrack) {
                for (RtpTransceiver r : to.transceivers) {
                    if (r.getReceiver().track() instanceof AudioTrack) {
                        ((AudioTrack) t.getSender().track()).unlinkRemote((AudioTrack) r.getReceiver().track());
                    }
                }
            }
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceConnectionState == state) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
        observer.onStandardizedIceConnectionChange(state);
        PeerConnectionState pcState;
        switch (state) {
            case CHECKING: pcState = PeerConnectionState.CONNECTING; break;
            case CONNECTED: case COMPLETED: pcState = PeerConnectionState.CONNECTED; break;
            case DISCONNECTED: pcState = PeerConnectionState.DISCONNECTED; break;
            case FAILED: pcState = PeerConnectionState.FAILED; break;
            case CLOSED: pcState = PeerConnectionState.CLOSED; break;
            default: pcState = PeerConnectionState.NEW; break;
        }
        if (connectionState != pcState) {
            connectionState = pcState;
            observer.onConnectionChange(pcState);
        }
        if (state == IceConnectionState.CONNECTED) observer.onIceConnectionReceivingChange(true);
    }

    public IceConnectionState iceConnectionState() { return iceConnectionState; }

    public PeerConnectionState connectionState() { return connectionState; }

    public SignalingState signalingState() { return signalingState; }

    public IceGatheringState iceGatheringState() { return iceGatheringState; }

    // ---- stats ----

    /** Legacy stats built from what really passed: frames per track, data-channel bytes. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) return false;
        executor.execute(() -> statsObserver.onComplete(buildStats(track)));
        return true;
    }

    private long delta(String key, long value) {
        Long before = statsCounters.put(key, value);
        return before == null ? value : value - before;
    }

    private StatsReport[] buildStats(MediaStreamTrack onlyTrack) {
        long now = System.currentTimeMillis();
        // WebRTC reports its own measured rates. Here a rate is the count since the previous call
        // divided by the seconds since that call, and the first call assumes one second, so 90
        // frames sent so far give googFrameRateSent 90.
        double seconds = statsTimeMs == 0 ? 1.0 : Math.max(0.001, (now - statsTimeMs) / 1000.0);
        statsTimeMs = now;
        List<StatsReport> reports = new ArrayList<>();
        long sentBytes = 0;
        long receivedBytes = 0;
        long sentVideoBits = 0;
        int n = 0;
        // Only video tracks get ssrc reports, unlike WebRTC's legacy stats, which also report
        // audio. The CPU and bandwidth limitation values are fixed at false, and byte totals cover
        // video and data channels only.
        for (RtpTransceiver t : transceivers) {
            n++;
            MediaStreamTrack sent = t.getSender().track();
            if (sent instanceof VideoTrack && (onlyTrack == null || onlyTrack == sent) && linkedPeer != null) {
                VideoTrack v = (VideoTrack) sent;
                long frames = delta("sf" + n, v.frames);
                long bytes = delta("sb" + n, v.bytes);
                sentBytes += v.bytes;
                sentVideoBits += bytes * 8;
                reports.add(new StatsReport("ssrc_" + n + "_send", "ssrc", now, new StatsReport.Value[] {
                        new StatsReport.Value("googTrackId", v.id()),
                        new StatsReport.Value("mediaType", "video"),
                        new StatsReport.Value("googFrameWidthSent", Integer.toString(v.lastWidth)),
                        new StatsReport.Value("googFrameHeightSent", Integer.toString(v.lastHeight)),
                        new StatsReport.Value("googFrameRateSent", Long.toString(Math.round(frames / seconds))),
                        new StatsReport.Value("bytesSent", Long.toString(v.bytes)),
                        new StatsReport.Value("googCpuLimitedResolution", "false"),
                        new StatsReport.Value("googBandwidthLimitedResolution", "false")}));
            }
            MediaStreamTrack received = t.getReceiver().track();
            if (received instanceof VideoTrack && ((VideoTrack) received).frames > 0
                    && (onlyTrack == null || onlyTrack == received)) {
                VideoTrack v = (VideoTrack) received;
                long frames = delta("rf" + n, v.frames);
                receivedBytes += v.bytes;
                reports.add(new StatsReport("ssrc_" + n + "_recv", "ssrc", now, new StatsReport.Value[] {
                        new StatsReport.Value("googTrackId", v.id()),
                        new StatsReport.Value("mediaType", "video"),
                        new StatsReport.Value("googFrameWidthReceived", Integer.toString(v.lastWidth)),
                        new StatsReport.Value("googFrameHeightReceived", Integer.toString(v.lastHeight)),
                        new StatsReport.Value("googFrameRateReceived", Long.toString(Math.round(frames / seconds))),
                        new StatsReport.Value("googFrameRateOutput", Long.toString(Math.round(frames / seconds))),
                        new StatsReport.Value("bytesReceived", Long.toString(v.bytes))}));
            }
        }
        for (DataChannel dc : dataChannels) {
            sentBytes += dc.bytesSent;
            receivedBytes += dc.bytesReceived;
        }
        reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                new StatsReport.Value("googTransmitBitrate", Long.toString(Math.round(sentVideoBits / seconds))),
                new StatsReport.Value("googActualEncBitrate", Long.toString(Math.round(sentVideoBits / seconds)))}));
        reports.add(new StatsReport("Conn-0", "googCandidatePair", now, new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", Boolean.toString(linkedPeer != null)),
                new StatsReport.Value("bytesSent", Long.toString(sentBytes)),
                new StatsReport.Value("bytesReceived", Long.toString(receivedBytes))}));
        return reports.toArray(new StatsReport[0]);
    }

    // ---- teardown ----

    public void close() {
        PeerConnection peer;
        synchronized (LINK_LOCK) {
            if (closed) return;
            closed = true;
            peer = linkedPeer;
            linkedPeer = null;
            if (peer != null) peer.linkedPeer = null;
        }
        REGISTRY.remove(pcId);
        if (peer != null) {
            unlinkMedia(this, peer);
            unlinkMedia(peer, this);
            final PeerConnection p = peer;
            executor.execute(() -> p.setIceState(IceConnectionState.DISCONNECTED));
        }
        for (DataChannel dc : dataChannels) dc.close();
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        for (RtpTransceiver t : transceivers) {
            if (t.getReceiver().track() != null) t.getReceiver().track().dispose();
        }
        transceivers.clear();
        dataChannels.clear();
    }
}
