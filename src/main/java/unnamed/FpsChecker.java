package unnamed;

/**
 * Passes at most fps frames a second (the rest are skipped) and counts input and output frames per
 * second.
 */
public class FpsChecker {
    private final long frameIntervalNs;
    private long nextFrameNs;
    private long secondStartNs;
    private int inCount;
    private int outCount;
    private int inputFps;
    private int outputFps;

    public FpsChecker(int fps) {
        // fps <= 0 gives interval 0, so every frame passes. Example: fps 15 gives 66,666,666 ns.
        frameIntervalNs = fps > 0 ? 1_000_000_000L / fps : 0;
    }

    /** True when the frame at this time is to be drawn. */
    public boolean checkFps(long timeNs) {
        // Publishes the previous second's counts; the first call resets the window and publishes
        // zeros.
        if (timeNs - secondStartNs >= 1_000_000_000L) {
            inputFps = inCount;
            outputFps = outCount;
            inCount = 0;
            outCount = 0;
            secondStartNs = timeNs;
        }
        inCount++;
        // Example at fps 30 (33.3 ms): slot at 50 ms, frame at 100 ms; next slot max(83.3, 116.7)
        // = 116.7 ms, so no burst follows a late frame.
        if (timeNs >= nextFrameNs) {
            // The next slot follows the previous one, or this frame when it came late.
            nextFrameNs = Math.max(nextFrameNs + frameIntervalNs, timeNs + frameIntervalNs / 2);
            outCount++;
            return true;
        }
        return false;
    }

    public int getInputFps() {
        return inputFps;
    }

    public int getOutputFps() {
        return outputFps;
    }
}
