package unnamed;

/**
 * Lifecycle events of a live-view recorder (AvcEncoder and its subclasses).
 */
public interface EncoderEventListener {
    void onPrepareError(Exception e);

    void onPrepared();

    void onStartError(Exception e);

    void onStarted();

    void onStopped();
}
