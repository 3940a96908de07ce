package unnamed;

/**
 * Told when a snapshot image of an alarm video is ready in the cache.
 */
public interface SnapshotListener {
    void onSnapshotReady(String alarmId);
}
