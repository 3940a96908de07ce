package unnamed;

import cz.renrotix.securitycamera.monitor.AlertsActivity;

/**
 * Events of the monitor-side WebRTC data session (CameraCallSession) to its owner, the alerts
 * view model: a finished media download and the connection progress in percent.
 */
public interface CallListener {
    void onMediaDownloadResult(AlertsActivity.MediaFileResult result);

    /**
     * Connection progress is reported in percent.
     */
    void onRtcConnectionProgress(int percentProgress);
}
