package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * RTSP control server of the IP camera (rtsp://ip:8086, the address CameraIpAddrFragment shows).
 * It answers the RTSP requests of a player. The build has no RTP packetizer (the RTSP part of
 * the streaming code is missing), so DESCRIBE, SETUP and PLAY are refused with 461 Unsupported
 * Transport and no stream request reaches the camera session controller.
 */
public class RtspServer {
    public static final int RTSP_PORT = 8086;
    public static final int ERROR_BIND_FAILED = 0;

    private final Context context;
    private final CameraSettingsManager camConfig;
    private final CameraStates camStates;
    private final ServerListener listener;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean streaming;
    private volatile String mediaAvailable;

    public RtspServer(Context context, CameraSettingsManager camConfig, CameraStates camStates, ServerListener listener) {
        this.context = context;
        this.camConfig = camConfig;
        this.camStates = camStates;
        this.listener = listener;
    }

    public synchronized void start() {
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
        stopLiveStreamSync();
        if (serverSocket != null) {
            try {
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

    public void stopLiveStreamSync() {
        if (streaming) {
            streaming = false;
            listener.onStreamingStopped();
        }
    }

    /** The media of the session the controller started for a request. */
    public void setMediaAvailable(String mediaParams) {
        mediaAvailable = mediaParams;
    }

    public void setCameraSettings(CameraSettingsManager.SettingsChanges changes) {
        Log2.rootTree.d("RTSP server: new camera settings");
    }

    private void acceptLoop() {
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serveClient(client), "cz.securitycamera.RtspClient").start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private void serveClient(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             OutputStream out = s.getOutputStream()) {
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) continue;
                String cseq = "0";
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase(Locale.US).startsWith("cseq:")) cseq = line.substring(5).trim();
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                        String response;
                switch (method) {
                    case "OPTIONS":
                        response = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n\r\n";
                        break;
                    case "TEARDOWN":
                        response = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n";
                        break;
                    default:
                        response = "RTSP/1.0 461 Unsupported Transport\r\nCSeq: " + cseq + "\r\n\r\n";
                }
                out.write(response.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            Log2.rootTree.d("RTSP client left: %s", e.getMessage());
        }
    }
}
