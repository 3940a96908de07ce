/*
 * Uploads the media for the sender's current slot into the current day folder, handling one stored
 * job at a time. An empty slot or a missing file leads to a fresh start-sending step, and a
 * missing file also drops its job. An image for a different day first resolves that day folder
 * instead of uploading. After a successful upload the job is removed, the slot and day folder are
 * cleared, and sending restarts. Failures split three ways: a 404 rechecks space and restarts
 * sending at once, quota errors drop the job, and every non-404 failure retries after the shared
 * interval.
 */
package unnamed;

import com.google.api.services.drive.model.File;

public class ImageUploadTask implements Runnable {

    public ImageUploadTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        if (GDriveSender.getSlot(sender) == null) {
            Log2.rootTree.d("Noting to store, slot is empty");
            GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
            return;
        }
        java.io.File file = new java.io.File(GDriveSender.getMediaPath(GDriveSender.getSlot(sender)));
        if (!file.exists()) {
            Log2.rootTree.e("Can't find an image at path %s, it was probably already sent.", GDriveSender.getMediaPath(GDriveSender.getSlot(sender)));
            GDriveSender.removeSlotJob(GDriveSender.getJobStore(sender), GDriveSender.getSlot(sender));
            GDriveSender.clearSlot(sender);
            GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
        } else {
            // The first 8 characters of the timestamp name the day folder
            String dayName = GDriveSender.getTimeStamp(GDriveSender.getSlot(sender)).substring(0, 8);
            // For a timestamp such as 12345678_0 the day name is 12345678. If that differs from
            // the cached day folder name, the day folder lookup is posted and no upload is
            // attempted in this run. A timestamp shorter than eight characters makes substring
            // throw.
            if (!dayName.equals(GDriveSender.getCurrentDayFolderName(sender))) {
                Log2.rootTree.d("We have an image with a new day folder");
                GDriveSender.getHandler(sender).post(GDriveSender.makeGetDayFolderRunnable(sender, dayName));
            } else {
                GDriveSender.startUploadFile(sender, file)
                        .addOnSuccessListener(this::handleUploadSucceeded)
                        .addOnFailureListener(this::handleUploadFailed);
            }
        }
    }

    private void handleUploadSucceeded(File uploadedFile) {
        GDriveSender.resetRepeatIntervalValue(sender);
        // Handler.post returns false when the handler's looper is exiting. In that case the job is
        // removed and the slot cleared directly in this callback, and no further sending is
        // queued.
        if (GDriveSender.getHandler(sender).post(this::handleStoreFinished)) {
            GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
        } else {
            Log2.rootTree.d("Thread is dead, removing job on main thread.");
            GDriveSender.removeSlotJob(GDriveSender.getJobStore(sender), GDriveSender.getSlot(sender));
            GDriveSender.clearSlot(sender);
        }
    }

    /**
     * The sent job leaves the queue. Clearing the day folder name and id forces the next image to
     * resolve its day folder again.
     */
    private void handleStoreFinished() {
        GDriveSender.removeSlotJob(GDriveSender.getJobStore(sender), GDriveSender.getSlot(sender));
        GDriveSender.clearCurrentDayFolderName(sender);
        GDriveSender.clearCurrentDayFolderId(sender);
        GDriveSender.clearSlot(sender);
    }

    private void handleUploadFailed(Exception e) {
        GDriveSender.FailureReason reason = GDriveSender.failureReasonOf(sender, e);
        if (reason == GDriveSender.FailureReason.NOT_FOUND_404) {
            Log2.rootTree.e("Upload of alarm image %s failed, day folder disappeared! Recreating", GDriveSender.getTimeStamp(GDriveSender.getSlot(sender)));
            // A vanished day folder triggers a space check with true and an immediate restart of
            // sending, without the retry delay.
            GDriveSender.getHandler(sender).post(this::handleStoreRetry);
            GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
        } else {
            Log2.rootTree.e("Upload of alarm image %1$s failed (will repeat in %2$d ms): %3$s", GDriveSender.getTimeStamp(GDriveSender.getSlot(sender)), GDriveSender.getRepeatIntervalMs(sender), PermissionUtils.getGoogleErrorMessage(e));
            // Quota errors drop the current job and recheck space with false. The delayed retry
            // below is still scheduled, and by the time it runs the immediately posted clear has
            // already emptied the slot.
            if (reason == GDriveSender.FailureReason.SPACE_QUOTA_EXCEEDED || reason == GDriveSender.FailureReason.OTHER_QUOTA_EXCEEDED) {
                GDriveSender.getHandler(sender).post(this::handleStoreCleared);
            }
            GDriveSender.getHandler(sender).postDelayed(GDriveSender.getStoreAlarmMediaRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
            GDriveSender.callIncreaseRepeatInterval(sender);
        }
    }

    private void handleStoreRetry() {
        GDriveSender.callCheckSpace(sender, true);
    }

    private void handleStoreCleared() {
        GDriveSender.removeSlotJob(GDriveSender.getJobStore(sender), GDriveSender.getSlot(sender));
        GDriveSender.clearSlot(sender);
        GDriveSender.callCheckSpace(sender, false);
    }

    final GDriveSender sender;
}
