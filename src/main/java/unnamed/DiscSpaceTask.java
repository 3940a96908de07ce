/*
 * Frees space by listing the camera folder, storing that list, and queueing deletion of one day
 * folder from it. An entry qualifies only if it has the Drive folder MIME type and its name fully
 * matches the day timestamp pattern. The scan takes the first such entry in list order and stops,
 * so each run deletes at most one folder, or none if nothing matches. A failed listing retries
 * this step after the shared interval, which then grows.
 */
package unnamed;

import com.google.api.services.drive.model.File;

import java.util.List;

public class DiscSpaceTask implements Runnable {

    public DiscSpaceTask(GDriveSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        Log2.rootTree.d("Make disc space - refreshing camera folder");
        GDriveSender.startListFolder(sender, GDriveSender.getCameraFolderId(sender))
                .addOnSuccessListener(this::handleFolderRefreshDone)
                .addOnFailureListener(this::handleFolderRefreshFailed);
    }

    private void handleFolderListed(List<File> files) {
        GDriveSender.setCameraFolderList(sender, files);
        for (int i = 0; i < GDriveSender.getFolderFiles(sender).size(); i++) {
            File file = GDriveSender.getFolderFiles(sender).get(i);
            if (file.getMimeType().equals("application/vnd.google-apps.folder")
                    && AppConfig.PATTERN_DAY_TIMESTAMP.matcher(file.getName()).matches()) {
                GDriveSender.getHandler(sender).post(GDriveSender.makeSpaceDeleteFolderTask(sender, file));
                return;
            }
        }
    }

    private void handleFolderRefreshDone(List<File> files) {
        GDriveSender.callResetRepeatInterval(sender);
        // The list is stored and scanned on the handler thread, not in the listing callback.
        GDriveSender.getHandler(sender).post(() -> handleFolderListed(files));
    }

    private void handleFolderRefreshFailed(Exception e) {
        Log2.rootTree.e("Error refreshing cameraFolder: %s", PermissionUtils.getGoogleErrorMessage(e));
        GDriveSender.getHandler(sender).postDelayed(GDriveSender.getMakeSpaceRefreshFolderRunnable(sender), GDriveSender.getRepeatIntervalMs(sender));
        GDriveSender.callIncreaseRepeatInterval(sender);
    }

    final GDriveSender sender;
}
