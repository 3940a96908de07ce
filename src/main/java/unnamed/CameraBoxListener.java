package unnamed;

import cz.renrotix.securitycamera.monitor.CameraItem;

/**
 * Events of one camera box on the monitor home screen, handled by the screen that hosts the list.
 */
public interface CameraBoxListener {

    void onVideoClick(CameraItem item);

    void onAlertsClick(CameraItem item);

    void onPowerOnClick(CameraItem item);

    void onSettingsClick(CameraItem item);

    /** Tap on the hot image. */
    void onPreviewClick(CameraItem item);

    /** Long press on the hot image. */
    void onPreviewLongClick();

    /** Horizontal swipe over the hot image of a camera that is on and online. */
    void onPowerOffSwipe(CameraItem item);

    /** The camera did not come online within the monitor timeout after power on. */
    void onPowerOnTimeout(CameraItem item);

    /** The box shows a hot image timestamp that is not loaded yet. */
    void onHotImageRequest(CameraItem item);

    /** Name of the app version available in the store, or null when unknown. */
    String onAvailableUpdateNameRequest();

    /** Time (ms) since when the available version is known. */
    long onAvailableUpdateSinceRequest();
}
