package unnamed;

/**
 * Receives the result of one timed transfer of a connection-speed measurement.
 */
public interface SpeedCallback {
    /** Returns whether the measurement goes on. */
    boolean onPartialResult(boolean isSuccess, long totalBytes, long totalMilis);
}
