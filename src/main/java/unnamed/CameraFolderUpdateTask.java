/*
 * Writes the cameraId app property onto an existing camera folder that was found by name, so later
 * lookups can match it by property. On success it resets the retry interval, clears the static
 * update flag, then queues the folder listing and the start of sending. On failure it retries
 * itself after the shared interval, which then grows.
 */
package unnamed;

import java.util.HashMap;

public class CameraFolderUpdateTask implements Runnable {

    public CameraFolderUpdateTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        Log2.rootTree.d("+++ Updating camera folder with appProperties...");
        HashMap<String, String> appProperties = new HashMap<>(1);
        appProperties.put("cameraId", GDriveSender.getCameraId(sender));
        GDriveSender.startUpdateFolderAppProperties(sender, GDriveSender.getCameraFolderId(sender), appProperties)
                .addOnSuccessListener(this::handleCameraFolderUpdated)
                .addOnFailureListener(this::handleCameraFolderUpdateFailed);
    }

    private void handleCameraFolderUpdated(Void result) {
        GDriveSender.callResetRepeatInterval(sender);

        // Clearing the flag switches later camera folder lookups from the name branch to the
        // cameraId property branch.
        GDriveSender.clearUpdateCameraFolder();
        Log2.rootTree.d("+++ Camera folder updated");
        GDriveSender.getHandler(sender).post(GDriveSender.getListCameraFolderRunnable(sender));
        GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
    }

    private void handleCameraFolderUpdateFailed(Exception e) {
        Log2.rootTree.e("Error updating camera folder with appProperties: %s", PermissionUtils.getGoogleErrorMessage(e));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getUpdateCameraFolderPropertiesRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    final GDriveSender sender;
}
