package unnamed;

/** Requests of the HLS server (HlsServer) to the camera session controller. */
public interface StreamingListener {
    /**
     * clientType tells which kind of client asked for the live stream.
     */
    void onHlsLiveStreamRequest(String mediaParams, ClientLiveSession.ClientType clientType);

    void onHlsLiveStreamFinished();
}
