/*
 * Looks up the app folder by name under the Drive root. A null result means there is no match, so
 * the create step is posted. A found id is stored on the handler's thread, and then the camera
 * folder lookup runs. A failure retries this lookup after the shared interval, which then grows.
 */
package unnamed;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public class AppFolderLookupTask implements Runnable {

    public AppFolderLookupTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        GDriveSender.startGetFolderId(sender, GDriveSender.getAppFolderName(sender), "root")
                .addOnSuccessListener(this::handleAppFolderFound)
                .addOnFailureListener(this::handleAppFolderFailed);
    }

    private void handleAppFolderFound(String result) {
        GDriveSender.callResetRepeatInterval(sender);

        if (result == null) GDriveSender.getHandler(sender).post(GDriveSender.getCreateAppFolderRunnable(sender));
        else GDriveSender.getHandler(sender).post(() -> handleAppFolderId(result));
    }

    private void handleAppFolderFailed(Exception e) {
        // Recoverable auth errors are logged without the exception, so no stack trace is written;
        // every other error passes the exception to the log.
        if (e instanceof UserRecoverableAuthIOException) {
            Log2.rootTree.e("Error getting app folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        } else {
            Log2.rootTree.e(e, "Error getting app folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        }

        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getGetAppFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    private void handleAppFolderId(String folderId) {
        GDriveSender.setAppFolderId(sender, folderId);
        GDriveSender.getGetCameraFolderRunnable(sender).run();
    }

    final GDriveSender sender;
}
