/*
 * Lists the camera folder again and stores the result as the sender's folder list on its handler
 * thread. Success resets the shared retry interval. Failure schedules another listing after that
 * interval and then grows it.
 */
package unnamed;

import com.google.api.services.drive.model.File;

import java.util.List;

public class DayListRefreshTask implements Runnable {

    public DayListRefreshTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        Log2.rootTree.d("Refreshing list of days in camera folder");
        GDriveSender.startListFolder(sender, GDriveSender.getCameraFolderId(sender))
                .addOnSuccessListener(this::handleDaysListed)
                .addOnFailureListener(this::handleDaysFailed);
    }

    private void handleDaysListed(List<File> files) {
        GDriveSender.callResetRepeatInterval(sender);
        GDriveSender.getHandler(sender).post(() -> GDriveSender.setCameraFolderList(sender, files));
    }

    private void handleDaysFailed(Exception e) {
        Log2.rootTree.e("Error listing camera folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        // Other steps also post this listing runnable, so any pending copies are removed first.
        // This leaves one delayed retry queued instead of several.
        GDriveSender.getHandler(sender).removeCallbacks(GDriveSender.getListCameraFolderRunnable(sender));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getListCameraFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    final GDriveSender sender;
}
