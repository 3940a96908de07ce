package unnamed;

import java.util.List;

import cz.renrotix.securitycamera.monitor.AlarmBackupManager;

/**
 * Implemented by AlertsActivity: requests and events of the image and video preview fragments.
 */
public interface PreviewHost {
    /**
     * Methods named ...Request ask the host to act or to supply data. The others report events.
     */
    void onDeletedLastAlarm(AlarmBackupManager deletedAlarm);

    void onPreviewRemoveHeaderListenerRequest(String headerId);

    BaseCameraSettings onPreviewRequestCameraData();

    List<NamedItem> onPreviewRequestData();

    void onPreviewCloseRequest();

    void onPreviewResumed();

    void onPreviewPaused();

    void onPreviewSystemBarsRequest();

    void onImmersiveSystemBarsRequest(boolean isEnabled);
}
