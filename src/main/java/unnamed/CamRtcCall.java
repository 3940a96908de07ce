/*
 * Runs one incoming WebRTC camera call, either data channel only or with audio and video, driving
 * a signaling client that joins the room and a peer connection client that builds the session.
 * Most callbacks from both clients are posted onto one private handler thread, so the shared
 * fields (the clients, error and answer flags, current bitrate) change there. The constructor
 * connects to the room; once it is joined the peer connection is created and the remote offer
 * answered, then stats feed bitrate changes. Heartbeat timeouts, ICE loss, channel close or a
 * critical error all end in disconnect.
 */
package unnamed;

import androidx.core.math.MathUtils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.math.MathUtils;

import cz.renrotix.securitycamera.webrtc.PeerConnectionClient;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

/**
 * Class handling RTC call for camera live feed and intercom.
 * <p>
 * All callbacks from peerConnectionClient are processed in this class handler
 */
public class CamRtcCall implements SignalingEvents, PeerConnectionEvents {
    /**
     * Interval in milliseconds passed to the client when stats events are enabled after ICE
     * connects.
     */
    private static final int STAT_CALLBACK_PERIOD = 2000; //2s period for refresh statistics from client

    /**
     * Backed by a dedicated HandlerThread created in the constructor; posting here serializes the
     * work triggered by both clients' callbacks, and disconnect quits its looper.
     */
    final Handler handler;
    private final RtcCallEvents events;
    private final String hdVideoLevel;
    private final Context context;
    private final CameraSettingsManager camHwConfig;
    private final CameraStorage cameraStorage;
    /**
     * True when the room mode is "D"; such a call opens only the data channel and skips camera
     * capture, stats and speaker changes.
     */
    private final boolean dataCallOnly;
    /**
     * Ends the call with reason 3 unless a heartbeat removes and reposts it before its delay runs
     * out.
     */
    private final Runnable heartbeatTimeout;
    private AppRtcClient appRtcClient;
    /**
     * Package-visible so CamEventsHandler can reach it; disconnect sets it to null, which is why
     * each use checks it first.
     */
    PeerConnectionClient peerConnectionClient = null;
    private boolean iceConnected;
    private boolean isError;
    private boolean running;
    private int runTimeMs;
    private long callStartedTimeMs = 0;
    /**
     * Guards that the answer SDP goes to the signaling client only once, whichever path sends it.
     */
    private boolean isAnswerSent;
    /**
     * Monitor that finishSync waits on and onPeerConnectionClosed notifies.
     */
    private final Object finishObject = new Object();

    // Controls
    private final PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private final RtcOffer signalingParameters;
    private final RoomSessionInfo connectionParams;

    /**
     * Max video bitrate in kbps currently applied; checkStats replaces it when the sent resolution
     * implies a rate outside plus or minus 20 percent of it.
     */
    private int currentVideoBitrate;
    /**
     * Music stream volume saved before the speaker or intercom raises it, and written back when
     * either is turned off.
     */
    private int startDeviceVolume;

    /**
     * Called in case of server not sending ice candidates
     */
    private final Runnable fakeOnIceGatheringCompleted = new Runnable() {
        // Used only when the room expects candidates inside the SDP: it sends the current local
        // description as the answer, once, after local candidates stop arriving or gathering
        // completes.
        public void run() {
            if (appRtcClient != null && null != peerConnectionClient && !isAnswerSent) {
                long delay = System.currentTimeMillis() - callStartedTimeMs;
                SessionDescription sdp = peerConnectionClient.getLocalDescription();

                Log2.rootTree.d(
                        "Sending %1$s with ice candidates, roomId=%2$s, delay=%3$dms",
                        sdp.type, connectionParams.roomId, delay);
                appRtcClient.sendAnswerSdp(sdp);
                isAnswerSent = true;
            }
        }
    };

    // Valid only for encoder
    private boolean lastCpuLimitedResolution = true;
    /**
     * Previous values of the two limitation flags, starting true so a first report with false
     * counts as a change; checkStats includes a flag only when it differs from these, unless the
     * remote app code is below 75.
     */
    private boolean lastBandwidthLimitedResolution = true;

