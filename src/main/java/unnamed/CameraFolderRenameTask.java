/*
 * Renames the camera folder, found by its stored id, to the current camera folder name. Success
 * only logs and leaves the retry interval unchanged. Failure reschedules the rename after the
 * shared interval and then lengthens it.
 */
package unnamed;

public class CameraFolderRenameTask implements Runnable {

    public CameraFolderRenameTask(GDriveSender sender) {
        this.sender = sender;
    }


    @Override
    public void run() {
        GDriveSender.startRenameFile(sender, GDriveSender.getCameraFolderId(sender), GDriveSender.getCameraFolderName(sender))
                .addOnSuccessListener(CameraFolderRenameTask::handleRenamed)
                .addOnFailureListener(this::handleRenameFailed);
    }

    /**
     * This handler is static because it uses no instance state, which suits the static method
     * reference above.
     */
    private static void handleRenamed(Void result) {
        Log2.rootTree.d("Camera folder renamed");
    }

    private void handleRenameFailed(Exception e) {
        Log2.rootTree.e("Error renaming camera folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getRenameCameraFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    final GDriveSender sender;
}
