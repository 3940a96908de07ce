/*
 * Fetches the Drive quota and stores the free byte count through a static setter. It then sets the
 * sender's over-quota flag from the camera states' check of that count. Failures are only logged,
 * and no retry is scheduled.
 */
package unnamed;

public class QuotaCheckTask implements Runnable {

    public QuotaCheckTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        GDriveSender.startGetQuota(sender)
                .addOnSuccessListener(this::handleQuotaReceived)
                .addOnFailureListener(QuotaCheckTask::handleQuotaFailed);
    }

    private void handleQuotaReceived(Long result) {
        GDriveSender.setFreeBytes(result);
        GDriveSender.setOverQuota(sender, GDriveSender.getCamStates(sender).checkGDriveImagesRemaining(GDriveSender.getContext(sender), result));
    }

    private static void handleQuotaFailed(Exception e) {
        Log2.rootTree.e("Error getting GDrive quota: %s", PermissionUtils.getGoogleErrorMessage(e));
    }

    final GDriveSender sender;
}
