/*
 * Finds this camera's folder inside the app folder in one of two modes, chosen by a static sender
 * flag. When the flag is set, the folder is found by name and the update step then writes its
 * cameraId app property. Otherwise the folder is found by that property, listed, and sending
 * starts. In either mode a null result posts the create step. Each lookup failure retries this
 * task after the shared interval, which then grows.
 */
package unnamed;

public class CameraFolderLookupTask implements Runnable {

    public CameraFolderLookupTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        // The flag is read and cleared through static calls that take no sender. The update step
        // clears it after writing the property, so later lookups take the property branch.
        if (GDriveSender.isUpdateCameraFolder()) {
            Log2.rootTree.d("+++ Getting camera folder '%s' by name", GDriveSender.getCameraFolderName(sender));
            GDriveSender.startGetFolderId(sender, GDriveSender.getCameraFolderName(sender), GDriveSender.getAppFolderId(sender))
                    .addOnSuccessListener(this::handleFolderByNameFound)
                    .addOnFailureListener(this::handleLookupByNameFailed);
        } else {
            Log2.rootTree.d("+++ Getting cameraId %s folder by property", GDriveSender.getCameraId(sender));
            GDriveSender.startGetFolderIdByProperty(sender, GDriveSender.getCameraId(sender), GDriveSender.getAppFolderId(sender))
                    .addOnSuccessListener(this::handleFolderByCameraIdFound)
                    .addOnFailureListener(this::handleLookupByCameraIdFailed);
        }
    }

    private void handleFolderByNameFound(String result) {
        Log2.rootTree.d("+++ Successfully got camera folderId %s", result);
        GDriveSender.callResetRepeatInterval(sender);
        if (result == null) {
            GDriveSender.getHandler(sender).post(GDriveSender.getCreateCameraFolderRunnable(sender));
        } else {
            // Storing the id is posted before the update step, so that step reads the id set here.
            GDriveSender.getHandler(sender).post(() -> handleStoreCameraFolderId(result));
            GDriveSender.getHandler(sender).post(GDriveSender.getUpdateCameraFolderPropertiesRunnable(sender));
        }
    }

    private void handleStoreCameraFolderId(String result) {
        GDriveSender.setCameraFolderId(sender, result);
    }

    private void handleLookupByNameFailed(Exception e) {
        Log2.rootTree.e("Error getting camera folder by name: %s", PermissionUtils.getGoogleErrorMessage(e));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getGetCameraFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    private void handleFolderByCameraIdFound(String result) {
        GDriveSender.callResetRepeatInterval(sender);
        if (result == null) {
            GDriveSender.getHandler(sender).post(GDriveSender.getCreateCameraFolderRunnable(sender));
        } else {
            GDriveSender.getHandler(sender).post(() -> handleStoreCameraFolderIdFromProperty(result));
            // Listing and sending are posted after the id is stored, so both see the new folder
            // id. Sending is queued right away rather than after the listing result arrives.
            GDriveSender.getHandler(sender).post(GDriveSender.getListCameraFolderRunnable(sender));
            GDriveSender.getHandler(sender).post(GDriveSender.getStartSendingRunnable(sender));
        }
    }

    private void handleStoreCameraFolderIdFromProperty(String result) {
        GDriveSender.setCameraFolderId(sender, result);
    }

    private void handleLookupByCameraIdFailed(Exception e) {
        Log2.rootTree.e("Error getting camera folder by cameraId: %s", PermissionUtils.getGoogleErrorMessage(e));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getGetCameraFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    final GDriveSender sender;
}
