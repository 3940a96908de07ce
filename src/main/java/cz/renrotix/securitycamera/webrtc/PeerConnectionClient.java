/*
 * Runs one side of a two-peer WebRTC call, either a monitor that offers, opens the data channel
 * and receives video and audio, or a camera that answers, sends its capture and microphone and
 * obeys text commands. The side is fixed by which events object the constructor receives, and
 * every callback picks the camera events first, then the monitor events. Public methods queue
 * their work on one static single-thread executor, so the fields are read and written there in
 * submission order. Setup runs createPeerConnectionFactory, then createPeerConnection, then
 * createOffer or createAnswer. Remote ICE candidates are queued until the session descriptions are
 * set, and closeInternal tears everything down in dependency order.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

import unnamed.CameraSettingsManager;
import unnamed.DispatchRunnable4;
import unnamed.Log2;
import unnamed.NightVisionVideoProcessor;
import unnamed.PeerConnectionEvents;
import unnamed.PeerConnectionEvents2;
import unnamed.RefreshTask;
import unnamed.RtcOffer;

/**
 * Peer connection client of an RTC call, on both sides.
 * <p>
 * Monitor side (events {@link PeerConnectionEvents2}): creates the offer and the data channel,
 * receives the camera's video into the remote sinks and its audio, and sends intercom audio.
 * Camera side (events {@link PeerConnectionEvents} plus the camera configuration): answers, sends
 * the capturer's video and the microphone, and obeys the monitor's data-channel commands (torch,
 * night vision, zoom and drag, camera switch, intercom, heartbeat, file requests).
 * <p>
 * All work runs on one executor thread, one step at a time.
 */
public class PeerConnectionClient {
    // CamRtcCall picks the sent video stats by this id.
    public static final String VIDEO_TRACK_ID = "ARDAMSv0C";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_TYPE = "video";
    /**
     * Label given to the channel the monitor creates; the camera accepts whatever channel
     * onDataChannel hands it and never checks this label.
     */
    private static final String DATA_CHANNEL_LABEL = "ApprtcDemo data";
    private static final String STREAM_ID = "ARDAMS";
    /**
     * 16 * 1024 = 16384 bytes per binary message, so a 40000-byte file goes out as 16384, 16384
     * and 7232 bytes.
     */
    private static final int FILE_CHUNK_SIZE = 16 * 1024;
    /**
     * Factor from kbps to bps for RtpParameters.Encoding.maxBitrateBps, which takes bits per
     * second.
     */
    private static final int BPS_IN_KBPS = 1000;

    /**
     * Static, so every client in the process shares this one thread. Tasks from all instances run
     * strictly one after another in submission order, which is why most fields need no locking. A
     * task that blocks, such as sendChunk waiting for buffer space, also stalls every other queued
     * step.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents cameraEvents;
    private final PeerConnectionEvents2 monitorEvents;
    private final CameraSettingsManager camHwConfig;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * The timer has its own thread, so stats requests start off the executor. Once cancelled by
     * close or by a disable call, this Timer accepts no new tasks.
     */
    private final Timer statsTimer = new Timer();
    /**
     * Monitor that sendChunk waits on; the data channel observer's onBufferedAmountChange and
     * onStateChange call notifyAll on it to wake that wait.
     */
    private final Object bufferLock = new Object();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private JavaAudioDeviceModule audioDeviceModule;
    private AudioSource audioSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private NightVisionVideoProcessor nightVisionProcessor;
    private VideoCapturer videoCapturer;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private RtpSender localVideoSender;
    private DataChannel dataChannel;
    /**
     * First description produced by createOffer or createAnswer. It is set once, a second
     * onCreateSuccess is reported as an error, and it is what notifyLocalDescription hands to the
     * events.
     */
    private SessionDescription localSdp;
    /**
     * Non-null means remote candidates are held back. It is created in
     * createPeerConnectionInternal and set to null by drainCandidates, after which candidates go
     * straight to the peer connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Sinks attached to the remote video track, either during creation or later in onAddTrack. It
     * is never null once createPeerConnection has run.
     */
    private List<VideoSink> remoteSinks;
    /**
     * Chooses how SDPObserver.onSetSuccess reads each success. It is set from the side in
     * createPeerConnectionInternal and again by createOffer or createAnswer.
     */
    private boolean isInitiator;
    /**
     * Once reportError sets it, most queued steps return early without touching the peer
     * connection. Only createPeerConnectionFactoryInternal clears it.
     */
    private boolean isError;
    private boolean videoCapturerStopped;
    /**
     * Remembered so that createAudioTrack starts a track made after setAudioEnabled(false) as
     * disabled.
     */
    private boolean enableAudio = true;
    /**
     * Remembered so a remote video track found during creation starts with the last
     * setRemoteVideoEnabled value.
     */
    private boolean renderVideo = true;
    private boolean audioMute;
    private boolean nightVisionOn;
    /**
     * Current capture format, taken from the parameters and replaced by changeCaptureFormat.
     * createVideoTrack starts capture with it, and the night vision processor is sized from it.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    /**
     * Written on the caller's thread by close(int) and read later by closeInternal on the
     * executor, which reports it to the camera events only.
     */
    private int closeReason;

    // Camera state reported to the monitor (camera side only).
    private int camerasCount;
    private int currentCameraNo;
    /**
     * Camera state sent to the monitor. It is built in onCameraOpened and updated by torch and
     * zoom callbacks, and until it exists sendCameraStarted sends nothing.
     */
    private CameraVideoCapturer.StartupValues camStates;

