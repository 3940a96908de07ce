package unnamed;

import com.google.android.gms.tasks.Task;

import java.io.File;

import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Asks the alerts screen for an alarm media file (1 full image, 2 video, 3 small image); the task
 * completes with the file once one of the sources delivered it.
 */
public interface MediaFileRequester {
    /**
     * type is 1, 2 or 3 as listed above; the record selects the alarm.
     */
    Task<File> downloadMediaFile(int type, MediaRecord record);

    /**
     * The same request, with the alarm identified by its timestamp string.
     */
    Task<File> downloadMediaFile(int type, String timestamp);
}
