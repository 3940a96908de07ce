package unnamed;

/** Result of the location permission check of CameraStates. */
public interface PermissionResultListener {
    /**
     * The two flags come in one call, so check both before using location.
     */
    void onPermissionResult(boolean isPreciseLocationGranted, boolean granted);
}
