package unnamed;

/** One media track (audio or video stream) of a StreamSession. */
public interface Track {
    void configure() throws Exception;

    boolean isStreaming();

    void release();

    void start() throws IllegalStateException, java.io.IOException;

    void stop();

    java.io.InputStream getEncodedStream();

    /**
     * SDP lines of the track; may throw IllegalStateException before its encoder is configured.
     */
    String getSessionDescription();
}
