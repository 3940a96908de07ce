/*
 * Creates the app's top-level folder under the Drive root with no app properties, then moves on to
 * creating the camera folder. Success resets the shared retry interval. Failure reschedules this
 * same creation after the current interval and then lengthens that interval.
 */
package unnamed;

import com.google.api.services.drive.model.File;

public class AppFolderCreateTask implements Runnable {

    public AppFolderCreateTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        GDriveSender.startCreateFolder(sender, GDriveSender.getAppFolderName(sender), "root", null)
                .addOnSuccessListener(this::handleAppFolderCreated)
                .addOnFailureListener(this::handleAppFolderCreateFailed);
    }

    private void handleAppFolderCreated(File result) {
        GDriveSender.callResetRepeatInterval(sender);
        // The id is stored on the handler's thread. The camera folder step then runs directly
        // inside that same posted runnable, so it already sees the new id.
        GDriveSender.getHandler(sender).post(() -> handleCreatedAppFolderId(result));
    }

    private void handleAppFolderCreateFailed(Exception e) {
        Log2.rootTree.e("Error creating app folder: %s", PermissionUtils.getGoogleErrorMessage(e));

        // The delay is read before the interval is increased on the next line, so this retry waits
        // the current value and only later failures wait longer.
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getCreateAppFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));

        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    private void handleCreatedAppFolderId(File folder) {
        GDriveSender.setAppFolderId(sender, folder.getId());

        // Move on
        GDriveSender.getCreateCameraFolderRunnable(sender).run();
    }

    final GDriveSender sender;
}
