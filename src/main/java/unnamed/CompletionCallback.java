package unnamed;

/** Called on the main thread when a log file was written; null when writing failed. */
public interface CompletionCallback {
    /**
     * Implementations must check file for null before using it.
     */
    void onCompleted(CameraUtils.OutputUriPaths file);
}