    /**
     * Data channel parameters.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        /**
         * The values are copied one for one into DataChannel.Init when the monitor creates the
         * channel. Passing no parameters object at all disables the data channel on both sides.
         */
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Peer connection parameters.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean audioCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final DataChannelParameters dataChannelParameters;
        public final boolean intercomEnabled;
        public final int remoteAppCode;
        public final boolean sdpWithCandidates;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean audioCallEnabled, boolean loopback,
                boolean tracing, int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                boolean enableRtcEventLog, DataChannelParameters dataChannelParameters,
                boolean intercomEnabled, int remoteAppCode) {
            // Same as the full constructor with sdpWithCandidates set to false.
            this(videoCallEnabled, audioCallEnabled, loopback, tracing, videoWidth, videoHeight, videoFps,
                    videoMaxBitrate, videoCodec, videoCodecHwAcceleration, videoFlexfecEnabled,
                    audioStartBitrate, audioCodec, noAudioProcessing, aecDump, saveInputAudioToFile,
                    useOpenSLES, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS,
                    disableWebRtcAGCAndHPF, enableRtcEventLog, dataChannelParameters, intercomEnabled,
                    remoteAppCode, false);
        }

        public PeerConnectionParameters(boolean videoCallEnabled, boolean audioCallEnabled, boolean loopback,
                boolean tracing, int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                boolean enableRtcEventLog, DataChannelParameters dataChannelParameters,
                boolean intercomEnabled, int remoteAppCode, boolean sdpWithCandidates) {
            this.videoCallEnabled = videoCallEnabled;
            this.audioCallEnabled = audioCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
            this.intercomEnabled = intercomEnabled;
            this.remoteAppCode = remoteAppCode;
            this.sdpWithCandidates = sdpWithCandidates;
        }
    }

    /**
     * Monitor side client.
     */
    public PeerConnectionClient(Context appContext, EglBase eglBase,
            PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents2 events) {
        // Passes null camera configuration and camera events, so every camera-only branch, such as
        // createVideoTrack's processor setup, is skipped.
        this(appContext, eglBase, peerConnectionParameters, null, null, events);
    }

    /**
     * Camera side client.
     */
    public PeerConnectionClient(Context appContext, EglBase eglBase,
            PeerConnectionParameters peerConnectionParameters, CameraSettingsManager camHwConfig,
            PeerConnectionEvents events) {
        // Monitor events are null, so data channel text is handled by onCameraCommand and the
        // monitor-only callbacks stay silent.
        this(appContext, eglBase, peerConnectionParameters, camHwConfig, events, null);
    }

    /**
     * The side follows from which events object is non-null; callbacks test cameraEvents first.
     */
    private PeerConnectionClient(Context appContext, EglBase eglBase,
            PeerConnectionParameters peerConnectionParameters, CameraSettingsManager camHwConfig,
            PeerConnectionEvents cameraEvents, PeerConnectionEvents2 monitorEvents) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.camHwConfig = camHwConfig;
        this.cameraEvents = cameraEvents;
        this.monitorEvents = monitorEvents;
        this.videoWidth = peerConnectionParameters.videoWidth;
        this.videoHeight = peerConnectionParameters.videoHeight;
        this.videoFps = peerConnectionParameters.videoFps;
        // On the camera the flag passed in the intercom slot is the night vision to start with.
        this.nightVisionOn = cameraEvents != null && peerConnectionParameters.intercomEnabled;
    }

    /**
     * Gives other classes the shared executor, so their work can run in order with this client's
     * steps.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    // ---------------------------------------------------------------------------------------
    // Public API, every step runs on the executor.

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // Thrown on the caller's thread once the factory exists. The factory itself is only
        // assigned when the queued step runs.
        if (factory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }
        // Queued first so that the peer connection step submitted later on the same executor finds
        // the factory built.
        executor.execute(() -> createPeerConnectionFactoryInternal(options));
    }

    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
            final VideoCapturer videoCapturer, final RtcOffer signalingParameters) {
        if (peerConnectionParameters == null) {
            Log2.rootTree.e("Creating peer connection without initializing factory.");
            return;
        }
        // Stored on the caller's thread before queuing, so createPeerConnectionInternal reads
        // them. A null sink list becomes an empty one, letting the loops over remoteSinks run
        // without checks.
        this.remoteSinks = remoteSinks != null ? remoteSinks : new ArrayList<>();
        this.videoCapturer = videoCapturer;
        executor.execute(() -> {
            try {
                // Any exception goes through reportError, which sets isError once the error task
                // runs. The offer, answer and SDP steps queued after that then do nothing.
                createPeerConnectionInternal(signalingParameters);
            } catch (Exception e) {
                reportError("Failed to create peer connection: " + e.getMessage());
                Log2.rootTree.e(e, "Failed to create peer connection");
            }
        });
    }

    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Log2.rootTree.d("PC Create OFFER");
                // Overrides the side-based value set during creation. onSetSuccess uses it to
                // decide whether a success is for the local or the remote description.
                isInitiator = true;
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void createAnswer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Log2.rootTree.d("PC create ANSWER");
                isInitiator = false;
                peerConnection.createAnswer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            Log2.rootTree.d("Set remote SDP.");
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                // Until the descriptions are in place the candidate is only stored.
                // drainCandidates later adds the stored ones in arrival order, and after that the
                // list is null and candidates are added at once.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            // Drain the queued remote candidates if there is any so that they are processed in
            // the proper order.
            drainCandidates();
            peerConnection.removeIceCandidates(candidates);
        });
    }

    public SessionDescription getLocalDescription() {
        // Reads the field once, so the null check and the call use the same reference even if
        // close runs on the executor meanwhile. It falls back to the created localSdp when there
        // is no peer connection or it has no local description yet.
        PeerConnection pc = peerConnection;
        SessionDescription sdp = pc != null ? pc.getLocalDescription() : null;
        return sdp != null ? sdp : localSdp;
    }

    public void close() {
        close(0);
    }

    public void close(int disconnectionReason) {
        // Stored before queuing closeInternal, which reports it. A later close call before the
        // queued one runs replaces the reason; close() passes 0.
        closeReason = disconnectionReason;
        executor.execute(this::closeInternal);
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                // Starts at once and repeats every periodMs milliseconds on the timer's thread.
                // The catch logs the exceptions schedule can throw, such as IllegalStateException
                // once the timer has been cancelled, or IllegalArgumentException for a period that
                // is not positive.
                statsTimer.schedule(new RefreshTask(this), 0, periodMs);
            } catch (Exception e) {
                Log2.rootTree.e(e, "Can not schedule statistics timer");
            }
        } else {
            statsTimer.cancel();
        }
    }

    public void setAudioEnabled(final boolean enable) {
        // Runs on the executor as a DispatchRunnable4 built with this client, the flag and the
        // selector 0; the video and remote video setters below pass 1 and 2.
        executor.execute(new DispatchRunnable4(this, enable, 0));
    }

    public void setVideoEnabled(final boolean enable) {
        executor.execute(new DispatchRunnable4(this, enable, 1));
    }

    public void setRemoteVideoEnabled(final boolean enable) {
        executor.execute(new DispatchRunnable4(this, enable, 2));
    }

    /**
     * Mutes the remote audio (the camera's sound on the monitor).
     */
    public void setAudioMute(final boolean mute) {
        executor.execute(() -> {
            // Kept so that a remote audio track attached later in onAddTrack also starts muted.
            // The monitor's createPeerConnectionInternal replaces this value with
            // onGetAudioMuteStatus.
            audioMute = mute;
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(!mute);
            }
            if (audioDeviceModule != null) {
                // Besides disabling the track, the speaker output of the audio device module is
                // muted too.
                audioDeviceModule.setSpeakerMute(mute);
            }
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        executor.execute(() -> {
            // Needs video enabled, no error and a capturer, so the monitor, which has no capturer,
            // always takes this branch.
            if (!peerConnectionParameters.videoCallEnabled || isError || videoCapturer == null) {
                Log2.rootTree.e("Failed to change capture format. Video: %1$s. Error : %2$s",
                        peerConnectionParameters.videoCallEnabled, isError);
                return;
            }
            Log2.rootTree.d("changeCaptureFormat: %1$dx%2$d@%3$d", width, height, framerate);
            videoWidth = width;
            videoHeight = height;
            videoFps = framerate;
            // Capture is not restarted. The video source adapts the frames it delivers, for
            // example from 1280x720 at 30 fps down to 640x360 at 15 fps, and the stored values
            // size any later createVideoTrack.
            videoSource.adaptOutputFormat(width, height, framerate);
        });
    }

    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(() -> {
            if (peerConnection == null || localVideoSender == null || isError) {
                return;
            }
            Log2.rootTree.d("Requested max video bitrate: %s", maxBitrateKbps);
            RtpParameters parameters = localVideoSender.getParameters();
            // Before negotiation the sender has no encodings. The request is then dropped, not
            // retried, so the caller must set the bitrate again after negotiation.
            if (parameters.encodings.size() == 0) {
                Log2.rootTree.w("RtpParameters are not ready.");
                return;
            }
            // Every encoding gets the same cap: 1500 kbps becomes 1500000 bps, and null lifts the
            // limit.
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Null value means no limit.
                encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
            }
            if (!localVideoSender.setParameters(parameters)) {
                Log2.rootTree.e("RtpSender.setParameters failed.");
            }
        });
    }

    public void sendOverDataChannel(final String message) {
        executor.execute(() -> {
            // Messages sent before the channel opens or after it closes are only logged and lost;
            // nothing is buffered for later.
            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                Log2.rootTree.d("Data channel not open, dropping: %s", message);
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
            // Sent with binary false, so the receiver's onMessage treats it as text and decodes it
            // as UTF-8.
            dataChannel.send(new DataChannel.Buffer(data, false));
        });
    }

    /**
     * Sends a file to the monitor: a JSON header with its name, type and size, then the content
     * in binary chunks.
     */
    public void sendFileOverDataChannel(final File file, final int fileType) {
        executor.execute(() -> {
            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                Log2.rootTree.e("Data channel not open, cannot send file %s", file.getName());
                return;
            }
            // The header goes as a text message, so the monitor gets it through
            // onDataChannelString before the binary chunks arrive through onDataChannelBinary. Its
            // size is the file length read now.
            JSONObject header = new JSONObject();
            try {
                header.put("fileName", file.getName());
                header.put("type", fileType);
                header.put("size", file.length());
            } catch (JSONException e) {
                return;
            }
            dataChannel.send(new DataChannel.Buffer(
                    ByteBuffer.wrap(header.toString().getBytes(StandardCharsets.UTF_8)), false));
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] chunk = new byte[FILE_CHUNK_SIZE];
                int read;
                // read returns -1 at end of file, and a return of 0 would also end the loop. Each
                // chunk is copied into its own buffer of exactly read bytes, so the last, shorter
                // chunk carries no stale bytes from the shared array.
                while ((read = in.read(chunk)) > 0) {
                    ByteBuffer data = ByteBuffer.allocate(read);
                    data.put(chunk, 0, read);
                    data.flip();
                    // A chunk that cannot be sent stops the transfer; the monitor then has the
                    // header and only part of the content.
                    if (!sendChunk(dataChannel, data)) {
                        Log2.rootTree.e("Cannot send whole file %s", file.getName());
                        return;
                    }
                }
                Log2.rootTree.d("File %1$s sent, %2$d bytes", file.getName(), file.length());
            } catch (IOException e) {
                Log2.rootTree.e(e, "Cannot read file %s", file.getName());
            } catch (InterruptedException e) {
                // Restores the interrupt flag after a wait in sendChunk is interrupted, and the
                // transfer ends.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Sends one binary chunk, blocking the executor thread while the channel's send buffer is
     * full. After a refused send it waits until bufferedAmount falls to 0 or the channel leaves
     * OPEN, then retries. It returns false when the channel closes, or when a send is refused
     * while nothing is buffered, since waiting could then never end. The notifyAll calls come
     * straight from the data channel observer, not through the executor, which is what lets them
     * wake this wait.
     */
    private boolean sendChunk(DataChannel channel, ByteBuffer data) throws InterruptedException {
        while (!channel.send(new DataChannel.Buffer(data, true))) {
            // Resets the position so the retry sends the chunk from its first byte again.
            data.rewind();
            synchronized (bufferLock) {
                if (channel.bufferedAmount() == 0) {
                    return false;
                }
                while (channel.bufferedAmount() > 0 && channel.state() == DataChannel.State.OPEN) {
                    bufferLock.wait();
                }
            }
            if (channel.state() != DataChannel.State.OPEN) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the monitor that the requested file is not available.
     */
    public void sendFileErrorOverDataChannel(final String requestedFile, final int fileType) {
        // Built on the caller's thread, with "error" in place of a file name and the requested
        // name under alarmId. Only the send is queued.
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", "error");
            json.put("type", fileType);
            json.put("alarmId", requestedFile);
        } catch (JSONException e) {
            return;
        }
        sendOverDataChannel(json.toString());
    }

    /**
     * Reads the camera count and the current camera from the camera configuration.
     */
    public void initCamsStatesValues() {
        if (camHwConfig == null) {
            return;
        }
        // Reads the configuration on the caller's thread. currentCameraNo is the index that
        // completeStartupValues, sendCameraStarted and the "next" camera switch start from.
        camerasCount = camHwConfig.getCamerasCount();
        currentCameraNo = camHwConfig.getCameraNo();
    }

    /**
     * The capturer has opened a camera: its state is completed from the camera configuration and
     * reported to the monitor.
     */
    public void onCameraOpened(final CameraVideoCapturer.StartupValues values) {
        executor.execute(() -> {
            // Built and sent on the executor. If the data channel is not open yet,
            // sendCameraStarted does nothing, and the channel's onStateChange sends the state once
            // it opens.
            camStates = completeStartupValues(values);
            sendCameraStarted();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Helpers for RefreshTask and DispatchRunnable4.

    public static void triggerStats(PeerConnectionClient client) {
        // Calls getStats straight away on the caller's thread, for example the stats timer's,
        // without going through the executor.
        client.getStats();
    }

    public static void applyAudioEnabled(PeerConnectionClient client, boolean enable) {
        // The flag is stored even without a track, so createAudioTrack applies it to a track made
        // later.
        client.enableAudio = enable;
        if (client.localAudioTrack != null) {
            client.localAudioTrack.setEnabled(enable);
        }
    }

    public static void applyVideoEnabled(PeerConnectionClient client, boolean enable) {
        // No flag is kept here, and createVideoTrack always enables a new track, so this only
        // affects a track that already exists.
        if (client.localVideoTrack != null) {
            client.localVideoTrack.setEnabled(enable);
        }
    }

    public static void applyRemoteVideoEnabled(PeerConnectionClient client, boolean enable) {
        // Stored for createPeerConnectionInternal, which applies it to the remote video track it
        // finds during creation.
        client.renderVideo = enable;
        if (client.remoteVideoTrack != null) {
            client.remoteVideoTrack.setEnabled(enable);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Internals

    private void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
        // A new factory starts without an error, so a client can be set up again after a failed
        // attempt.
        isError = false;
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setEnableInternalTracer(peerConnectionParameters.tracing)
                        .createInitializationOptions());
        // The hardware echo canceller and noise suppressor are used unless the parameters disable
        // them. Decoded remote audio samples are handed to the monitor events only; the camera
        // ignores them.
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
                .setRemoteSamplesReadyCallback(samples -> {
                    if (monitorEvents != null) {
                        monitorEvents.onRemoteAudioSampleReady(samples);
                    }
                })
                .createAudioDeviceModule();
        // The factory uses this audio device module, which closeInternal releases before it
        // disposes the factory.
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
        Log2.rootTree.d("Peer connection factory created.");
    }

    private void createPeerConnectionInternal(RtcOffer signalingParameters) {
        if (factory == null || isError) {
            Log2.rootTree.e("Peerconnection factory is not created");
            return;
        }
        Log2.rootTree.d("Create peer connection.");
        // A new empty list turns queuing on, so candidates from the other peer are held until
        // drainCandidates runs from onSetSuccess.
        queuedRemoteCandidates = new ArrayList<>();
        // Without signaling parameters or ICE servers, an empty list is used, leaving only
        // candidates the device can gather by itself.
        List<PeerConnection.IceServer> iceServers = signalingParameters != null && signalingParameters.iceServers != null
                ? signalingParameters.iceServers : new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // No TCP candidates. All media share one transport through max-bundle with RTCP
        // multiplexed on it, and gathering goes on after the first round, so later candidates
        // still reach onIceCandidate. The certificate key is ECDSA. Unified plan is what the
        // addTrack, addTransceiver and getTransceivers calls below rely on.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
        // The monitor makes the offer, the camera answers it.
        isInitiator = monitorEvents != null;

        // The monitor offers and opens the data channel; the camera gets it in onDataChannel.
        if (monitorEvents != null && peerConnectionParameters.dataChannelParameters != null) {
            // Only the monitor creates the channel, with the label and the copied settings, and
            // registers the same observer the camera attaches in onDataChannel.
            DataChannelParameters dcp = peerConnectionParameters.dataChannelParameters;
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = dcp.ordered;
            init.negotiated = dcp.negotiated;
            init.maxRetransmits = dcp.maxRetransmits;
            init.maxRetransmitTimeMs = dcp.maxRetransmitTimeMs;
            init.id = dcp.id;
            init.protocol = dcp.protocol;
            setDataChannel(peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init));
        }

        // Local audio and video share the one stream id.
        List<String> mediaStreamLabels = Collections.singletonList(STREAM_ID);
        if (peerConnectionParameters.videoCallEnabled) {
            if (videoCapturer != null) {
                localVideoTrack = createVideoTrack(videoCapturer);
                // The sender is kept so that setVideoMaxBitrate can change its encodings later.
                localVideoSender = peerConnection.addTrack(localVideoTrack, mediaStreamLabels);
            } else {
                // The monitor only receives video.
                peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            }
            // We can add the renderers right away because we don't need to wait for an answer to
            // get the remote track.
            remoteVideoTrack = getRemoteVideoTrack();
            // On both sides the video transceiver exists already, so its receiver track can get
            // the sinks now. onAddTrack then skips video because remoteVideoTrack is set.
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(renderVideo);
                for (VideoSink remoteSink : remoteSinks) {
                    remoteVideoTrack.addSink(remoteSink);
                }
            }
        }
        // The monitor sends intercom audio, the camera its microphone.
        if (peerConnectionParameters.audioCallEnabled
                || (monitorEvents != null && peerConnectionParameters.intercomEnabled)) {
            // Audio is added when audio calls are on, or on the monitor when intercom is on. The
            // camera uses intercomEnabled for night vision instead.
            localAudioTrack = createAudioTrack();
            RtpSender audioSender = peerConnection.addTrack(localAudioTrack, mediaStreamLabels);
            // The receiver paired with the audio sender in the same transceiver gives the remote
            // audio track. On the monitor that is the camera's sound that setAudioMute mutes.
            for (RtpTransceiver t : peerConnection.getTransceivers()) {
                if (t.getSender() == audioSender) {
                    remoteAudioTrack = (AudioTrack) t.getReceiver().track();
                }
            }
            if (monitorEvents != null) {
                // The monitor's current mute choice replaces any value from earlier setAudioMute
                // calls before it is applied to the remote track.
                audioMute = monitorEvents.onGetAudioMuteStatus();
            }
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(!audioMute);
            }
        }
        Log2.rootTree.d("Peer connection created.");
        // The camera events are told when both events objects exist, so one notification is always
        // sent at most.
        if (cameraEvents != null) {
            cameraEvents.onPeerConnectionCreated();
        } else if (monitorEvents != null) {
            monitorEvents.onPeerConnectionCreated();
        }
    }

    private VideoTrack getRemoteVideoTrack() {
        // Returns the first receiver track that is video, or null when there is no video
        // transceiver.
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    private AudioTrack createAudioTrack() {
        // The source is kept so closeInternal can dispose it; the track starts in the state last
        // set by setAudioEnabled.
        audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack track = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        track.setEnabled(enableAudio);
        return track;
    }

    private VideoTrack createVideoTrack(VideoCapturer capturer) {
        // Frames are captured on a thread named CaptureThread. It shares the root EGL context when
        // there is one and uses a null context otherwise.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                rootEglBase != null ? rootEglBase.getEglBaseContext() : null);
        videoSource = factory.createVideoSource(capturer.isScreencast());
        // Only the camera, which has a configuration, installs the processor. It is sized from the
        // current capture format, and its timestamp color and timestamp drawing come from the
        // configuration.
        if (camHwConfig != null) {
            // Night vision and the timestamp are drawn into the frames on the camera.
            nightVisionProcessor = new NightVisionVideoProcessor(videoWidth, videoHeight,
                    camHwConfig.canCaptureToTexture());
            nightVisionProcessor.setTimestampColor(camHwConfig.getTimestampColor());
            nightVisionProcessor.setDrawTimestamp(camHwConfig.isTimestampInImage());
            if (nightVisionOn) {
                nightVisionProcessor.setNightVisionOn();
            }
            // The static flag on VideoCapturer is set to the same night vision state as the
            // processor; onCameraCommand keeps both in step.
            VideoCapturer.nightVisionValues.nvOn = nightVisionOn;
            videoSource.setVideoProcessor(nightVisionProcessor);
        }
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture, since its frames are delivered through that observer.
        capturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        capturer.startCapture(videoWidth, videoHeight, videoFps);
        VideoTrack track = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        track.setEnabled(true);
        return track;
    }

    private void setDataChannel(DataChannel channel) {
        dataChannel = channel;
        // One observer serves both sides; monitorEvents being non-null selects the monitor
        // behavior in each callback.
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                // Wakes sendChunk when the send buffer drains.
                synchronized (bufferLock) {
                    bufferLock.notifyAll();
                }
            }

            @Override
            public void onStateChange() {
                // Also wakes sendChunk on a state change, so a close ends its wait instead of
                // leaving it waiting for a buffer change.
                synchronized (bufferLock) {
                    bufferLock.notifyAll();
                }
                DataChannel.State state = channel.state();
                Log2.rootTree.d("Data channel state changed: %1$s: %2$s", channel.label(), state);
                if (monitorEvents != null) {
                    monitorEvents.onDataChannelStateChange(state);
                } else if (state == DataChannel.State.OPEN) {
                    // Queued on the executor, where camStates is read. If the camera has not
                    // opened yet, sendCameraStarted returns and onCameraOpened sends the state
                    // later, so whichever of the two comes second sends it.
                    executor.execute(PeerConnectionClient.this::sendCameraStarted);
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // File chunks and other binary messages go only to the monitor; the camera drops
                // any binary message.
                if (buffer.binary) {
                    if (monitorEvents != null) {
                        monitorEvents.onDataChannelBinary(buffer.data);
                    }
                    return;
                }
                ByteBuffer data = buffer.data;
                // Copies the remaining bytes and decodes them as UTF-8 before the callback
                // returns.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                String message = new String(bytes, StandardCharsets.UTF_8);
                if (monitorEvents != null) {
                    monitorEvents.onDataChannelString(message);
                } else {
                    // Commands run on the executor, so they cannot interleave with other steps or
                    // with each other.
                    executor.execute(() -> onCameraCommand(message));
                }
            }
        });
    }

    private void drainCandidates() {
        // Adds the stored candidates in arrival order and then sets the list to null. A second
        // call does nothing, and later candidates are added directly by addRemoteIceCandidate.
        if (queuedRemoteCandidates != null) {
            Log2.rootTree.d("Add %d remote candidates", queuedRemoteCandidates.size());
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        // Uses the report-based getStats with a null track, so reports cover the whole connection.
        // They go to the camera events, or else to the monitor events, on the thread that delivers
        // them.
        boolean success = peerConnection.getStats(reports -> {
            if (cameraEvents != null) {
                cameraEvents.onPeerConnectionStatsReady(reports);
            } else if (monitorEvents != null) {
                monitorEvents.onPeerConnectionStatsReady(reports);
            }
        }, null);
        if (!success) {
            Log2.rootTree.e("getStats() returns false!");
        }
    }

    private void reportError(final String errorMessage) {
        Log2.rootTree.e("Peerconnection error: %s", errorMessage);
        // Logged at once but reported through the executor. Only the first error since the factory
        // was built reaches the events, since isError is set right after the callback.
        executor.execute(() -> {
            if (!isError) {
                if (cameraEvents != null) {
                    cameraEvents.onPeerConnectionError(errorMessage);
                } else if (monitorEvents != null) {
                    monitorEvents.onPeerConnectionError(errorMessage);
                }
                isError = true;
            }
        });
    }

    private void closeInternal() {
        Log2.rootTree.d("Closing peer connection.");
        // The stats timer is stopped first so no stats request runs during teardown.
        statsTimer.cancel();
        if (dataChannel != null) {
            // The data channel is disposed before the peer connection that owns it.
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            try {
                // Capture is stopped before the capturer, the video source and the surface helper
                // it delivers frames through are disposed.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (nightVisionProcessor != null) {
            // The night vision processor is released after its video source.
            nightVisionProcessor.release();
            nightVisionProcessor = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (audioDeviceModule != null) {
            // The audio device module is released before the factory that was built with it.
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
        localVideoTrack = null;
        remoteVideoTrack = null;
        if (factory != null) {
            // The factory goes last, after every object it created.
            factory.dispose();
            factory = null;
        }
        Log2.rootTree.d("Closing peer connection done.");
        if (cameraEvents != null) {
            // The camera events get the reason stored by close(int); the monitor callback takes
            // none.
            cameraEvents.onPeerConnectionClosed(closeReason);
        } else if (monitorEvents != null) {
            monitorEvents.onPeerConnectionClosed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Camera side: state and commands over the data channel

    private CameraVideoCapturer.StartupValues completeStartupValues(CameraVideoCapturer.StartupValues values) {
        // Returns the values unchanged when there is no configuration, its camera vectors are not
        // loaded, or currentCameraNo is not below the camera count.
        if (camHwConfig == null || !camHwConfig.isCameraVectorsLoaded()
                || currentCameraNo >= camHwConfig.getCamerasCount()) {
            return values;
        }
        CameraSettingsManager.CameraVector cv = camHwConfig.getCameraVector(currentCameraNo);
        List<Integer> zoomValues;
        boolean freeZoom = false;
        // Step zoom uses the configured list as it is. Other zoom runs in steps of 5 from 100 up
        // to the maximum: a maximum of 130 gives 100, 105 … 130, seven values. A maximum below
        // 100, or no zoom settings at all (maximum 100), gives just [100], so the list is never
        // empty.
        if (cv.zoomValues instanceof CameraSettingsManager.StepZoomValues) {
            zoomValues = new ArrayList<>(((CameraSettingsManager.StepZoomValues) cv.zoomValues).zoomsList);
        } else {
            zoomValues = new ArrayList<>();
            int max = cv.zoomValues != null ? cv.zoomValues.getZoomMaxValue() : 100;
            for (int z = 100; z <= max || zoomValues.isEmpty(); z += 5) {
                zoomValues.add(z);
            }
        }
        if (cv.zoomValues != null) {
            freeZoom = cv.zoomValues.isFreeZoom();
        }
        // Without capturer values, the camera name comes from the configuration, torch state is
        // false, zoom is 100 and the zoom point is 50, 50. The last entry of the zoom list is
        // passed as the final argument, and torch support always comes from the configuration.
        CameraVideoCapturer.StartupValues completed = new CameraVideoCapturer.StartupValues(
                values != null ? values.cameraName : cv.getWebRtcName(),
                cv.torchHwSupported,
                zoomValues,
                values != null && values.torchOn,
                values != null ? values.zoomValue : 100,
                true,
                freeZoom,
                values != null ? values.zoomX : 50f,
                values != null ? values.zoomY : 50f,
                zoomValues.get(zoomValues.size() - 1));
        completed.captureToTexture = camHwConfig.canCaptureToTexture();
        return completed;
    }

    private void sendCameraStarted() {
        // Sends only once both camStates exists and the channel is open. onCameraOpened and the
        // channel's open event both call it, so the state is sent as soon as both hold.
        if (camStates == null || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
            return;
        }
        // The message has the form {"cameraStarted":{torchSupported, zoomMax, zoomValues,
        // cameraNo, cameraName, nightVisionSupported, freeZoom}, "nightVision":bool}. cameraNo is
        // currentCameraNo, which onCameraCommand changes on a switch.
        JSONObject camInfo = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            camInfo.put("torchSupported", camStates.torchSupported);
            camInfo.put("zoomMax", camStates.zoomMax);
            camInfo.put("zoomValues", new JSONArray(camStates.zoomValues));
            camInfo.put("cameraNo", currentCameraNo);
            camInfo.put("cameraName", camStates.cameraName);
            camInfo.put("nightVisionSupported", camStates.nightVisionSupported);
            camInfo.put("freeZoom", camStates.freeZoom);
            json.put("cameraStarted", camInfo);
            json.put("nightVision", nightVisionOn);
        } catch (JSONException e) {
            return;
        }
        sendOverDataChannel(json.toString());
    }

    /**
     * Runs one command of the monitor, e.g. {torchOn:true}, {nightVision:"toggle"},
     * {switchCamera:"next"} or {switchCamera:"2"}, {zoomValue:200,zoomX:40,zoomY:50},
     * {intercom:"true"}, {heartBeat:"true"} or {sendFileType:1,timeStamp:"..."}.
     */
    private void onCameraCommand(String message) {
        JSONObject json;
        try {
            // An unparsable message is logged and ignored. A valid one may carry several keys,
            // which are handled in this order: heartbeat, intercom, file request, torch, night
            // vision, camera switch, zoom.
            json = new JSONObject(message);
        } catch (JSONException e) {
            Log2.rootTree.e("Cannot parse data channel command: %s", message);
            return;
        }
        if (json.has("heartBeat")) {
            cameraEvents.onHeartBeat();
        }
        if (json.has("intercom")) {
            // Only a value whose string form is "true" turns intercom on; any other value turns it
            // off.
            cameraEvents.onIntercom("true".equals(json.optString("intercom")));
        }
        if (json.has("sendFileType")) {
            // A missing or non-numeric type becomes 0, and a missing timestamp becomes an empty
            // string.
            cameraEvents.onFileRequest(json.optInt("sendFileType"), json.optString("timeStamp"));
        }
        // Torch, camera switch and zoom need a camera capturer; with any other capturer those keys
        // are ignored.
        CameraVideoCapturer capturer = videoCapturer instanceof CameraVideoCapturer
                ? (CameraVideoCapturer) videoCapturer : null;
        if (json.has("torchOn") && capturer != null) {
            // The callback gets the torch state actually set. The state update and the
            // {"torchOn":…} reply are queued on the executor, so camStates and the configuration
            // are only changed there.
            capturer.setTorch(json.optBoolean("torchOn"), torchOn -> executor.execute(() -> {
                if (camStates != null) camStates.torchOn = torchOn;
                if (camHwConfig != null) camHwConfig.setTorchIsCurrentlyOn(torchOn);
                sendOverDataChannel("{\"torchOn\":" + torchOn + "}");
            }));
        }
        if (json.has("nightVision")) {
            // Any value toggles, so sending the key twice returns night vision to where it was.
            // The static flag and the processor follow, and the reply reports the new state.
            nightVisionOn = !nightVisionOn;
            VideoCapturer.nightVisionValues.nvOn = nightVisionOn;
            if (nightVisionProcessor != null) {
                if (nightVisionOn) {
                    nightVisionProcessor.setNightVisionOn();
                } else {
                    nightVisionProcessor.setNighVisionOff();
                }
            }
            sendOverDataChannel("{\"nightVision\":" + nightVisionOn + "}");
        }
        if (json.has("switchCamera") && capturer != null && camHwConfig != null) {
            String which = json.optString("switchCamera");
            // The count is at least 1, so "next" never divides by zero: with 3 cameras, current 2
            // becomes 0.
            int count = Math.max(1, camHwConfig.getCamerasCount());
            int cameraNo;
            if ("next".equals(which)) {
                cameraNo = (currentCameraNo + 1) % count;
            } else {
                try {
                    cameraNo = Integer.parseInt(which);
                } catch (NumberFormatException e) {
                    Log2.rootTree.e("Wrong camera number to switch to: %s", which);
                    // A value that is neither "next" nor a number ends the whole command, so zoom
                    // keys in the same message are skipped too.
                    return;
                }
            }
            // An out-of-range index also ends the command. With count 2, "2" is rejected.
            if (cameraNo < 0 || cameraNo >= count) {
                Log2.rootTree.e("Camera number %d out of range", cameraNo);
                return;
            }
            // currentCameraNo changes before the switch completes, and the new camera's name is
            // taken from its configuration vector.
            currentCameraNo = cameraNo;
            capturer.switchCamera(null, camHwConfig.getCameraVector(cameraNo).getWebRtcName());
        }
        if ((json.has("zoomValue") || json.has("zoomX") || json.has("zoomY")) && capturer != null) {
            // Keys that are left out keep the current state, or 100 and 50 without state. Without
            // free zoom the point is always forced to the center: {zoomValue:200,zoomX:10} becomes
            // setZoom(200, 50, 50).
            int zoomValue = json.optInt("zoomValue", camStates != null ? camStates.zoomValue : 100);
            float zoomX = (float) json.optDouble("zoomX", camStates != null ? camStates.zoomX : 50f);
            float zoomY = (float) json.optDouble("zoomY", camStates != null ? camStates.zoomY : 50f);
            if (camStates != null && !camStates.freeZoom) {
                zoomX = 50f;
                zoomY = 50f;
            }
            // The callback gets the values the capturer applied. They are stored in camStates and
            // echoed to the monitor as {zoomValue, zoomX, zoomY} from the executor.
            capturer.setZoom(zoomValue, zoomX, zoomY, (value, x, y) -> executor.execute(() -> {
                if (camStates != null) {
                    camStates.zoomValue = value;
                    camStates.zoomX = x;
                    camStates.zoomY = y;
                }
                JSONObject reply = new JSONObject();
                try {
                    reply.put("zoomValue", value);
                    reply.put("zoomX", (double) x);
                    reply.put("zoomY", (double) y);
                } catch (JSONException e) {
                    return;
                }
                sendOverDataChannel(reply.toString());
            }));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Observers

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Callbacks from the peer connection are forwarded through the executor, so the events
            // run in order with the client's other steps.
            executor.execute(() -> {
                if (cameraEvents != null) {
                    cameraEvents.onIceCandidate(candidate);
                } else if (monitorEvents != null) {
                    monitorEvents.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(() -> {
                if (cameraEvents != null) {
                    cameraEvents.onIceCandidatesRemoved(candidates);
                } else if (monitorEvents != null) {
                    monitorEvents.onIceCandidatesRemoved(candidates);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log2.rootTree.d("SignalingState: %s", newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                Log2.rootTree.d("IceConnectionState: %s", newState);
                // Only CONNECTED and DISCONNECTED reach the events, and FAILED becomes an error.
                // Other states such as CHECKING or CLOSED are only logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    if (cameraEvents != null) {
                        cameraEvents.onIceConnected();
                    } else if (monitorEvents != null) {
                        monitorEvents.onIceConnected();
                    }
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    if (cameraEvents != null) {
                        cameraEvents.onIceDisconnected();
                    } else if (monitorEvents != null) {
                        monitorEvents.onIceDisconnected();
                    }
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log2.rootTree.d("IceConnectionReceiving changed to %s", receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log2.rootTree.d("IceGatheringState: %s", newState);
            // Only the camera is told when gathering completes.
            if (newState == PeerConnection.IceGatheringState.COMPLETE && cameraEvents != null) {
                executor.execute(cameraEvents::onIceGatheringCompleted);
            }
        }

        @Override
        public void onAddStream(final MediaStream stream) {
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            Log2.rootTree.d("New Data channel %s", dc.label());
            // Without data channel parameters, a channel the monitor opens is logged but never
            // observed, so no commands are handled.
            if (peerConnectionParameters.dataChannelParameters == null) {
                return;
            }
            setDataChannel(dc);
        }

        @Override
        public void onRenegotiationNeeded() {
            // No need to do anything; AppRTC follows a pre-agreed-upon signaling/negotiation
            // protocol.
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            executor.execute(() -> {
                // Only the first remote track of each kind is taken, and video only after the
                // sinks are known. Tracks already found during creation make these branches skip.
                if (track instanceof VideoTrack && remoteVideoTrack == null && remoteSinks != null) {
                    remoteVideoTrack = (VideoTrack) track;
                    for (VideoSink remoteSink : remoteSinks) {
                        remoteVideoTrack.addSink(remoteSink);
                    }
                } else if (track instanceof AudioTrack && remoteAudioTrack == null) {
                    remoteAudioTrack = (AudioTrack) track;
                    // Applies the mute state set before the track arrived.
                    remoteAudioTrack.setEnabled(!audioMute);
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            // Runs on the calling thread, not the executor. Only one local description is allowed
            // per client, so a second create reports an error and is not applied.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            localSdp = desc;
            executor.execute(() -> {
                if (peerConnection != null && !isError) {
                    Log2.rootTree.d("Set local SDP from %s", desc.type);
                    // Applying the description ends in onSetSuccess, which reads it as the local
                    // one.
                    peerConnection.setLocalDescription(sdpObserver, desc);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // The offerer sets local then remote: a success without a remote description sends
                // the offer out, and the next one drains candidates. The answerer sets remote then
                // local: a success with a local description sends the answer and drains
                // candidates.
                if (isInitiator) {
                    // For offering peer connection we first create offer and set local SDP, then
                    // after receiving answer set remote SDP.
                    if (peerConnection.getRemoteDescription() == null) {
                        Log2.rootTree.d("Local SDP set successfully");
                        notifyLocalDescription();
                    } else {
                        Log2.rootTree.d("Remote SDP set successfully");
                        drainCandidates();
                    }
                } else {
                    // For answering peer connection we set remote SDP and then create answer and
                    // set local SDP.
                    if (peerConnection.getLocalDescription() != null) {
                        Log2.rootTree.d("Local SDP set successfully");
                        notifyLocalDescription();
                        drainCandidates();
                    } else {
                        Log2.rootTree.d("Remote SDP set successfully");
                    }
                }
            });
        }

        private void notifyLocalDescription() {
            // Hands out the description as created, which can differ from the one
            // getLocalDescription reads from the peer connection.
            SessionDescription sdp = localSdp;
            if (cameraEvents != null) {
                cameraEvents.onLocalDescription(sdp);
            } else if (monitorEvents != null) {
                monitorEvents.onLocalDescription(sdp);
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            // Creating and applying a description both fail through reportError, which makes later
            // steps stop.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
