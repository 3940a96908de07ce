package unnamed;

/** Requests of the RTSP server (RtspServer) to the camera session controller. */
public interface ServerListener {
    void onStreamingStarted();

    void onStreamingStopped();

    void onStreamingRequest(String mediaParams);

    /**
     * Reports a server failure with its exception and an error code.
     */
    void onError(Exception e, int errorCode);

    void onServerStarted();

    void onServerStopped();
}
