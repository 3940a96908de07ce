/*
 * Serves RTSP over plain sockets. An accept thread hands each connection to its own thread, which
 * reads requests line by line and answers them. Session state is shared between those threads and
 * the controller's setMediaAvailable call under sessionLock: sessionClient marks the single owning
 * connection, mediaRequested marks a pending DESCRIBE, mediaSession holds the running
 * StreamSession, and packetizers holds the per-track RTP senders. A player must DESCRIBE, which
 * also checks its password, then SETUP each track over interleaved TCP, then PLAY.
 * stopLiveStreamSync undoes all of this from any path.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP server of the IP camera (rtsp://ip:8086, the address CameraIpAddrFragment shows). A
 * player's DESCRIBE asks the camera session controller for the camera (onStreamingRequest with
 * the query of the URL as media params); the controller hands the camera over with
 * setMediaAvailable, which starts a StreamSession as HlsServer does. SETUP takes RTP over the
 * RTSP connection (interleaved), PLAY sends the encoders' output as RTP (RtpPacketizer) and
 * TEARDOWN or the player leaving ends the session (onStreamingStopped). One player at a time.
 */
public class RtspServer {
    public static final int RTSP_PORT = 8086;
    public static final int ERROR_BIND_FAILED = 0;

    private static final int DEFAULT_SAMPLING_RATE = 44100;
    /**
     * Frame rate and key-frame interval are handed to the StreamSession builder before the URL
     * params are applied by setFromUrlParams.
     */
    private static final int DEFAULT_FRAME_RATE = 20;
    private static final int DEFAULT_KEY_FRAME_INTERVAL = 1;
    /** how long a DESCRIBE waits for the controller to hand the camera over */
    private static final int MEDIA_TIMEOUT_MS = 10000;
    /** password checks of one connection, as HlsServer's ClientCredentials allows */
    private static final int MAX_PASSWORD_ATTEMPTS = 5;
    /**
     * These pull the track number out of a SETUP URI and the first channel out of its Transport
     * header.
     */
    private static final Pattern TRACK_ID = Pattern.compile("trackID=(\\d+)");
    private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)");

    private final Context context;
    private final CameraSettingsManager camConfig;
    private final CameraStates camStates;
    private final ServerListener listener;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * isStreaming reads this without the lock, hence volatile; it is written only under
     * sessionLock.
     */
    private volatile boolean streaming;

    private final Object sessionLock = new Object();
    private StreamSession mediaSession;
    /** the connection that owns the session (DESCRIBE), null while none does */
    private Socket sessionClient;
    /**
     * True from a DESCRIBE's request to the controller until the camera arrives, the start fails
     * or the session stops; setMediaAvailable refuses a camera that no request is waiting for.
     */
    private boolean mediaRequested;
    /**
     * Index 0 is audio and index 1 is video, as with track ids; they are non-null only between
     * PLAY and the end of the session.
     */
    private final RtpPacketizer[] packetizers = new RtpPacketizer[2];

    public RtspServer(Context context, CameraSettingsManager camConfig, CameraStates camStates, ServerListener listener) {
        this.context = context;
        this.camConfig = camConfig;
        this.camStates = camStates;
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while running does nothing; a bind failure reports ERROR_BIND_FAILED and
        // leaves acceptThread null, so start may be tried again.
        if (acceptThread != null) return;
        try {
            serverSocket = new ServerSocket(RTSP_PORT);
        } catch (IOException e) {
            Log2.rootTree.e("Cannot bind RTSP port %d: %s", RTSP_PORT, e.getMessage());
            listener.onError(e, ERROR_BIND_FAILED);
            return;
        }
        acceptThread = new Thread(this::acceptLoop, "cz.securitycamera.RtspServer");
        acceptThread.start();
        listener.onServerStarted();
    }

    public synchronized void stop() {
        // Any live session ends first, whether or not the server was ever started.
        stopLiveStreamSync();
        if (serverSocket != null) {
            try {
                // Closing the server socket makes the blocked accept throw, which ends acceptLoop;
                // the interrupt alone does not unblock a socket accept.
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            serverSocket = null;
        }
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
            listener.onServerStopped();
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Ends the session: the player's connection is closed (which also ends a packet write that
     * waits for it), the packetizers and the media session stop, and the listener hears it when a
     * stream was running.
     */
    public void stopLiveStreamSync() {
        boolean wasStreaming;
        synchronized (sessionLock) {
            // Captured under the lock so that only the call that actually ended a stream reports
            // onStreamingStopped, and the listener is called after the lock is released.
            wasStreaming = streaming;
            if (sessionClient != null) {
                try {
                    // Closing the owner's socket also ends its serveClient loop, which then finds
                    // it no longer owns the session and does not stop it a second time.
                    sessionClient.close();
                } catch (IOException e) {
                    // closing anyway
                }
                sessionClient = null;
            }
            // Packetizers stop before the media session whose encoder streams they read.
            stopPacketizers();
            if (mediaSession != null) {
                mediaSession.stopSync();
                mediaSession.release();
                mediaSession = null;
            }
            mediaRequested = false;
            streaming = false;
            // Wakes a DESCRIBE that is still waiting, which then sees mediaRequested false and
            // answers 503.
            sessionLock.notifyAll();
        }
        if (wasStreaming) {
            listener.onStreamingStopped();
        }
    }

    private void stopPacketizers() {
        for (int i = 0; i < packetizers.length; i++) {
            if (packetizers[i] != null) {
                packetizers[i].stopSync();
                packetizers[i] = null;
            }
        }
    }

    /**
     * The controller gives the camera to the RTSP session (on the camera thread): the media
     * session starts as in HlsServer.startLiveStream, and the waiting DESCRIBE gets its answer.
     */
    public void setMediaAvailable(String mediaParams) {
        synchronized (sessionLock) {
            // Either condition means the DESCRIBE timed out, was stopped or lost its connection;
            // onStreamingStopped is then reported at once, without starting anything.
            if (!mediaRequested || sessionClient == null) {
                // the player left before the camera was free
                Log2.rootTree.d("RTSP media available, but no player waits");
                listener.onStreamingStopped();
                return;
            }
            // The URL query that describe passed to the controller is applied over these defaults
            // by setFromUrlParams.
            StreamSession session = new StreamSession.SessionBuilder(camConfig, camStates, DEFAULT_FRAME_RATE, DEFAULT_KEY_FRAME_INTERVAL, AppConfig.getInstance().VIDEO_QUALITY_BPP_HLS_RTSP(), DEFAULT_SAMPLING_RATE)
                    .setFromUrlParams(context, mediaParams)
                    .build(context);
            try {
                Log2.rootTree.d("Starting RTSP media session");
                session.syncConfigure();
                session.startSync();
            } catch (Throwable e) {
                // On a failed start the session is released and the waiting DESCRIBE is woken with
                // mediaRequested false, so it answers 503; sessionClient stays set until that
                // DESCRIBE clears it.
                Log2.rootTree.e(e, "Error starting RTSP session: %s", e.getMessage());
                session.stopSync();
                session.release();
                mediaRequested = false;
                sessionLock.notifyAll();
                listener.onStreamingStopped();
                return;
            }
            // mediaSession and streaming change together under the lock before waiters wake, so a
            // woken DESCRIBE finds the session.
            mediaSession = session;
            streaming = true;
            sessionLock.notifyAll();
        }
        listener.onStreamingStarted();
    }

    public void setCameraSettings(CameraSettingsManager.SettingsChanges settings) {
        // Settings go to whichever session is current; HlsServer.applyCameraSettings receives null
        // when none runs.
        HlsServer.applyCameraSettings(mediaSession, camConfig, camStates, settings);
    }

    private void acceptLoop() {
        // Works on the socket captured at thread start, because stop sets the field to null;
        // closing that socket makes accept throw and ends the loop.
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket client = socket.accept();
                // Each connection gets its own thread; several players may connect, but describe
                // lets only one of them own the session.
                new Thread(() -> serveClient(client), "cz.securitycamera.RtspClient").start();
            } catch (IOException e) {
                break;
            }
        }
    }

    /** State of one player connection. */
    private static class Connection {
        final Socket socket;
        final OutputStream out;
        /**
         * A non-negative random number in hex, used as the Session header value and as the SDP
         * origin id.
         */
        final String sessionId = Integer.toHexString(new Random().nextInt() & 0x7fffffff);
        boolean authorized;
        /**
         * Counts parsed Basic credentials, not requests that lack them.
         */
        int pwdAttempts;
        /** RTP channel per track id (0 audio, 1 video), -1 when not set up */
        final int[] channels = {-1, -1};

        Connection(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }
    }

    private void serveClient(Socket client) {
        Connection c = null;
        // The try-with-resources closes the reader, the stream and the socket when the connection
        // ends, whichever way it ends.
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             OutputStream out = s.getOutputStream()) {
            c = new Connection(s, out);
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                // Blank lines between requests are skipped.
                if (requestLine.isEmpty()) continue;
                HashMap<String, String> headers = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        // Header names are lowercased, so lookups use keys such as "cseq" and
                        // "transport"; a repeated header keeps its last value.
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                String uri = parts.length > 1 ? parts[1] : "";
                // Every reply echoes the CSeq, or "0" when the request had none.
                String cseq = headers.containsKey("cseq") ? headers.get("cseq") : "0";
                String response;
                // parts[0] is the method; a line with no space is matched whole, and anything not
                // listed gets 501.
                switch (parts[0]) {
                    case "OPTIONS":
                        response = reply("200 OK", cseq, "Public: DESCRIBE,SETUP,TEARDOWN,PLAY,OPTIONS,GET_PARAMETER\r\n", null);
                        break;
                    case "GET_PARAMETER":
                        response = reply("200 OK", cseq, "", null);
                        break;
                    case "DESCRIBE":
                        response = describe(c, uri, headers, cseq);
                        break;
                    case "SETUP":
                        try {
                            response = setup(c, uri, headers, cseq);
                        } catch (NumberFormatException e) {
                            response = reply("400 Bad Request", cseq, "", null);
                        }
                        break;
                    case "PLAY":
                        if (!c.authorized || !ownsSession(c)) {
                            response = reply("455 Method Not Valid in This State", cseq, "", null);
                            break;
                        }
                        // The PLAY answer is written before startPackets, so the player gets it
                        // before any RTP data on the same stream.
                        write(c, reply("200 OK", cseq, "Session: " + c.sessionId + "\r\nRange: npt=0.000-\r\n", null));
                        startPackets(c);
                        // continue skips the shared write at the end of the loop, since the reply
                        // is already sent.
                        continue;
                    case "TEARDOWN":
                        // The reply goes out before stopLiveStreamSync closes this very socket; a
                        // connection that does not own the session just gets 200.
                        write(c, reply("200 OK", cseq, "", null));
                        if (ownsSession(c)) {
                            stopLiveStreamSync();
                        }
                        continue;
                    default:
                        response = reply("501 Not Implemented", cseq, "", null);
                }
                write(c, response);
            }
        } catch (IOException e) {
            Log2.rootTree.d("RTSP client left: %s", e.getMessage());
        }
        // a player that leaves ends its session
        if (c != null && ownsSession(c)) {
            stopLiveStreamSync();
        }
    }

    private String describe(Connection c, String uri, HashMap<String, String> headers, String cseq) {
        // Passwords are checked only here; SETUP and PLAY rely on the authorized flag this sets on
        // the connection.
        if (!checkPassword(c, headers.get("authorization"))) {
            return reply("401 Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"IP camera\"\r\n", null);
        }
        StreamSession session;
        synchronized (sessionLock) {
            // Another connection owns the session or is waiting for the camera, so this one gets
            // 503.
            if (sessionClient != null && sessionClient != c.socket) {
                return reply("503 Service Unavailable", cseq, "", null);
            }
            // A repeated DESCRIBE from the owner while a session runs skips the request and
            // describes the existing session.
            if (mediaSession == null) {
                sessionClient = c.socket;
                mediaRequested = true;
                int q = uri.indexOf('?');
                // Everything after '?' goes to the controller as media params; a URI without a
                // query sends an empty string.
                listener.onStreamingRequest(q >= 0 ? uri.substring(q + 1) : "");
                long end = System.currentTimeMillis() + MEDIA_TIMEOUT_MS;
                // The loop ends once the camera arrives, the request is cancelled or
                // MEDIA_TIMEOUT_MS passes; an early wakeup just re-checks these conditions.
                while (mediaSession == null && mediaRequested && System.currentTimeMillis() < end) {
                    try {
                        // wait releases sessionLock so setMediaAvailable can enter; Math.max keeps
                        // the timeout at 1 ms or more, because wait(0) would wait without limit.
                        sessionLock.wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (mediaSession == null) {
                    // Ownership is released only if no stop has already cleared it, so the lock
                    // state of another connection is never undone.
                    if (sessionClient == c.socket) {
                        sessionClient = null;
                        mediaRequested = false;
                    }
                    return reply("503 Service Unavailable", cseq, "", null);
                }
            }
            session = mediaSession;
        }
        String host = c.socket.getLocalAddress().getHostAddress();
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(c.sessionId).append(' ').append(c.sessionId).append(" IN IP4 ").append(host).append("\r\n")
                .append("s=Security camera\r\n")
                .append("c=IN IP4 ").append(c.socket.getInetAddress().getHostAddress()).append("\r\n")
                .append("t=0 0\r\n")
                .append("a=recvonly\r\n");
        try {
            for (int id = 0; id < 2; id++) {
                if (session.trackExists(id)) {
                    // Each track's SDP gets port 0 in place of [DEST_RTP_PORT], since RTP runs
                    // inside this connection, plus a control attribute trackID=0 for audio or 1
                    // for video that SETUP parses back.
                    sdp.append(session.getTrack(id).getSessionDescription().replace("[DEST_RTP_PORT]", "0"))
                            .append("a=control:trackID=").append(id).append("\r\n");
                }
            }
        } catch (IllegalStateException e) {
            Log2.rootTree.e("RTSP session description failed: %s", e.getMessage());
            return reply("500 Internal Server Error", cseq, "", null);
        }
        String base = uri.indexOf('?') >= 0 ? uri.substring(0, uri.indexOf('?')) : uri;
        return reply("200 OK", cseq, "Content-Base: " + (base.endsWith("/") ? base : base + "/") + "\r\nContent-Type: application/sdp\r\n", sdp.toString());
    }

    private String setup(Connection c, String uri, HashMap<String, String> headers, String cseq) {
        // SETUP needs a connection that passed DESCRIBE's password check and owns the session.
        if (!c.authorized || !ownsSession(c)) {
            return reply("455 Method Not Valid in This State", cseq, "", null);
        }
        Matcher track = TRACK_ID.matcher(uri);
        // A URI without trackID is taken as video, track 1; track ids above 1, or tracks the
        // session lacks, get 404.
        int trackId = track.find() ? Integer.parseInt(track.group(1)) : 1;
        StreamSession session = mediaSession;
        if (trackId > 1 || session == null || !session.trackExists(trackId)) {
            return reply("404 Not Found", cseq, "", null);
        }
        String transport = headers.get("transport");
        if (transport == null || !transport.contains("RTP/AVP/TCP")) {
            // RTP over UDP is not offered
            return reply("461 Unsupported Transport", cseq, "", null);
        }
        Matcher interleaved = INTERLEAVED.matcher(transport);
        // The player's first interleaved channel is kept, e.g. interleaved=4-5 gives 4; without
        // one, audio gets 0 and video gets 2, each paired with the next channel in the reply.
        int channel = interleaved.find() ? Integer.parseInt(interleaved.group(1)) : 2 * trackId;
        // A repeated SETUP of the same track replaces its channel.
        c.channels[trackId] = channel;
        return reply("200 OK", cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1)
                + "\r\nSession: " + c.sessionId + "\r\n", null);
    }

    /** Starts one packetizer per track the player set up, reading that track's encoder. */
    private void startPackets(Connection c) {
        synchronized (sessionLock) {
            // Runs once per session: a second PLAY while packetizers exist does nothing.
            if (mediaSession == null || packetizers[0] != null || packetizers[1] != null) return;
            for (int id = 0; id < 2; id++) {
                if (c.channels[id] < 0 || !mediaSession.trackExists(id)) continue;
                // Audio is clocked at its sampling rate and video at the 90 kHz RTP clock used for
                // H.264.
                int clockRate = id == 0 ? mediaSession.getAudioTrack().getAudioQuality().getSamplingRate() : 90000;
                // Every packetizer writes into this connection's output stream, the same stream
                // the replies use, each on its own channel.
                packetizers[id] = new RtpPacketizer(c.out, c.channels[id], id == 1, clockRate, new Random().nextInt());
                packetizers[id].setInputStream(mediaSession.getTrack(id).getEncodedStream());
                packetizers[id].start();
            }
        }
    }

    private boolean ownsSession(Connection c) {
        synchronized (sessionLock) {
            return sessionClient == c.socket;
        }
    }

    /**
     * Basic credentials, checked as HlsServer checks its player's user and password: only when
     * the IP camera asks for a password, against the camera's smarthome document, at most
     * MAX_PASSWORD_ATTEMPTS times per connection.
     */
    private boolean checkPassword(Connection c, String authorization) {
        // Once authorized, or when no password is set, later DESCRIBEs pass without credentials.
        if (c.authorized || !camConfig.isIpCamPassword()) {
            c.authorized = true;
            return true;
        }
        // The scheme is matched case-insensitively, so "basic " works too.
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String userPwd;
        try {
            userPwd = new String(Base64.decode(authorization.substring(6).trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The split is at the first colon, so "user:pa:ss" gives the user "user" and the password
        // "pa:ss"; text without a colon fails without counting an attempt.
        int colon = userPwd.indexOf(':');
        if (colon < 0) {
            return false;
        }
        c.pwdAttempts++;
        // After MAX_PASSWORD_ATTEMPTS counted attempts, the connection is refused even with
        // correct credentials, and checkUserPwdSync is no longer called.
        c.authorized = c.pwdAttempts <= MAX_PASSWORD_ATTEMPTS
                && CameraAuthChecker.checkUserPwdSync(context, userPwd.substring(0, colon), userPwd.substring(colon + 1));
        return c.authorized;
    }

    private static String reply(String status, String cseq, String headers, String body) {
        StringBuilder r = new StringBuilder("RTSP/1.0 ").append(status).append("\r\nCSeq: ").append(cseq).append("\r\n")
                .append("Server: SecurityCamera\r\n").append(headers);
        if (body != null) {
            // Content-Length counts the body's ASCII bytes, the same encoding write uses to send
            // it.
            r.append("Content-Length: ").append(body.getBytes(StandardCharsets.US_ASCII).length).append("\r\n\r\n").append(body);
        } else {
            r.append("\r\n");
        }
        return r.toString();
    }

    private static void write(Connection c, String response) throws IOException {
        // Locking on the output stream keeps writes made through this method from interleaving
        // when several threads share the connection.
        synchronized (c.out) {
            c.out.write(response.getBytes(StandardCharsets.US_ASCII));
            c.out.flush();
        }
    }
}