    /**
     * Creates new call and connects to the room
     *
     * @param camHwConfig  provided camera configuration for new call
     * @param cameraStorage provided alarm images
     */
    public CamRtcCall(Context context, RoomSessionInfo connectionParams, RtcOffer signalingParameters,
                      CameraSettingsManager camHwConfig, CameraStorage cameraStorage, boolean hdIntercom,
                      RtcCallEvents events) {

        this.context = context;
        this.events = events;
        this.connectionParams = connectionParams;
        this.signalingParameters = signalingParameters;
        this.camHwConfig = camHwConfig;
        this.cameraStorage = cameraStorage;

        Log2.rootTree.d("Incoming CamRtcCall, roomId=%s", connectionParams.roomId);

        running = true;
        isAnswerSent = false;
        // Mode "D" selects a data-only call; mode "SD" below forces standard definition even on an
        // HD-capable camera.
        dataCallOnly = "D".equals(connectionParams.mode);

        //Initialize the thread to run the code
        EglBase rootEglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
        // Created before either client, since their callbacks post to this handler from the start.
        HandlerThread handlerThread = new HandlerThread("cz.securitycamera.CamRtcCallHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        iceConnected = false;

        // Get live feed options from provided camera configuration.
        String liveFeedOptions = this.camHwConfig.getLiveFeedOptions();

        // Check if we have to open DATA channel only or also media
        boolean audio = !dataCallOnly && LiveFeedUtils.isLiveFeedAudio(liveFeedOptions);
        // Audio and video follow the live feed options but both stay off for data-only calls; HD
        // capability is read regardless and only matters when video is on.
        boolean video = !dataCallOnly && LiveFeedUtils.isLiveFeedVideo(liveFeedOptions);
        boolean hdCamera = LiveFeedUtils.isLiveFeedHdVideo(liveFeedOptions);

        // Determine HD or SD video according user request and camera capability
        boolean hd = hdCamera && !"SD".equals(connectionParams.mode);
        // Stored so onLocalDescription knows to shrink the capture format for SD calls.
        hdVideoLevel = hd ? "HD" : "SD";

        AppConfig appConfig = AppConfig.getInstance();

        int videoWidth = hd ? appConfig.WEBRTC_HD_WIDTH() : appConfig.WEBRTC_DEFAULT_WIDTH();
        int videoHeight = hd ? appConfig.WEBRTC_HD_HEIGHT() : appConfig.WEBRTC_DEFAULT_HEIGHT();
        int videoFps = hd ? appConfig.WEBRTC_HD_FPS() : appConfig.WEBRTC_DEFAULT_FPS();
        // The chosen width, height and fps go through calculateBitrateKbps, where fps is clamped
        // to 4..20 and the result capped at 1500 kbps; this becomes the initial max bitrate.
        currentVideoBitrate = calculateBitrateKbps(videoWidth, videoHeight, videoFps);

        PeerConnectionClient.DataChannelParameters capParams =
                new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1);
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(video, audio, false, false, videoWidth,
                        videoHeight, videoFps, currentVideoBitrate, "VP8", true, false, 0, "OPUS",
                        false, false, false, false, false, false,
                        false, false, false, capParams,
                        hdIntercom, connectionParams.remoteAppCode, connectionParams.sdpWithCandidates);

        runTimeMs = 0;

        //Initialize timeout handler related to heartbeat
        heartbeatTimeout = () -> runHeartbeatTimeout(connectionParams);

        // Create connection to signaling and peer connection client
        appRtcClient = new AppRtcClient(context, connectionParams, this);
        // The client reports back through this object's PeerConnectionEvents methods.
        peerConnectionClient = new PeerConnectionClient(context.getApplicationContext(), rootEglBase,
                peerConnectionParameters, this.camHwConfig, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The factory must exist before onConnectedToRoomInternal calls createPeerConnection.
        peerConnectionClient.createPeerConnectionFactory(options);

        Log2.rootTree.d("Starting RTC call roomId=%1$s with model: %2$s, android ver.: %3$s",
                connectionParams.roomId, Build.MODEL, Build.VERSION.RELEASE);

        callStartedTimeMs = System.currentTimeMillis();
        // Armed before connecting, so a room that never sends a first heartbeat ends the call with
        // reason 3 after the configured initial timeout.
        handler.postDelayed(
                heartbeatTimeout, AppConfig.getInstance().WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT());
        //initiates connection to the room
        appRtcClient.connectToRoom();
    }

    /**
     * Calculates optimal bitrate in kbps
     *
     * @return bitrate in kbps
     */
    private int calculateBitrateKbps(int width, int height, int fps) {
        // Zero or negative width or height is reported and yields 0 kbps.
        if(width > 0 && height > 0) {
            AppConfig appConfig = AppConfig.getInstance();
            // Frame rate is clamped before use, so 30 fps counts as 20 and 2 fps as 4.
            int optimalBitrate = CameraUtils.calculateBitRate(
                    width, height, MathUtils.clamp(fps, 4, 20), appConfig.WEBRTC_BITS_PER_PIXEL());
            // The result is bounded below by the rate for 480x270 at 4 fps and above by 1,500,000,
            // then divided by 1000, so the largest return value is 1500.
            return MathUtils.clamp(optimalBitrate,
                    CameraUtils.calculateBitRate(480, 270, 4, appConfig.WEBRTC_BITS_PER_PIXEL()),
                    1500 * 1000) / 1000;
        } else {
            ErrorReporter.report("Cannot calculate webrtc bitrate for zero width or height");
            return 0;
        }
    }

    /**
     * Called when ICE is connected.
     * Starts stats events and speakerphone for media calls.
     */
    private void callConnected() {
        // Runs on the handler thread from onIceConnected; a call already torn down or in error is
        // left alone.
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log2.rootTree.d("Call connected roomId=%1$s: delay=%2$dms", connectionParams.roomId, delta);
        if (peerConnectionClient == null || isError) {
            Log2.rootTree.d("Call is connected in closed or error state, roomId=%s", connectionParams.roomId);
            return;
        }

        // Start transmission of stats if this is not a DATA connection
        if (!dataCallOnly) {
            // Stats then arrive every 2 s through onPeerConnectionStatsReady and drive checkStats.
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }

        // Enable audio to speaker if it's not data call
        if (!dataCallOnly) {
            // Saves the current music volume as the level restored when the call disconnects.
            setSpeakerphoneOn(true);
        }
    }

    /**
     * Checks stats received from PeerConnectionClient via {@link #onPeerConnectionStatsReady(StatsReport[] reports)}
     *
     * @param reports received from stats request
     */
    private void checkStats(StatsReport[] reports) {
        String videoWidth = null;
        String videoHeight = null;
        String videoFps = null;

        boolean cpuLimitedResolution = false;
        boolean bandwidthLimitedResolution = false;
        int transmitBitrate = 0;

        // Two kinds of report matter: the sending ssrc report of the video track, for resolution,
        // fps and limitation flags, and the bweforvideo report, for transmit bitrate. If several
        // match, the last one's values are kept.
        for (StatsReport report : reports) {
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // Do it only for sent video track

                // Retrieve local video stats
                Map<String, String> mapReport = getReportMap(report);

                // Check "googTrackId"," to determine if we are checking video track reports
                String trackId = mapReport.get("googTrackId");
                // Only a track id containing this marker is treated as the video track; other send
                // reports leave the values unset.
                if (trackId != null && trackId.contains("ARDAMSv0C")) { //Video statistics

                    videoWidth = mapReport.get("googFrameWidthSent");
                    videoHeight = mapReport.get("googFrameHeightSent");
                    videoFps = mapReport.get("googFrameRateSent");

                    cpuLimitedResolution = Boolean.parseBoolean(mapReport.get("googCpuLimitedResolution"));
                    bandwidthLimitedResolution = Boolean.parseBoolean(mapReport.get("googBandwidthLimitedResolution"));
                }
            } else if (report.id.equals("bweforvideo")) { // Retrieve transmit bitrate
                Map<String, String> mapReport = getReportMap(report);

                try {
                    // A missing value makes parseInt throw NumberFormatException, which is logged
                    // and leaves the bitrate at 0.
                    transmitBitrate = Integer.parseInt(mapReport.get("googTransmitBitrate"));
                } catch (NumberFormatException e) {
                    Log2.rootTree.e(e, "Error checking stats");
                }
            }
        }

        // A summary goes over the data channel for each stats batch, always carrying the transmit
        // bitrate.
        if (null != peerConnectionClient) {
            // Build an object to send over data channel

            JSONObject jsObj = new JSONObject();

            CameraUtils.jsonPut(jsObj, "googTransmitBitrate", transmitBitrate);

            // Peers with app code below 75 get both flags every time; newer peers only when a flag
            // changed since the previous batch.
            if (cpuLimitedResolution != lastCpuLimitedResolution || connectionParams.remoteAppCode < 75) {
                CameraUtils.jsonPut(jsObj, "googCpuLimitedResolution", cpuLimitedResolution);
            }

            if (bandwidthLimitedResolution != lastBandwidthLimitedResolution || connectionParams.remoteAppCode < 75) {
                CameraUtils.jsonPut(jsObj, "googBandwidthLimitedResolution", bandwidthLimitedResolution);
            }

            lastCpuLimitedResolution = cpuLimitedResolution;
            lastBandwidthLimitedResolution = bandwidthLimitedResolution;

            peerConnectionClient.sendOverDataChannel(jsObj.toString());
        }

        // The bitrate is re-derived only when all three sent-video values were found.
        if (videoWidth != null && videoHeight != null && videoFps != null) {
            try {
                int width = Integer.parseInt(videoWidth);
                int height = Integer.parseInt(videoHeight);
                int fps = Integer.parseInt(videoFps);
                //Calculate only if returned values are positive
                if (width > 0 && height > 0 && fps > 0) {
                    int newBitrate = calculateBitrateKbps(width, height, fps);
                    Log2.rootTree.d("+++ oldBitrate=%1$d, newBitrate=%2$d, roomId=%3$s",
                            currentVideoBitrate, newBitrate, connectionParams.roomId);
                    // With a current 1000 kbps, a new 850 is ignored, while 750 or 1250 replaces
                    // it and is applied through runBitrateUpdate.
                    if (newBitrate < currentVideoBitrate * 0.8 || newBitrate > currentVideoBitrate * 1.2) {
                        currentVideoBitrate = newBitrate;
                        // The field is updated first; runBitrateUpdate later reads the field, not
                        // a captured value.
                        handler.post(() -> runBitrateUpdate(width, height, fps));
                    }
                }
            } catch (NumberFormatException e) {
                Log2.rootTree.e("Cannot parse frameWidthSent %1$s to integer, roomId=%2$s", videoWidth, connectionParams.roomId);
            }
        }
    }

