package unnamed;

/** Errors of a StreamSession, told to its owner. */
public interface MediaSessionEvents {
    /**
     * Receives a text description of the session error.
     */
    void onMediaSessionError(String error);
}
