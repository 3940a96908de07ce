package unnamed;

import cz.renrotix.securitycamera.monitor.AlertsActivity;

/**
 * Events of the monitor's queue of media files requested from a camera over the data channel.
 */
public interface FilesQueueEvents {
    /** A job got a free slot: its request is to be sent to the camera. */
    void onSendMediaFileRequest(AlertsActivity.MediaFileJob job);

    /** A job ended, downloaded or failed. */
    void onResolveJob(AlertsActivity.MediaFileJob job, boolean success);

    /** Nothing waits and nothing is in flight. */
    void onIdle();
}
