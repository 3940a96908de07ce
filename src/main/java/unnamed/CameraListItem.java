package unnamed;

/**
 * A row of the monitor's camera list: a camera (CameraItem) or an ad row (MonitorActivity.AdItem).
 */
public abstract class CameraListItem {
}
