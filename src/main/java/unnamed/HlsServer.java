/*
 * Serves one camera's live video as HLS over HTTP. The constructor must run on a thread with a
 * Looper: its Handler runs once-per-second watchdogs that tear down a live stream or client
 * session whose modification time has gone stale. It then starts an HttpServer that calls back
 * into the three request methods here. Each request first passes a client check (smart-home cast
 * sid or IP-camera user/password), which can also create the single client session and ask the
 * listener for a stream. startLiveStream builds a StreamSession and a mixed AAC/H.264
 * LiveTsStream, and starts feeders that push encoded packets back through onNewAacH264Packet.
 * Histogram callbacks drive dark-scene, night-vision and torch-off light detection.
 */
package unnamed;

import fi.iki.elonen.NanoHTTPD;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cz.renrotix.securitycamera.common.SCException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.webrtc.VideoFrame;

import unnamed.ClientLiveSession.ClientType;

public class HlsServer implements MediaSessionListener, HttpRequestHandler, SnapshotListener {

    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private static final int DEFAULT_FRAME_RATE = 20;
    private static final int DEFAULT_KEY_FRAME_INTERVAL = 1;

    private static final String M3U8_CONTENT_TYPE = "application/vnd.apple.mpegurl";
    private static final String TS_CONTENT_TYPE = "video/MP2T";
    public static final long HLS_LIVE_STREAM_ID = 1;

    private static final int MSG_CHECK_DEAD_LIVE_STREAM = 1;
    private static final int MSG_CHECK_DEAD_CLIENT_SESSION = 2;
    /**
     * Math.ceil(1.8f) is 2.0, so this is 2 * 2 * 1000 = 4000 ms without a stream update before the
     * live stream is treated as dead.
     */
    private static final int LIVE_STREAM_TIMEOUT_MS = (int) Math.ceil(1.8f) * 2 * 1000;
    /**
     * The same 4000 ms plus 1000, giving 5000 ms; it is also the floor used by
     * getClientSessionTimeoutMs and the delay before user password attempts are re-granted.
     */
    private static final int CLIENT_SESSION_TIMEOUT_MS = (int) Math.ceil(1.8f) * 2 * 1000 + 1 * 1000;


    private final Context context;
    /**
     * Bound to the constructor thread's looper, so the watchdog checks, the delayed attempt reset
     * and the flash post all run on that thread.
     */
    private final Handler handler;
    private final HttpServer httpServer;
    private final ClientCredentials credentials;

    private LiveTsStream liveStream;
    private StreamSession mediaSession;
    private ClientLiveSession liveClientSession;
    /**
     * Guards the creation and clearing of liveClientSession so that two concurrent playlist
     * requests cannot both create a session.
     */
    private final Object liveClientSessionLock = new Object();

    private final CameraStates camStates;
    private final CameraSettingsManager camConfig;

    private H264HlsFeeder hlsH264Feeder;
    private AacFeeder hlsAacFeeder;

    private final StreamingListener liveStreamListener;
    /**
     * Set true only at the end of a successful startLiveStream and false in stopLiveStreamSync; it
     * decides whether the listener hears onHlsLiveStreamFinished.
     */
    private boolean isStreaming;

    /**
     * Also used as the monitor for the shot state, shared between takeLightDetectionShot and the
     * histogram callback.
     */
    private final LightDetectionState lightDetectionShot = new LightDetectionState();

