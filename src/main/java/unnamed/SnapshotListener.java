package unnamed;

/**
 * Told about snapshots: on the monitor when a snapshot image of an alarm video is ready in the
 * cache, on the camera when a video frame was grabbed as a snapshot. A listener overrides the
 * one it takes.
 */
public interface SnapshotListener {
    /**
     * alarmId names the alarm whose snapshot image is now in the cache.
     */
    default void onSnapshotReady(String alarmId) {
    }

    default void onSnapshotData(org.webrtc.VideoFrame frame) {
    }

    /**
     * isVideo tells whether the histogram came from a video frame.
     */
    default void onHistogramData(int[] histogram, boolean isVideo) {
    }

    /** on the camera: the camera of a video stream was opened (error null) or not */
    default void onOpenCameraResult(Throwable error) {
    }
}