    private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        //Assure actual state values
        if (peerConnectionClient != null) {
            // Refreshes camera states in the client before choosing which camera to open.
            peerConnectionClient.initCamsStatesValues();
        }

        int camNo = camHwConfig.getCameraNo();
        Log2.rootTree.d("Creating capturer for camera no %1$d, roomId=%2$s", camNo, connectionParams.roomId);

        //check if camera is marked as monitor
        if (camNo >= camHwConfig.getCamerasCount()) {
            Log2.rootTree.d("As camera capturer returning NULL for MONITOR, roomId=%s", connectionParams.roomId);
            return null;
        }

        final CameraSettingsManager.CameraVector cv = camHwConfig.getCameraVector(camNo);
        // The events handler forwards the opened event back into this call.
        return enumerator.createCapturer(cv.getWebRtcName(), new CamEventsHandler(this));
    }

    private VideoCapturer createVideoCapturer() {
        CameraEnumerator enumerator;
        // Camera2 is used where supported; otherwise Camera1, capturing to texture if the settings
        // allow it.
        if (Camera2Enumerator.isSupported(context)) {
            Log2.rootTree.d("Creating capturer using Camera2 API, roomId=%s", connectionParams.roomId);
            enumerator = new Camera2Enumerator(context);
        } else {
            Log2.rootTree.d("Creating capturer using Camera1 API, roomId=%s", connectionParams.roomId);
            enumerator = new Camera1Enumerator(camHwConfig.canCaptureToTexture());
        }

        CameraVideoCapturer videoCapturer = createCameraCapturer(enumerator);
        // A null capturer, the monitor case included, is raised as a critical error, which ends
        // the call with reason 4.
        if (null == videoCapturer) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Step zoom settings supply their own list; otherwise levels run from 100 in steps of 5 up to
     * the maximum, e.g. a maximum of 120 gives 100, 105, 110, 115, 120. The do-while always yields
     * at least 100, even when the maximum is lower.
     */
    private List<Integer> getCameraZoomList(CameraSettingsManager.ZoomValues zoomValues) {
        if (zoomValues instanceof CameraSettingsManager.StepZoomValues)
            return ((CameraSettingsManager.StepZoomValues) zoomValues).zoomsList;
        else {
            List<Integer> list = new ArrayList<>();
            int zoomInit = 100;
            do {
                list.add(zoomInit);
                zoomInit += 5;
            } while (zoomInit <= zoomValues.getZoomMaxValue());
            return list;
        }
    }

    /**
     * Flattens a report's name/value pairs; a repeated name keeps its last value.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    private void runHeartbeatTimeout(RoomSessionInfo aConnectionParams) {
        Log2.rootTree.e("Heartbeat timeout! roomId=%s", aConnectionParams.roomId);
        // Reason 3 is handed to the client's close for a heartbeat timeout.
        disconnect(3);
    }

    private void runBitrateUpdate(int width, int height, int fps) {
        Log2.rootTree.d("Sent video %1$dx%2$d@%3$d, new max bitrate %4$d kbps, roomId=%5$s",
                width, height, fps, currentVideoBitrate, connectionParams.roomId);
        if (peerConnectionClient != null) {
            // Applies, in kbps, the bitrate checkStats stored.
            peerConnectionClient.setVideoMaxBitrate(currentVideoBitrate);
        }
    }

    private void runChannelClose() {
        Log2.rootTree.d("Remote end hung up; dropping PeerConnection, roomId=%s", connectionParams.roomId);
        // A channel close from signaling ends the call with reason 5.
        disconnect(5);
    }

    private void runSetIntercom(boolean enable) {
        // Enabling intercom raises the music stream to maximum after saving the prior level;
        // disabling writes the saved level back.
        setSpeakerphoneMax(enable);
    }

    private void runPeerConnectionCreated() {
        if (null != appRtcClient) {
            // Signaling reception starts only once the peer connection has been created.
            appRtcClient.startReceiver();
        }
    }

    private void runRemoteDescription(SessionDescription desc, long delay) {
        if (peerConnectionClient == null) {
            Log2.rootTree.e("Received remote SDP for non-initialized peer connection, roomId=%s",
                    connectionParams.roomId);
            return;
        }
        Log2.rootTree.d("Received remote %1$s, roomId=%2$s, delay=%3$d",
                desc.type, connectionParams.roomId, delay);
        // The remote offer is set before createAnswer; the resulting answer arrives in
        // onLocalDescription.
        peerConnectionClient.setRemoteDescription(desc);
        Log2.rootTree.d("Creating ANSWER, roomId=%s", connectionParams.roomId);
        // Create answer. Answer SDP will be sent to offering client in
        // PeerConnectionEvents.onLocalDescription event.
        peerConnectionClient.createAnswer();
    }

    private void runRemoteIceCandidate(final IceCandidate candidate) {
        if (peerConnectionClient == null) {
            Log2.rootTree.e("Received ICE candidate for a non-initialized peer connection, roomId=%s",
                    connectionParams.roomId);
            return;
        }
        peerConnectionClient.addRemoteIceCandidate(candidate);
    }

    private void runRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
        if (peerConnectionClient == null) {
            Log2.rootTree.e("Received ICE candidate removals for a non-initialized peer connection,"
                    + " roomId=%s", connectionParams.roomId);
            return;
        }
        peerConnectionClient.removeRemoteIceCandidates(candidates);
    }

    private void runCriticalError(String errorMessage) {
        // Only the first critical error is logged and ends the call with reason 4; the flag also
        // stops later stats checks and callConnected.
        if (!isError) {
            isError = true;
            Log2.rootTree.e("Critical error roomId=%1$s: %2$s", connectionParams.roomId, errorMessage);
            disconnect(4);
        }
    }

    /**
     * Runs on the handler thread once the room is joined, through selector 1.
     */
    private void onConnectedToRoomInternal() {
        VideoCapturer videoCapturer = null;
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log2.rootTree.d("Creating peer connection roomId=%1$s, delay=%2$dms", connectionParams.roomId, delta);

        // Create video capturer for video share
        if (peerConnectionParameters.videoCallEnabled) {
            // May return null after queuing a critical error; the peer connection is still
            // created, without a capturer.
            videoCapturer = createVideoCapturer();
        }

        try {
            if (null != peerConnectionClient) {
                peerConnectionClient.createPeerConnection(null, null,
                        videoCapturer, signalingParameters);

                // Create answer if offerSdp is already available
                if (signalingParameters != null && signalingParameters.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
                    Log2.rootTree.d("Creating ANSWER, roomId=%s", connectionParams.roomId);
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
                if (appRtcClient == null) {
                    reportError("Cannot process data queue, null appRtcClient");
                }
            }
        } catch (NullPointerException e) {
            // A null pointer exception here is only logged, so the call keeps running.
            Log2.rootTree.e("Null pointer exception in onConnectedToRoomInternal: %s", e.getMessage());
        }
    }

    private void reportError(String msg) {
        // Errors from any thread are funneled through the handler so isError is read and set on
        // one thread.
        handler.post(() -> runCriticalError(msg));
    }

    /**
     * Sets speakerphone to max or low volume according provided flag
     *
     * @param enabled if true, loudspeaker will be set to max volume
     */
    private void setSpeakerphoneMax(boolean enabled) {
        // Enabling overwrites startDeviceVolume; disabling writes back whatever was saved last, by
        // this method or setSpeakerphoneOn.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (!enabled) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, startDeviceVolume, 0);
            } else {
                startDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Volume is raised only when below the maximum; the prior level is saved either
                // way.
                if (startDeviceVolume < maxVolume) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            }
        }
    }

    /**
     * Sets speakerphones according provided flag.
     * Sets mode to NORMAL and set last stream volume according last state of the flag.
     *
     * @param on true to turn the speakerphone on
     */
    private void setSpeakerphoneOn(boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        // Forces normal audio mode before switching the speaker.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(on);

        if (on) {
            // The off branch restores the level saved by the last on or intercom enable.
            startDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, startDeviceVolume, 0);
        }
    }

    /**
     * Idempotent through the running flag, so only the first call tears down. Signaling leaves the
     * room, the peer connection closes with the given reason, then the handler looper quits, which
     * drops any posted tasks not yet run.
     */
    public void disconnect(int disconnectionReason) {
        if (!running) {
            return;
        }

        Log2.rootTree.d("Disconnecting RTC call, roomId=%s", connectionParams.roomId);
        running = false;

        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.close(disconnectionReason);
            peerConnectionClient = null;
        }

        handler.getLooper().quit();

        // Revert back initial volume only if it is not a DATA only call
        if (!dataCallOnly) {
            // Turns the speaker off and restores the saved music volume.
            setSpeakerphoneOn(false);
        }

        Log2.rootTree.d("Rtc call disconnected, roomId=%s", connectionParams.roomId);
    }

    /**
     * Disconnects RTC call and wait synchronously for it to finish. Returns after object finished
     * or 10 seconds passed.
     */
    public void finishSync(int disconnectionReasons) {
        // The wait ends when onPeerConnectionClosed notifies finishObject, after 10000 ms, or on
        // an interrupt, which is swallowed.
        disconnect(disconnectionReasons);

        Log2.rootTree.d("Waiting 10s for the rtc call to finish completely, roomId=%s",
                connectionParams.roomId);
        synchronized (finishObject) {
            try {
                finishObject.wait(10000);
            } catch (InterruptedException ignore) {
            }
        }
        Log2.rootTree.d("Rtc call finished or timeout, roomId=%s", connectionParams.roomId);
    }

    // ----------------AppRTCClient-Callbacks--------------------------------------------------


    @Override
    public void onChannelClose() {
        // Selector 2 runs runChannelClose on the handler thread.
        handler.post(new ActionRunnable2(this, 2));
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    @Override
    public void onConnectedToRoom() {
        // Selector 1 runs onConnectedToRoomInternal on the handler thread.
        handler.post(new ActionRunnable2(this, 1));
    }

    @Override
    public void onFileRequest(int fileType, String requestedFile) {
        // Runs on the calling thread, not the handler. Type 1 and 3 are large and small alarm
        // images, 2 an alarm video clip; an unknown type or a file not found is answered with a
        // file error instead.
        File fileToSend;
        if (peerConnectionClient == null) {
            return;
        }

        if (fileType == 1) { //File is alarm image L
            fileToSend = cameraStorage.findAlarmImageL(requestedFile);
        } else if (fileType == 3) { //File is alarm image S
            fileToSend = cameraStorage.findAlarmImageS(requestedFile);
        } else if (fileType == 2) { //File is alarm video clip
            fileToSend = cameraStorage.findAlarmVideo(requestedFile);
        } else {
            fileToSend = null;
        }

        if (fileToSend == null) {
            peerConnectionClient.sendFileErrorOverDataChannel(requestedFile, fileType);
        } else {
            peerConnectionClient.sendFileOverDataChannel(fileToSend, fileType);
        }
    }

    @Override
    public void onHeartBeat() {
        // A data channel heartbeat re-arms the timeout with its own delay constant, separate from
        // the signaling heartbeat in onRtcHeartBeat.
        handler.removeCallbacks(heartbeatTimeout);
        handler.postDelayed(heartbeatTimeout, AppConfig.getInstance().WEBRTC_NO_HEARTBEAT_TIMEOUT_75());
        Log2.rootTree.d("Heartbeat over data channel processed, roomId=%s", connectionParams.roomId);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log2.rootTree.d("New local ice candidate roomId=%1$s: %2$s", connectionParams.roomId, candidate);

        // With candidates in SDP the answer is sent once no new local candidate
        // comes for a while (or gathering completes)
        if (connectionParams.sdpWithCandidates) {
            // Removing before reposting keeps a single pending timer, so candidates arriving
            // closer together than the timeout keep pushing the answer back.
            handler.removeCallbacks(fakeOnIceGatheringCompleted);
            handler.postDelayed(fakeOnIceGatheringCompleted, AppConfig.getInstance().WEBRTC_STILL_ICES_TIMEOUT());
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (appRtcClient != null) {
                        appRtcClient.sendLocalIceCandidate(candidate);
                    }
                }
            });
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        // Removals are forwarded only while signaling is still connected.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    // -----------PeerConnectionClient.PeerConnectionEvents---------------------------------

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        final CamRtcCall that = this;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log2.rootTree.d("ICE connected, roomId=%1$s, delay=%2$dms", connectionParams.roomId, delta);
                // iceConnected gates checkStats; it is set on the handler thread before
                // callConnected runs.
                iceConnected = true;
                that.callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        final CamRtcCall that = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log2.rootTree.d("ICE disconnected, roomId=%s", connectionParams.roomId);
                iceConnected = false;
                // Losing ICE ends the call with reason 6; no reconnect is attempted.
                that.disconnect(6);
            }
        });
    }

    @Override
    public void onIceGatheringCompleted() {
        // Sends the answer as soon as gathering finishes instead of waiting for the candidate
        // pause timer; the runnable rechecks isAnswerSent.
        if (connectionParams.sdpWithCandidates && !isAnswerSent) {
            handler.post(fakeOnIceGatheringCompleted);
        }
    }

    @Override
    public void onIntercom(boolean enabled) {
        handler.post(() -> runSetIntercom(enabled));
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // In trickle mode the answer goes out as soon as the local description exists.
                if (appRtcClient != null) {
                    // Send ANSWER SDP in case we have no ICE candidates in webSdp or not using
                    // trickle ICE
                    if (!connectionParams.sdpWithCandidates && !isAnswerSent) {
                        Log2.rootTree.d("Sending %1$s, roomId=%2$s, delay=%3$dms", sdp.type, connectionParams.roomId, delta);
                        appRtcClient.sendAnswerSdp(sdp);
                        isAnswerSent = true;
                    }
                }

                // Set expected video size
                if (!dataCallOnly && "SD".equals(hdVideoLevel)) {
                    int smallX = camHwConfig.getSmallImageX();
                    int smallY = camHwConfig.getSmallImageY();
                    if (smallX > 0 && smallY > 0) {
                        Log2.rootTree.d("Set video size: " + smallX + "x" + smallY + "@" + peerConnectionParameters.videoFps);
                        if (peerConnectionClient != null) {
                            peerConnectionClient.changeCaptureFormat(smallX, smallY, peerConnectionParameters.videoFps);
                        }
                    }
                }

                // Set maximum video bitrate
                if (!dataCallOnly && peerConnectionParameters.videoMaxBitrate > 0) {
                    Log2.rootTree.d("Set video maximum bitrate: %1$s, roomId=%2$s",
                            peerConnectionParameters.videoMaxBitrate,
                            connectionParams.roomId);
                    if (peerConnectionClient != null) {
                        peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                    }
                }
            }
        });
    }

    @Override
    public void onPeerConnectionClosed(int disconnectionReason) {
        // Runs on the client's calling thread; wakes finishSync, then reports the reason to the
        // owner.
        Log2.rootTree.d("Peer connection closed - call is done, roomId=%s", connectionParams.roomId);
        synchronized (finishObject) {
            finishObject.notifyAll();
        }
        events.onRtcCallDone(disconnectionReason);
    }

    @Override
    public void onPeerConnectionCreated() {
        // Selector 0 starts signaling reception on the handler thread.
        handler.post(new ActionRunnable2(this, 0));
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        final CamRtcCall that = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stats are dropped before ICE connects and after a critical error.
                if (!isError && iceConnected) {
                    that.checkStats(reports);
                }
            }
        });
    }

    // -----------SignalingEvents.SignalingEvents---------------------------------------------

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        long delay = System.currentTimeMillis() - callStartedTimeMs;
        // The delay is measured on arrival, before posting, so handler queueing time is not
        // included.
        handler.post(() -> runRemoteDescription(sdp, delay));
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate result) {
        handler.post(() -> runRemoteIceCandidate(result));
    }

    @Override
    public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
        handler.post(() -> runRemoteIceCandidatesRemoved(candidates));
    }

    @Override
    public void onRtcHeartBeat() {
        handler.removeCallbacks(heartbeatTimeout);
        // Signaling heartbeats use a different timeout constant than data channel heartbeats.
        handler.postDelayed(heartbeatTimeout, AppConfig.getInstance().WEBRTC_NO_HEARTBEAT_TIMEOUT());
        Log2.rootTree.d("Rtc heartbeat processed, roomId=%s", connectionParams.roomId);
    }

    /**
     * Carries a selector into doSwitch2 so each no-argument action can be posted without its own
     * class.
     */
    private static final class ActionRunnable2 implements Runnable {
        private final int mAction;
        private final CamRtcCall mParent;

        ActionRunnable2(CamRtcCall parent, int action) {
            this.mAction = action;
            this.mParent = parent;
        }

        public void run() {
            this.mParent.doSwitch2(this.mAction);
        }
    }

    //Allowing run individual void parameter methods in this->handler

    private void doSwitch2(int selector) {
        // Selectors 0, 1 and 2 map to peer connection created, room connected and channel closed;
        // any other value does nothing.
        switch (selector) {
            case 0:
                runPeerConnectionCreated();
                return;
            case 1:
                onConnectedToRoomInternal();
                return;
            case 2:
                runChannelClose();
                return;
        }
    }
}
