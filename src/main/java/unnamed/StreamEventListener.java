package unnamed;

/** Errors of a media stream, told to its StreamSession. */
public interface StreamEventListener {
    /**
     * errorText describes the failure for the session to handle.
     */
    void onStreamError(String errorText);
}
