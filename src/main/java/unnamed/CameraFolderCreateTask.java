/*
 * Creates this camera's folder inside the app folder, tagged with a cameraId app property so later
 * lookups can match it by property. On success the new id and an empty folder list are stored,
 * then sending starts. A 404 on create is treated as the app folder having vanished: its id is
 * cleared and the app folder lookup restarts, which leads back through here.
 */
package unnamed;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraFolderCreateTask implements Runnable {

    public CameraFolderCreateTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        HashMap<String, String> appProperties = new HashMap<>(1);
        appProperties.put("cameraId", GDriveSender.getCameraId(sender));
        GDriveSender.startCreateFolder(sender, GDriveSender.getCameraFolderName(sender), GDriveSender.getAppFolderId(sender), appProperties)
                .addOnSuccessListener(this::handleCameraFolderCreated)
                .addOnFailureListener(this::handleCameraFolderCreateFailed);
    }

    private void handleCameraFolderCreated(File result) {
        GDriveSender.callResetRepeatInterval(sender);
        GDriveSender.getHandler(sender).post(() -> handleStoreCreatedCameraFolderId(result));
        // Both runnables are posted to the same handler in order, so the folder id is already set
        // when sending starts.
        GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
    }

    private void handleStoreCreatedCameraFolderId(File result) {
        // A freshly created folder has no contents, so an empty list replaces any earlier listing.
        GDriveSender.setCameraFolderList(sender, new ArrayList<>());
        GDriveSender.setCameraFolderId(sender, result.getId());
    }

    private void handleCameraFolderCreateFailed(Exception e) {
        Log2.rootTree.e("Error creating camera folder: %s", PermissionUtils.getGoogleErrorMessage(e));

        GDriveSender.FailureReason reason = GDriveSender.failureReasonOf(sender, e);
        if (reason == GDriveSender.FailureReason.NOT_FOUND_404) {
            Log2.rootTree.e("App folder disappeared! Recreating");
            // The 404 path restarts at once, without the delay or the interval increase used for
            // other errors.
            GDriveSender.getHandler(sender).post(this::handleClearAppFolderId);
            GDriveSender.getHandler(sender).post(GDriveSender.getGetAppFolderRunnable(sender));
        } else {
            GDriveSender.getHandler(sender).postDelayed(GDriveSender.getCreateCameraFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
            GDriveSender.callIncreaseRepeatInterval(sender);
        }
    }

    private void handleClearAppFolderId() {
        GDriveSender.setAppFolderId(sender, null);
    }

    final GDriveSender sender;
}