    public HlsServer(final Context context, CameraSettingsManager camConfig, CameraStates camStates, StreamingListener liveStreamListener) throws SCException, IOException {
        Looper looper = Looper.myLooper();
        // Without a looper the Handler below could not be built, so the constructor fails here
        // before any field or the HTTP server is set up.
        if (looper == null) {
            androidx.core.util.Preconditions.checkState(false, "Cannot start HlsServer on thread without a looper.");
            throw null;
        }

        Log2.rootTree.i("##hls-server startup ");

        this.context = context;
        this.camConfig = camConfig;
        this.camStates = camStates;
        this.liveStreamListener = liveStreamListener;
        this.isStreaming = false;

        this.handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    long now = System.currentTimeMillis();
                    switch (msg.what) {
                        case MSG_CHECK_DEAD_LIVE_STREAM:
                            // The stream check re-posts itself every 1000 ms while the stream is
                            // fresh; once the stream's mtime is more than 4000 ms old it stops
                            // everything, and stopLiveStreamSync removes any pending check of this
                            // kind.
                            if (liveStream!=null && now - liveStream.getMtime()>LIVE_STREAM_TIMEOUT_MS) {
                                Log2.rootTree.d("## remove dead live stream: id=%1$s after timeout=%2$d sec", liveStream.getStreamId(), (now - liveStream.getMtime())/1000);
                                stopLiveStreamSync();
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_LIVE_STREAM, 1000);
                            }
                            return true;

                        case MSG_CHECK_DEAD_CLIENT_SESSION:
                            // A stale client session stops the stream, then drops the session and
                            // clears the stored credentials and attempt counters, so the next
                            // client must authenticate again; the pending checks are removed
                            // because the loop only continues through the else branch.
                            if (liveClientSession!=null && now - liveClientSession.getMtime()> getClientSessionTimeoutMs()) {
                                Log2.rootTree.d("## remove dead session after timeout=%d sec", (now - liveClientSession.getMtime())/1000);
                                stopLiveStreamSync();
                                synchronized (liveClientSessionLock) {
                                    liveClientSession = null;
                                    ClientCredentials.resetCredentials(credentials);
                                }
                                handler.removeMessages(MSG_CHECK_DEAD_CLIENT_SESSION);
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_CLIENT_SESSION, 1000);
                            }
                            return true;
                    }

                    return true;
                } catch (Throwable e) {
                    Log2.rootTree.w(e, "live stream task err: %s", e.getMessage());
                    return true;
                }
            }
        });

        credentials = new ClientCredentials();

        httpServer = new HttpServer(this);
        httpServer.start();

        Log2.rootTree.d("Http server started %1$s:%2$d", httpServer.getHostname(), httpServer.getListeningPort());
    }

    /**
     * Derives the session timeout from the live segments. The floor is 5000 ms, raised to the
     * longest segment, then doubled plus 1000. Example: segments of 2.0 s and 6.2 s give max(5000,
     * 6200) = 6200, and 6200 * 2 + 1000 = 13400 ms. With a stream but no segments the result is
     * 11000 ms; with no stream it is 5000 ms.
     */
    private int getClientSessionTimeoutMs() {
        if (liveStream!=null) {
            ArrayList<TsSegment> tmp = new ArrayList<>();
            liveStream.getLiveTsSegments(tmp);

            int timeoutMs = CLIENT_SESSION_TIMEOUT_MS;
            for (TsSegment ts : tmp) {
                if (ts==null) {
                    continue;
                }
                int segmentMs = (int) (ts.getDuration()*1000f);
                if (segmentMs>timeoutMs) {
                    timeoutMs = segmentMs;
                }
            }

            return timeoutMs*2 + 1*1000;
        } else {
            return CLIENT_SESSION_TIMEOUT_MS;
        }
    }

    /**
     * Creates the single shared client session on first use. If no stream exists yet, the listener
     * is told first. The session is then built with whatever liveStream holds, possibly null;
     * startLiveStream later attaches the stream through setLiveStream. The dead-session watchdog
     * is started once per newly created session.
     */
    private ClientLiveSession getOrCreateClientLiveSession(final String doorbellSecret, ClientType clientType) {
        synchronized (liveClientSessionLock) {
            if (liveClientSession == null) {
                if (liveStream == null) {
                    if (liveStreamListener != null) {
                        liveStreamListener.onHlsLiveStreamRequest(doorbellSecret, clientType);
                    }
                }

                liveClientSession = new ClientLiveSession(context, liveStream, clientType, 4, camConfig, doorbellSecret);

                handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_CLIENT_SESSION, 1000);

                Log2.rootTree.i("## new client session %s", clientType.name());
            }

            return liveClientSession;
        }
    }

    /**
     * Holds the accepted authentication for the current client session. cast keeps the accepted
     * cast sid, and user keeps the accepted "user&pwd" string. Each attempt counter limits how
     * often the external check is called before a value is accepted. Everything is cleared by
     * resetCredentials when the session times out.
     */
    public static class ClientCredentials {

        /**
         * Only attempts numbered 1 to 5 reach the external check, because the counter is compared
         * with this limit before the check is called.
         */
        private static final long MAX_PASSWORD_ATTEMPTS = 5;

        private String cast;
        private String user;

        private int userPwdAttempts;
        private int castPwdAttempts;

        public ClientCredentials() {
            reset();
        }

        public static int getCastPwdAttempts(ClientCredentials obj) {
            return obj.castPwdAttempts;
        }

        public static String getCast(ClientCredentials obj) {
            return obj.cast;
        }

        public static int getUserPwdAttempts(ClientCredentials obj) {
            return obj.userPwdAttempts;
        }

        public static String getUser(ClientCredentials obj) {
            return obj.user;
        }

        public static void setCast(ClientCredentials obj, String cast) {
            obj.cast = cast;
        }

        public static void setCastPwdAttempts(ClientCredentials obj, int castPwdAttempts) {
            obj.castPwdAttempts = castPwdAttempts;
        }

        public static void setUser(ClientCredentials obj, String user) {
            obj.user = user;
        }

        public static void setUserPwdAttempts(ClientCredentials obj, int userPwdAttempts) {
            obj.userPwdAttempts = userPwdAttempts;
        }

        public static void resetCredentials(ClientCredentials obj) {
            obj.reset();
        }

        private void reset() {
            cast = null;
            user = null;

            userPwdAttempts = 0;
            castPwdAttempts = 0;
        }
    }

    /**
     * Read-only version of the access check: it never creates a session, counts attempts or calls
     * the external checkers. It only compares the request with credentials already accepted by
     * getOrCreateClientLiveSession, and returns null if no session exists.
     */
    private ClientLiveSession getClientLiveSession(HttpServer.Credentials req) {
        if (liveClientSession==null) {
            return null;
        }

        // The cast path applies only when the smart-home option is active. Otherwise a cast
        // request is treated like any user request.
        if (req!=null && req.clientType == ClientType.CHROMECAST && camConfig.isSmartHomeActiveAndEnabled()) {
            // android tv
            if (ClientCredentials.getCast(credentials) != null && ClientCredentials.getCast(credentials).equals(req.sid)) {
                return liveClientSession;
            } else {
                return null;
            }
        } else {
            // user or unknown client
            if (!camConfig.isIpCamEnabled()) {
                // allow only when ipCam enabled
                return null;
            }

            if (!camConfig.isIpCamPassword()) {
                // password not required;
                return liveClientSession;
            } else {
                if (req==null) {
                    return null;
                }

                // check valid user/pwd
                boolean isAuth = ClientCredentials.getUser(credentials) != null && ClientCredentials.getUser(credentials).equals(req.user + "&" + req.pwd);
                if (isAuth) {
                    return liveClientSession;
                } else {
                    // ignored wrong pwd
                    return null;
                }
            }
        }
    }

    /**
     * Authenticates a playlist request and, on success, creates or reuses the session. The first
     * valid value is stored, and later requests must match it exactly; a different valid user or
     * sid is refused until the credentials are reset. On the cast path the counter grows on every
     * call while no sid is stored, and the sid check is skipped once it passes 5.
     */
    private ClientLiveSession getOrCreateClientLiveSession(HttpServer.Credentials req, final String doorbellSecret) {
        if (req!=null && req.clientType == ClientType.CHROMECAST && camConfig.isSmartHomeActiveAndEnabled()) {
            // android tv
            if (ClientCredentials.getCast(credentials)==null) {
                // if password not asked
                credentials.castPwdAttempts++;
                // check valid sid
                if (ClientCredentials.getCastPwdAttempts(credentials) <= ClientCredentials.MAX_PASSWORD_ATTEMPTS && CameraAuthChecker.checkGaSidSync(context, req.sid)) {
                    ClientCredentials.setCast(credentials, req.sid);
                } else {
                    // ignored wrong pwd
                }
            }

            if (ClientCredentials.getCast(credentials) != null && ClientCredentials.getCast(credentials).equals(req.sid)) {
                return getOrCreateClientLiveSession(doorbellSecret, ClientType.CHROMECAST);
            } else {
                return null;
            }
        } else {
            // user or unknown client
            if (!camConfig.isIpCamEnabled()) {
                // allow only when ipCam enabled
                return null;
            }

            if (!camConfig.isIpCamPassword()) {
                // password not required
                return getOrCreateClientLiveSession(doorbellSecret, ClientType.USER);
            } else {
                if (req == null) {
                    return null;
                }

                // password required
                if (ClientCredentials.getUser(credentials)==null) {
                    // if password not asked
                    credentials.userPwdAttempts++;
                    // The attempt limit is tested before the external check, so from the sixth
                    // attempt on the external check is no longer called.
                    boolean auth = ClientCredentials.getUserPwdAttempts(credentials) <= ClientCredentials.MAX_PASSWORD_ATTEMPTS && CameraAuthChecker.checkUserPwdSync(context, req.user, req.pwd);
                    if (auth) {
                        ClientCredentials.setUser(credentials, req.user + "&" + req.pwd);
                    } else if (ClientCredentials.getUserPwdAttempts(credentials) == ClientCredentials.MAX_PASSWORD_ATTEMPTS) {
                        // ignored wrong pwd; user attempts are granted again after the session timeout
                        handler.postDelayed(() -> {
                            if (ClientCredentials.getUser(credentials) == null) {
                                ClientCredentials.setUserPwdAttempts(credentials, 0);
                            }
                        }, CLIENT_SESSION_TIMEOUT_MS);
                    } else {
                        // ignored wrong pwd
                    }
                }

                // check valid user/pwd
                boolean isAuth = ClientCredentials.getUser(credentials) != null && ClientCredentials.getUser(credentials).equals(req.user + "&" + req.pwd);
                if (isAuth) {
                    return getOrCreateClientLiveSession(doorbellSecret, ClientType.USER);
                } else {
                    // ignored wrong pwd
                    return null;
                }
            }
        }

    }

    /**
     * Same gate as getClientLiveSession, but it returns the stream itself for segment requests. A
     * request is refused when no stream runs, even if the session exists.
     */
    public LiveTsStream getHlsLiveStream(HttpServer.Credentials req) {
        if (liveStream==null) {
            return null;
        }

        if (req!=null && req.clientType == ClientType.CHROMECAST && camConfig.isSmartHomeActiveAndEnabled()) {
            // android tv
            if(ClientCredentials.getCast(credentials) != null && ClientCredentials.getCast(credentials).equals(req.sid)) {
                return liveStream;
            } else {
                return null;
            }
        } else {
            // user or unknown client
            if (!camConfig.isIpCamEnabled()) {
                // allow only when ipCam enabled
                return null;
            }

            if (!camConfig.isIpCamPassword()) {
                // password not required;
                return liveStream;
            } else {
                if (req==null) {
                    return null;
                }

                // check valid user/pwd
                boolean isAuth = ClientCredentials.getUser(credentials) != null && ClientCredentials.getUser(credentials).equals(req.user + "&" + req.pwd);
                if (isAuth) {
                    return liveStream;
                } else {
                    // ignored wrong pwd
                    return null;
                }
            }
        }
    }

    public boolean isStreaming() {
        return this.isStreaming;
    }

    @Override
    public void onSnapshotData(VideoFrame vf) {
        // not used
    }

    @Override
    public void onHistogramData(int[] hist, boolean isVideo) {
        // While a light detection shot is running, each histogram only counts down. On the last
        // counted frame the night flag is taken from a frame captured with the torch off. The
        // torch flag is restored only if it was on before and the scene is night; the flash itself
        // is switched on in a post to the handler thread. The early return skips dark-scene
        // tracking during the shot.
        synchronized (lightDetectionShot) {
            if (lightDetectionShot.running) {
                Log2.rootTree.d("+++ Light detection shot");
                lightDetectionShot.counter--;
                if (lightDetectionShot.counter <= 0) {
                    Log2.rootTree.d("+++ Light detection shot, detect night");
                    boolean isNight = ImageProcessor.checkNightImage(hist, camStates.isDarkScene());
                    if (isNight != camStates.isNight()) {
                        camStates.setNight(isNight);
                    }

                    // back to on-the-fly light detection
                    camConfig.setTorchIsCurrentlyOn(lightDetectionShot.wasTorchOn && camStates.isNight());
                    if (camConfig.isTorchCurrentlyOn()) {
                        handler.post(() -> {
                            StreamSession session = mediaSession;
                            if (session != null) {
                                session.setFlash(true);
                            }
                        });
                    }

                    lightDetectionShot.running = false;
                }
                return;
            }
        }

        // Remembers the previous dark state so that night vision is applied only on a change.
        boolean isDarkScene = camStates.isDarkScene();
        boolean isDarkSceneNoFlash = ImageProcessor.checkNightVideo(hist, camStates.isDarkScene(), isVideo);
        camStates.setDarkSceneShot(context, isDarkSceneNoFlash);

        // setting night vision...
        if (camStates.isDarkScene() != isDarkScene) {    // optimaziation not to call turn off/on too often
            boolean nightVisionOn = "on".equals(camConfig.getNightVision());
            boolean nightVisionAuto = "auto".equals(camConfig.getNightVision());
            // Night vision is wanted when set to "on", or set to "auto" with a dark scene.
            // Example: "auto" going from light to dark gives set=false and newset=true, so night
            // vision is turned on. With "on", both are true and no call is made.
            boolean set = nightVisionOn || nightVisionAuto && isDarkScene; // dark past
            boolean newset = nightVisionOn || nightVisionAuto && camStates.isDarkScene(); // dark now
            if (set!=newset) {
                Log2.rootTree.d("Setting night vision: %s", newset);
                mediaSession.setNightVision(newset);
            }

            // keep the night flag in sync with the dark scene while the torch is off
            if (!camConfig.isTorchCurrentlyOn() &&  camStates.isNight() != camStates.isDarkScene()) {
                camStates.setNight(camStates.isDarkScene());
            }
        }
    }

    @Override
    public NanoHTTPD.Response onListRequest(HttpServer.Credentials req, final String doorbellSecret) {
        // Only the playlist request may create the client session and count password attempts; the
        // segment and wait requests rely on it having done so.
        ClientLiveSession s = getOrCreateClientLiveSession(req, doorbellSecret);
        if (s == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
        }

        final M3u8File listFile = s.getM3u8File(req);
        // A null playlist, such as before any stream is attached, answers 503 so the client can
        // retry; a refused check answers 403.
        if (listFile == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, "text/plain", null);
        } else {
            ByteArrayInputStream is = new ByteArrayInputStream(listFile.getBuf());
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, M3U8_CONTENT_TYPE, is, listFile.getBuf().length);
        }
    }

    @Override
    public NanoHTTPD.Response onLiveFileRequest(HttpServer.Credentials req, long fileNo) {
        // A refused check answers 403, and a segment index the stream no longer or not yet holds
        // answers 404.
        final LiveTsStream ls = getHlsLiveStream(req);
        if (ls==null) {
            Log2.rootTree.e("##get live stream, but not found");
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
        }

        final TsSegment tsFile = ls.fetchTsSegmentByIndex(fileNo);
        if (tsFile == null) {
            Log2.rootTree.e("##get ts=%d not found ", fileNo);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", null);
        }

        Log2.rootTree.d("+++ returning %s", tsFile.toString());
        ByteArrayInputStream is = new ByteArrayInputStream(tsFile.getData());
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, TS_CONTENT_TYPE, is, tsFile.getData().length);
    }

    @Override
    public NanoHTTPD.Response onWaitFileRequest(HttpServer.Credentials req, long fileNo) {
        // Uses the non-creating check, so a wait-buffer request cannot start a session or a
        // stream.
        final ClientLiveSession s = getClientLiveSession(req);
        if (s == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
        }

        byte[] data = s.getWaitBuffer(fileNo);
        Log2.rootTree.d("+++ streaming wait data: %s", ByteArrayUtil.printByteArray(data));
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, TS_CONTENT_TYPE, is, data.length);
    }

    @Override
    public void onOpenCameraResult(Throwable t) {
    }

    @Override
    public void onMediaSessionError(String error) {
        Log2.rootTree.e("Media session error: %s", error);
        stopLiveStreamSync();
    }

    @Override
    public void onNewAacH264Packet(final PacketEvent e) {
        // A packet is appended only when its type fits the stream type; a mixed stream accepts
        // both AAC and H.264 packets. A packet arriving after the stream is closed is logged and
        // dropped.
        byte type = e.getPacketType();
        if (liveStream==null) {
            Log2.rootTree.e("livestream not found err: packetSender=%1$d, packetType=%2$d", e.getPacketSender(), type);
        } else if (
            liveStream.getStreamType()==LiveTsStream.STREAM_TYPE_AAC && type==LiveTsStream.STREAM_TYPE_AAC ||
            liveStream.getStreamType()==LiveTsStream.STREAM_TYPE_H264 && type==LiveTsStream.STREAM_TYPE_H264 ||
            liveStream.getStreamType()==LiveTsStream.STREAM_TYPE_AAC_H264_MIXED && (type==LiveTsStream.STREAM_TYPE_H264 || type==LiveTsStream.STREAM_TYPE_AAC)) {
            byte[] packetData = e.getPacketData();
            long time = e.getPresentationTimeUs();
            liveStream.addEncodedPacket(type, packetData, time);
        } else {
            Log2.rootTree.d("livestream no pass err: streamId=%1$d, streamType=%2$d, packetType=%3$d", liveStream.getStreamId(), liveStream.getStreamType(), type);
        }
    }

    public void setCameraSettings(CameraSettingsManager.SettingsChanges settings) {
        applyCameraSettings(mediaSession, camConfig, camStates, settings);
    }

    /** Applies the changed camera settings to a running media session (HLS and RTSP). */
    static void applyCameraSettings(StreamSession mediaSession, CameraSettingsManager camConfig, CameraStates camStates, CameraSettingsManager.SettingsChanges settings) {
        // With no running session the changes are not applied; the settings stay in camConfig.
        if (mediaSession == null || camConfig == null) {
            return;
        }

        // A camera switch reopens the camera, so every setting is passed together. The torch is
        // requested only when the hardware supports it and the torch state starts with "on". Night
        // vision uses the same on/auto/dark rule as the histogram path.
        if (settings.cameraNoChanged) {
            boolean set = "on".equals(camConfig.getNightVision()) || "auto".equals(camConfig.getNightVision()) && camStates.isDarkScene();
            mediaSession.switchCamera(
                    camConfig.getCameraNo(),
                    camConfig.isTorchHwSupported() && camConfig.getTorchState().startsWith("on"),
                    camConfig.getZoomValue(),
                    camConfig.getZoomX(),
                    camConfig.getZoomY(),
                    camConfig.getFocusDistance(),
                    set,
                    camConfig.isMeteringToCenter()
            );
        } else {
            // apply settings on existing media session
            if (settings.torchChanged) {
                mediaSession.setFlash(camConfig.isTorchCurrentlyOn());
            }

            if (settings.zoomChanged) {
                // Free zoom also passes the zoom center and picture ratio; otherwise only the zoom
                // level is set.
                if (camConfig.isFreeZoom()) {
                    mediaSession.setZoom(
                            camConfig.getZoomValue(),
                            camConfig.getZoomX(),
                            camConfig.getZoomY(),
                            camConfig.getPictureSizeRatio());
                } else {
                    mediaSession.setZoom(
                            camConfig.getZoomValue());
                }
            }

            if (settings.nighVisionChanged) {
                mediaSession.setNightVision("on".equals(camConfig.getNightVision()) || "auto".equals(camConfig.getNightVision()) && camStates.isDarkScene());
            }

            if (settings.focusChanged) {
                mediaSession.setFocusDistance(camConfig.getFocusDistance());
            }
        }
    }

    public void startLiveStream(String packetSender) {
        // The session is built from camera settings and the packetSender URL parameters, with this
        // server as snapshot listener so histograms reach onHistogramData.
        mediaSession = new StreamSession.SessionBuilder(camConfig, camStates, DEFAULT_FRAME_RATE, DEFAULT_KEY_FRAME_INTERVAL, AppConfig.getInstance().VIDEO_QUALITY_BPP_HLS_RTSP(), DEFAULT_SAMPLING_RATE)
                .setSnapshotListener(this)
                .setFromUrlParams(context, packetSender)
                .build(context);

        VideoStream videoTrack = mediaSession.getVideoTrack();
        AudioStream audioTrack = mediaSession.getAudioTrack();

        // With neither track the method returns before starting anything; the built session stays
        // assigned and isStreaming stays false.
        if (videoTrack == null && audioTrack == null) {
            return;
        }

        try {
            Log2.rootTree.d("Starting live stream");
            // The session is configured before the stream is created, so that the tracks' audio
            // and video quality are available to start it.
            mediaSession.syncConfigure();

            // An existing stream is reused, so a restart keeps its segment numbering.
            if (liveStream == null) {
                // Only a stream with both audio and video is created, and it is
                // STREAM_TYPE_AAC_H264_MIXED, which takes both packet types.
                if (audioTrack == null || videoTrack == null) {
                    throw new SCException("Stream without audio or video isn't supported at this moment.");
                }

                liveStream = new LiveTsStream(HLS_LIVE_STREAM_ID, LiveTsStream.STREAM_TYPE_AAC_H264_MIXED, 4, 3);
                liveStream.start(
                        audioTrack.getAudioQuality(),
                        videoTrack.getVideoQuality()
                );
            }

            // A client session created before the stream existed holds a null stream, so it is
            // linked here.
            if (liveClientSession != null) {
                liveClientSession.setLiveStream(liveStream);
            }

            // set sps and pps for videoTrack
            if (videoTrack instanceof VideoTrack2 && ((VideoTrack2) videoTrack).getSps() != null && ((VideoTrack2) videoTrack).getPps() != null) {
                VideoTrack2 track = (VideoTrack2) videoTrack;
                liveStream.setAvcStreamParams(track.getSps(), track.getPps());
            }

            Log2.rootTree.d("Starting feeders");
            if (audioTrack != null) {
                // Each feeder reads one track's encoded stream and is constructed with this
                // server, the MediaSessionListener whose onNewAacH264Packet appends packets to
                // liveStream.
                hlsAacFeeder = new AacFeeder(this);
                hlsAacFeeder.setInputStream(audioTrack.getEncodedStream());
                hlsAacFeeder.start();
            }

            if (videoTrack != null) {
                hlsH264Feeder = new H264HlsFeeder(this, 1);
                hlsH264Feeder.setInputStream(videoTrack.getEncodedStream());
                hlsH264Feeder.start();
            }

            Log2.rootTree.d("Starting media session");
            mediaSession.startSync();
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Error starting session: %s", e.getMessage());
            stopLiveStreamSync();
            return;
        }

        isStreaming = true;
        // The first dead-stream check comes after 3000 ms, giving the encoders time to produce
        // segments before the 4000 ms staleness rule applies.
        handler.sendEmptyMessageDelayed(MSG_CHECK_DEAD_LIVE_STREAM, 3000);
    }

    /**
     * Tears down in order: stop the watchdog, stop capture, stop both feeders, release the
     * session, close the stream, then detach the stream from the client session and announce the
     * end to it. The client session itself is kept until its own watchdog expires. The listener is
     * told only if streaming was active, so repeated calls report the end once.
     */
    public void stopLiveStreamSync() {
        handler.removeMessages(MSG_CHECK_DEAD_LIVE_STREAM);
        boolean wasStreaming = isStreaming;

        if (mediaSession != null) {
            mediaSession.stopSync();
        }

        if (hlsH264Feeder != null) {
            hlsH264Feeder.stopSync();
            hlsH264Feeder = null;
        }

        if (hlsAacFeeder != null) {
            hlsAacFeeder.stopSync();
            hlsAacFeeder = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (liveStream != null) {
            liveStream.close();
            liveStream = null;
        }

        if (liveClientSession != null) {
            liveClientSession.setLiveStream(null);
            liveClientSession.annonceEnd();
        }

        isStreaming = false;
        if (wasStreaming && liveStreamListener != null) {
            liveStreamListener.onHlsLiveStreamFinished();
        }
    }

    public void stopServerSync() {
        // The stream stops first so the HTTP server does not serve a stream that is being closed.
        stopLiveStreamSync();

        httpServer.stop();

        Log2.rootTree.d("Hls server stopped !");
    }

    /**
     * Starts a short torch-off measurement. It runs only when the torch is on and the session is
     * streaming. The next two histograms are counted down with the flash off, and the second
     * decides night.
     */
    public void takeLightDetectionShot() {
        if (!camConfig.isTorchCurrentlyOn()) {
            Log2.rootTree.d("Skipping request for light detection shot due to torch being off, light is detected on the fly");
            return;
        }

        if (mediaSession == null || !mediaSession.isStreaming()) {
            return;
        }

        synchronized (lightDetectionShot) {
            lightDetectionShot.running = true;
            // number of histogram frames to wait before detecting night
            lightDetectionShot.counter = 2;
            lightDetectionShot.wasTorchOn = camConfig.isTorchCurrentlyOn();
        }

        // turn the flash off.
        camConfig.setTorchIsCurrentlyOn(false);
        mediaSession.setFlash(false);
    }

    /**
     * Shared state of one light detection shot, read and written under its own monitor: counter is
     * the number of histograms still to wait, wasTorchOn is the torch state to restore, and
     * running marks a shot in progress.
     */
    public static class LightDetectionState {
        int counter;
        boolean wasTorchOn;

        boolean running = false;
    }
}
