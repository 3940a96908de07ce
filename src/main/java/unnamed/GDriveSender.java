/*
 * Queues camera alarm media for upload to Google Drive and manages the Drive folders that hold it,
 * including cleanup when space runs out. Each job is first saved as a record in a JSON file on
 * local storage so that pending uploads survive restarts. A handler thread owns all mutable state
 * and runs a chain of posted Runnables: initialize, then the space check and app-folder lookup,
 * then startSending picks one job into the single slot and storeAlarmMedia uploads it. Every
 * blocking Drive call runs on a single-thread executor and is returned as a Task, and most
 * listeners post back to the handler before touching state. Failures retry after a growing delay
 * that resets on the next success.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDriveSender {

    /**
     * Retry backoff: the delay starts at 5000 ms, grows by a factor of 1.2 after each failure
     * (5000, 6000, 7200, 8640 ...) and is capped at 30 minutes.
     */
    private static final int REPEAT_INTERVAL_MAX_MS = 1000*60*30; //30 mins
    private static final int REPEAT_INTERVAL_MS = 5000; //5 secs
    private static final float REPEAT_INTERVAL_MULTI = 1.2f; //20% increase
    /**
     * A job file holds up to 50 records. The 51st job closes the full file and starts a new one.
     */
    private static final int MAX_RECORDS_PER_FILE = 50;
    /**
     * checkSpace asks for a quota check only after at least 5 calls and more than 20 s since the
     * last check. For example, 5 uploads within 10 s trigger no check until the 20 s have passed.
     */
    private static final int CHECK_SPACE_MIN_PERIOD = 5;
    private static final int CHECK_SPACE_MIN_TIME = 1000*20;
    /**
     * After a folder with the same name as the previous deletion is deleted again, checkSpace
     * stays quiet for 60 s.
     */
    private static final int SAME_FOLDER_DELETING_PERIOD = 1000*60;


    /**
     * Persistent FIFO of job files in the GDriveQueue directory, kept in file-name order. New jobs
     * are appended to the last file, and sending always reads the first file.
     */
    public static class JobQueue {
        private final java.io.File dir;
        private final List<JobFile> list;

        /**
         * Files are wrapped with an unloaded array, so their JSON is read only when first used.
         * This keeps startup cheap even with many queued files.
         */
        private JobQueue(Context context) {
            this.dir = new java.io.File(context.getFilesDir(), "GDriveQueue");
            if (!dir.isDirectory() && !dir.mkdir()) {
                ErrorReporter.report("Cannot create dir AlarmsQueue");
                throw null; // report() never returns
            }
            java.io.File [] files = dir.listFiles();
            if (files == null) {
                ErrorReporter.report("Dir AlarmsQueue returned null");
                throw null; // report() never returns
            }
            Log2.rootTree.d("We have %d queue files", files.length);
            // File.listFiles gives no guaranteed order, so sorting by name fixes the order in
            // which queued jobs are sent.
            Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            list = new ArrayList<>();
            for (java.io.File f : files) {
                list.add(new JobFile(f));
            }
        }

        /**
         * Three cases: an empty queue starts a new file, a full last file is closed and a new one
         * started, and otherwise the record is appended. An unreadable last file is deleted and
         * the call repeats on the remaining files, ending at the latest when the list is empty.
         */
        private void addNewData(String timeStamp, String imagePath) {
            int i = list.size()-1;
            if (i<0) {
                createNewFile(timeStamp, imagePath);
                return;
            }
            JobFile f = list.get(i);
            try {
                if (f.isArrayFull()) {
                    f.close();
                    createNewFile(timeStamp, imagePath);
                } else {
                    f.addNewData(timeStamp, imagePath);
                }
            } catch (FileLoadException e) {
                this.deleteFile(f);
                addNewData(timeStamp, imagePath);
            }
        }

        private int size() {
            return list.size();
        }

        private JobFile getFileContent(int index) {
            return list.get(index);
        }

        /**
         * The JobFile constructor writes the first record straight away, so the new file exists on
         * disk before it is added to the list.
         */
        private void createNewFile(String timeStamp, String imagePath) {
            JobFile f = new JobFile(dir, timeStamp, imagePath);
            list.add(f);
        }

        /**
         * The entry leaves the list even when the disk delete fails. Such a file would then be
         * listed again by the next JobQueue constructor.
         */
        private void deleteFile(JobFile f) {
            if (!f.file.delete()) {
                Log2.rootTree.e("Cannot delete file %s", f.file.getName());
            }
            list.remove(f);
        }

        /**
         * Removes the finished slot's record from its file. Once the file is empty it is deleted,
         * so the next startSending pass moves on to the following file. An unreadable file is
         * deleted as well.
         */
        private void removeFromArray(GDriveSender.Slot slot) {
            if (list.isEmpty()) {
                return;
            }
            JobFile content = slot.fileContent;
            String timeStamp = slot.timeStamp;
            try {
                content.removeFromArray(timeStamp);
                if (content.getArray().length() == 0) {
                    deleteFile(content);
                }
            } catch (FileLoadException e) {
                deleteFile(content);
            }
        }

        /**
         * Deletes every queue file and empties the list. Files that cannot be deleted are only
         * logged.
         */
        private void clearAll() {
            Log2.rootTree.d("Clearing queue");
            for (GDriveSender.JobFile f : list) {
                if (f.file.delete()) {
                    Log2.rootTree.d("File %s deleted", f.file.getName());
                } else {
                    Log2.rootTree.e("Cannot delete file %s", f.file.getName());
                }
            }
            list.clear();
        }
    }

    /**
     * One queue file plus its cached JSONArray of {timeStamp, imagePath} objects. A null array
     * means not loaded yet or closed. Every change rewrites the whole file through flushArray.
     */
    public static class JobFile {
        private final java.io.File file;
        private JSONArray array;

        /**
         * The file name comes from CameraUtils.getUniqueTimeStamp plus ".json". Those names decide
         * the send order in JobQueue.
         */
        private JobFile(java.io.File parent, String timeStamp, String imagePath) {
            String fileName = CameraUtils.getUniqueTimeStamp() + ".json";
            file = new java.io.File(parent, fileName);
            Log2.rootTree.d("Created new file %s", file.getAbsolutePath());
            array = new JSONArray();
            addNewData(timeStamp, imagePath);
        }

        /**
         * Wraps an existing file. The content is loaded lazily by the getters.
         */
        private JobFile(java.io.File file) {
            this.file = file;
            array = null;
        }

        /**
         * Read and parse errors both become FileLoadException, which callers treat as a corrupt
         * file to delete.
         */
        private void loadArray() throws FileLoadException {
            try {
                String fileContent = CameraUtils.readTextFromFile(file);
                array = new JSONArray(fileContent);
            } catch (IOException | JSONException e) {
                Log2.rootTree.e(e, "Error loading array from file %s", file.getName());
                throw new FileLoadException("Error loading array from file " + file.getName());
            }
        }

        /**
         * Loads the array if needed. The file counts as full at 50 or more records.
         */
        private boolean isArrayFull() throws FileLoadException {
            if (array == null) {
                loadArray();
            }
            return array.length() >= MAX_RECORDS_PER_FILE;
        }

        private JSONArray getArray() throws FileLoadException {
            if (array == null) {
                loadArray();
            }
            return array;
        }

        /**
         * If the file cannot be read, the record goes into a fresh empty array. The following
         * flush then overwrites the unreadable content with just this record.
         */
        private void addNewData(String timeStamp, String imagePath) {
            if (array == null) {
                try {
                    loadArray();
                } catch (FileLoadException e) {
                    array = new JSONArray();
                }
            }
            JSONObject json = new JSONObject();
            CameraUtils.jsonPut(json, "timeStamp", timeStamp);
            CameraUtils.jsonPut(json, "imagePath", imagePath);
            array.put(json);
            flushArray();
        }

        /**
         * Linear scan that removes the first record whose timeStamp matches; with duplicate
         * timestamps, only the first is removed. Entries that are not JSON objects are dropped
         * along the way. If no record matches, the file is left unchanged.
         */
        private void removeFromArray(String timeStamp) throws FileLoadException {
            if (array == null) {
                loadArray();
            }
            for (int i=0; i<array.length(); i++ ) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    Log2.rootTree.e("Found non jsonObject in array, removing");
                    removeArrayIndex(i);
                    continue;
                }
                if (timeStamp.equals(o.optString("timeStamp"))) {
                    Log2.rootTree.d("Removing job %s from array", timeStamp);
                    removeArrayIndex(i);
                    return;
                }
            }
        }

        /**
         * Drops only the in-memory copy, which is used once a file is full. The next access
         * reloads the array from disk.
         */
        private void close() {
            array = null;
        }

        /**
         * Overwrites the file with the whole serialized array. A write failure is only logged, so
         * disk and memory can differ until the next successful flush.
         */
        private void flushArray() {
            if (array == null) {
                return;
            }
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(array.toString());
                writer.flush();
            } catch (IOException e) {
                Log2.rootTree.e("Cannot write to file %s", file.getName());
            } finally {
                if (writer != null) {
                    try { writer.close(); } catch (IOException ignored) {}
                }
            }
        }

        /**
         * JSONArray.remove shifts later entries down by one, then the file is rewritten.
         */
        private void removeArrayIndex(int i) {
            if (array == null) {
                return;
            }
            array.remove(i);
            flushArray();
        }
    }

    /**
     * The single job in flight. It holds the file that owns the record, the timestamp used to
     * remove that record after upload, and the local media path. While it is non-null,
     * startSending does nothing.
     */
    public static class Slot {
        private final JobFile fileContent;
        private final String timeStamp;
        private final String mediaPath;

        private Slot(JobFile fileContent, String timeStamp, String mediaPath) {
            this.fileContent = fileContent;
            this.timeStamp = timeStamp;
            this.mediaPath = mediaPath;
        }
    }

    public static class FileLoadException extends Exception {
        private FileLoadException(String message) {
            super(message);
        }
    }

    /**
     * Categories produced by getFailureReason, which the send tasks use to choose between
     * retrying, recreating folders or freeing space.
     */
    public enum FailureReason {
        OTHER,
        NOT_FOUND_404,
        AUTH_EXCEPTION,
        SPACE_QUOTA_EXCEEDED,
        OTHER_QUOTA_EXCEEDED
    }

    /**
     * Static flag shared by all instances. It is set by setUpdateCameraFolder174 and read or
     * cleared by the send tasks through isUpdateCameraFolder and clearUpdateCameraFolder.
     */
    private static boolean updateCameraFolder174;
    /**
     * Last reported free Drive space in bytes. It stays Long.MIN_VALUE until a value arrives, and
     * setFreeBytes maps null back to Long.MIN_VALUE.
     */
    private static long freeBytes = Long.MIN_VALUE;

    /**
     * Set by the initialize runnable. startSending returns early until it is true.
     */
    private boolean initialized;
    private final JobQueue files;
    private Slot slot;
    private final CameraStates camStates;
    private final String appFolderName;
    /**
     * Drive IDs of the app folder and the camera folder. startSending waits until both are known,
     * and clearFolderState resets the camera ID after a 404.
     */
    private String appFolderId;
    private String cameraFolderId;
    private String cameraFolderName;
    private final Context context;
    private final String cameraId;
    private final ExecutorService mExecutor;
    private Drive mDriveService;
    /**
     * Current retry delay, shared by every retrying step. Any success resets it, so one failing
     * step also lengthens the delay of the others.
     */
    private long repeatIntervalMs;
    /**
     * Cached children of the camera folder, which are the day folders, set through
     * setCameraFolderList. It stays null until first listed and is searched by day name when
     * deleting or downloading.
     */
    private List<File> cameraFolderList;
    /**
     * The single handler thread serializes every state change. Blocking network calls go to
     * mExecutor instead, so they never stall this queue.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    private String currentDayFolderId;
    private String currentDayFolderName;
    private int checkSpaceCounter;
    private long checkSpaceTime;
    /**
     * While true, each checkSpace call posts a quota check regardless of the counter and the time
     * limit.
     */
    private boolean overQuota;
    /**
     * Set by makeSpace and cleared in onFolderDeleted. It blocks both checkSpace and a second
     * makeSpace while a deletion is pending.
     */
    private boolean makingSpace;


    public static void setUpdateCameraFolder174(){
        updateCameraFolder174 = true;
    }
    public static long getFreeBytes() {
        return freeBytes;
    }

    /**
     * Builds a Drive client for the last signed-in Google account with the DRIVE_FILE scope, then
     * streams the file with the given ID into the content URI. Without an account or account email
     * it reports and returns without downloading. It runs on the caller's thread, and Android
     * rejects network calls made on the main thread.
     */
    public static void downloadAlarmImg(Context context, String fileId, Uri uri) throws SCException, IOException {

        Drive drive =  null;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            if (account.getAccount() != null) {
                GoogleAccountCredential credential = GoogleAccountCredential
                        .usingOAuth2(context.getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(account.getAccount());
                drive = new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(context.getString(StringResources.app_name))
                        .build();
            } else {
                ErrorReporter.report("no Google email in account");
                return;
            }
        } else {
            ErrorReporter.report("no Google account");
            return;
        }

        // A null stream from the resolver means nothing is downloaded and nothing is logged.
        OutputStream outputStream  = context.getContentResolver().openOutputStream(uri);
        if (outputStream != null) {
            try {
                drive.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            } finally {
                try {
                    outputStream.close();
                } catch(IOException ignored) {}
            }
            Log2.rootTree.d("Alarm %s downloaded ok", fileId);
        }
    }

    /**
     * Same client setup as downloadAlarmImg. Without an account or email it reports and returns
     * null, and any exception propagates to the initialize runnable, which retries.
     */
    private static Drive initializeSync(Context context) throws SCException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            if (account.getAccount() != null) {
                GoogleAccountCredential credential = GoogleAccountCredential
                        .usingOAuth2(context.getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(account.getAccount());
                return new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(context.getString(StringResources.app_name))
                        .build();
            } else {
                ErrorReporter.report("Cannot create GDriveSender without Google email");
            }
        } else {
            ErrorReporter.report("Cannot create GDriveSender without Google account");
        }
        return null;
    }

    /**
     * Blocking search for a folder that is not trashed, has exactly this name and sits directly
     * under baseFolderId. If several match, the first returned is used. It returns null when none
     * is found.
     */
    private static String gGetFolderIdSync(Drive drive, final String folderName, final String baseFolderId) throws IOException {
        String message = "Getting GDrive '%s' folder ID";
        Log2.rootTree.d(message, folderName);
        FileList result = drive.files().list()
                .setQ(  ("mimeType = 'application/vnd.google-apps.folder' and name = '" + folderName + "' and trashed = false and '" + baseFolderId + "' in parents"))
                .setSpaces("drive")
                .execute();
        if (result != null && result.getFiles() != null) {
            if (result.getFiles().size() > 0 ) {
                String folderId = result.getFiles().get(0).getId();
                Log2.rootTree.d("Found GDrive '%s' folder ID", folderName);
                return folderId;
            }
        }
        Log2.rootTree.d("Folder '%s' not found", folderName);
        return null;
    }

    public static class ExecutorShutdownException extends Exception {}

    private static void logDeleteAlarmError(String id, Exception e) {
        String msg = "Error deleting alarm %1$s: %2$s";
        Log2.rootTree.e(msg, id, PermissionUtils.getGoogleErrorMessage(e));
    }
    /**
     * Keeps the cached day-folder list in step after a day folder was deleted on Drive.
     */
    private void removeCameraFolder(File folder) {
        cameraFolderList.remove(folder);
    }
    /**
     * A true value means runCheckAndDeleteEmptyDir already deleted the folder on Drive. The list
     * update is posted because this listener runs outside the handler thread.
     */
    private void onDayFolderEmptyCheck(File folder, Boolean isEmpty) {
        if (isEmpty) {
            handler.post(() -> removeCameraFolder(folder));
        }
    }
    private static void logEmptyDirDeleteError(Exception e) {
        String msg = "Error deleting empty folder: %s";
        Log2.rootTree.d(msg, PermissionUtils.getGoogleErrorMessage(e));
    }

    /**
     * Moves the merge and delete step from the Task listener back onto the handler thread.
     */
    private void postDeleteAlarmsOfDay(List<String> timeStamps, File folder, List<File> folderList) {
        handler.post(() -> deleteSortedAlarms(timeStamps, folderList, folder));
    }

    private static void logListDeleteError(File folder, Exception e) {
        String msg = "Error listing and thus deleting in day folder %1$s: %2$s";
        Log2.rootTree.e(msg, folder.getName(), PermissionUtils.getGoogleErrorMessage(e));
    }

    /**
     * Lists the day folder's files on the executor. The listed files and the requested timestamps
     * then go to deleteSortedAlarms.
     */
    private void listAndDeleteDayFolder(File folder, List<String> ids) {
        gListFolder(folder.getId())
                .addOnSuccessListener(files -> postDeleteAlarmsOfDay(ids, folder, files))
                .addOnFailureListener(e -> logListDeleteError(folder, e));
    }

    /**
     * Sorts both lists in place and walks them like a merge. Example: jobs [t1, t3] and files [t1,
     * t2, t3]: t1 equals t1, so the file is deleted and both indexes advance; t3 is greater than
     * t2, so only j advances; t3 equals t3, so that file is deleted. Files whose names give no
     * timestamp are skipped. If every listed file was deleted, the folder is checked for
     * emptiness, and because the executor has one thread that check runs after the queued deletes.
     */
    private void deleteSortedAlarms(List<String> timeStamps, List<File> files, File folder) {
        //now delete
        Collections.sort(timeStamps);
        Collections.sort(files, new FileNameComparator());
        int i = 0;
        int j = 0;
        int removed = 0 ;
        while (i < timeStamps.size() && j < files.size()) {
            String fileTimeStamp = CameraUtils.getTimeStampFromString(files.get(j).getName());
            if (fileTimeStamp == null) {
                j++;
                continue;
            }
            int result = timeStamps.get(i).compareTo(fileTimeStamp);
            if (result <=0) {
                if (result<0) {
                    i++;
                } else {
                    String fileName = files.get(j).getName();
                    Log2.rootTree.d("+++ Deleting file %1$s (%2$s)", fileName, files.get(j).getId());
                    removed++;
                    gDeleteFile(files.get(j).getId())
                            .addOnFailureListener(e -> logDeleteAlarmError(fileName, e));
                    j++;
                    i++;
                }
            } else {
                j++;
            }
        }
        if (removed == files.size()) {
            gCheckAndDeleteEmptyDir(folder.getId())
                    .addOnSuccessListener(isEmpty -> onDayFolderEmptyCheck(folder, isEmpty))
                    .addOnFailureListener(e -> logEmptyDirDeleteError(e));
        }

    }

    /**
     * Orders Drive files by name so that they line up with the sorted timestamp strings in
     * deleteSortedAlarms.
     */
    public static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Starts the Drive delete without waiting. The returned Task is ignored, and cameraFolderList
     * is not updated here.
     */
    private void deleteFolderAsync(String folderId) {
        gDeleteFile(folderId);
    }

    private void runDeleteFolderOverLimit(String folderId) {
        gDeleteFile(folderId);
    }


    /**
     * Deletes every cached day folder whose name sorts at or before dayName, so the named day and
     * all earlier ones go. Each deletion is posted separately to the handler.
     */
    private void runDeleteWholeDaysOverLimit(String dayName) {
        if (cameraFolderList == null) {
            Log2.rootTree.e("Skipping days over limit delete, cameraFolderId or cameraFolderList is null");
            return;
        }
        for (File folder: cameraFolderList) {
            if (folder.getName().compareTo(dayName) <= 0) {
                Log2.rootTree.d("Deleting gDrive folder %s", folder.getName());
                String folderId = folder.getId();
                handler.post(() -> runDeleteFolderOverLimit(folderId));
            }
        }
    }

    /**
     * Groups consecutive timestamps by their day part and posts one delete job per day. Example:
     * A1, A2, B1 posts [A1, A2] for folder A when B1 is reached, and [B1] for folder B after the
     * loop. The folder search only moves forward from the last match, so timestamps and
     * cameraFolderList need the same ascending day order.
     */
    private void deleteAlarmTimeStampsNow(JSONArray timeStamps) {
        if (cameraFolderId == null) {
            Log2.rootTree.e("Skipping timeStamps delete, cameraFolderId is null");
            return;
        }
        String day = null;
        String currDay = CameraUtils.getTimeStampDayPart(timeStamps.optString(0));
        int dayFolderIndex = 0;
        List<String> jobTimeStamps = new ArrayList<>(); //list of timeStamps paired with this day
        for (int i=0; i<timeStamps.length(); i++) {
            String currTimeStamp = timeStamps.optString(i);
            day = CameraUtils.getTimeStampDayPart(currTimeStamp);
            if (!currDay.equals(day)) { //day just ended
                for (int j = dayFolderIndex; j<cameraFolderList.size(); j++) {
                    File folder = cameraFolderList.get(j);
                    if (currDay.equals(folder.getName())) {
                        handler.post(deleteAlarmsOfDay(folder, jobTimeStamps));
                        dayFolderIndex = j;
                        break;
                    }
                }
                jobTimeStamps = new ArrayList<>();
                currDay = day;
            }
            jobTimeStamps.add(currTimeStamp);
        }
        if (jobTimeStamps.size()> 0) { // still another day to process
            for (; dayFolderIndex<cameraFolderList.size(); dayFolderIndex++) {
                File folder = cameraFolderList.get(dayFolderIndex);
                if (folder.getName().equals(day)) {
                    handler.post(deleteAlarmsOfDay(folder, jobTimeStamps));
                    break;
                }
            }
        }
    }

    /**
     * Logs when the job is built. The returned runnable does the listing and deletion later, on
     * the handler.
     */
    private Runnable deleteAlarmsOfDay(File folder, List<String> timeStamps) {
        Log2.rootTree.d("Deleting timeStamps %s", timeStamps.toString());
        return () -> listAndDeleteDayFolder(folder, timeStamps);
    }

    /**
     * Only names that match the day pattern are looked up. A valid day with no cached folder is
     * skipped silently.
     */
    private void deleteWholeDaysNow(JSONArray days) {
        if (cameraFolderList == null) {
            Log2.rootTree.e("Skipping whole day delete, cameraFolderId or cameraFolderList is null");
            return;
        }
        for (int i=0; i<days.length(); i++) {
            String dayName = days.optString(i);
            if (AppConfig.PATTERN_DAY_TIMESTAMP.matcher(dayName).matches()) {
                for (File folder : cameraFolderList) {
                    if (dayName.equals(folder.getName())) {
                        Log2.rootTree.d("Deleting gDrive folder %s", folder.getName());
                        String folderId = folder.getId();
                        handler.post(() -> deleteFolderAsync(folderId));
                        break;
                    }
                }
            } else {
                Log2.rootTree.e("Wrong day timestamp %s", dayName);
            }
        }
    }


    /**
     * Example: 5000 becomes 6000, then 7200, then 8640, each truncated to whole ms, until the
     * 1,800,000 ms cap is reached.
     */
    private void increaseRepeatInterval() {
        repeatIntervalMs = (int) (repeatIntervalMs * REPEAT_INTERVAL_MULTI);
        if (repeatIntervalMs>REPEAT_INTERVAL_MAX_MS) {
            repeatIntervalMs =REPEAT_INTERVAL_MAX_MS;
        }
    }
    private void resetRepeatInterval() {
        repeatIntervalMs = REPEAT_INTERVAL_MS;
    }


    /**
     * The job queue is loaded from disk on the caller's thread. Everything else starts on the new
     * handler thread with the posted initialize, which then chains the space check and the
     * app-folder lookup.
     */
    public GDriveSender(Context context, String cameraId, String cameraFolderName, CameraStates camStates) {
        this.context = context;
        this.cameraId = cameraId;
        this.files = new JobQueue(context);
        this.camStates = camStates;
        initialized = false;
        slot = null;
        appFolderId = null;
        appFolderName = context.getString(StringResources.app_name);
        cameraFolderId = null;
        this.cameraFolderName = cameraFolderName;
        repeatIntervalMs = REPEAT_INTERVAL_MS;
        checkSpaceCounter = 0;
        overQuota = false;
        // lastDeletedFolder is declared final further down, so it must be assigned here.
        lastDeletedFolder = new LastDeletedFolder();
        mExecutor = Executors.newSingleThreadExecutor();
        handlerThread = new HandlerThread("cz.renrotix.securitycamera.camera.GDriveSender");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(initialize);
    }

    /**
     * All g* methods share this wrapping: the blocking call runs on the executor and fills a
     * TaskCompletionSource. After quit, the executor is shut down, so the Task fails at once with
     * ExecutorShutdownException instead of the executor rejecting the job.
     */
    private Task<Long> gGetQuota() {
        TaskCompletionSource<Long> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runGetQuota(taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * Free space is limit minus usage; for example, a limit of 1000 and usage of 900 give 100. A
     * null limit means no storage cap, reported as Long.MAX_VALUE.
     */
    private void runGetQuota(TaskCompletionSource<Long> taskCompletionSource) {
        try {
            About about = mDriveService.about().get().setFields("storageQuota(limit,usage)").execute();
            About.StorageQuota storageQuota = about.getStorageQuota();
            long free = Long.MAX_VALUE;
            if (storageQuota.getLimit() != null) {
                free = storageQuota.getLimit() - storageQuota.getUsage();
                Log2.rootTree.d("Remaining free space %1$s of %2$s", CameraUtils.getBytesFormated(free), CameraUtils.getBytesFormated(storageQuota.getLimit()));
            }
            taskCompletionSource.setResult(free);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    private Task<List<File>> gListFolder(String folderId) {
        TaskCompletionSource<List<File>> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runListFolder(folderId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * A null folder ID lists the Drive root. It follows nextPageToken until it is null, so the
     * result holds every page, sorted by name on the server and limited to id, name and mimeType.
     */
    private void runListFolder(String folderId, TaskCompletionSource<List<File>> taskCompletionSource) {
        try {
            if (folderId == null) {
                folderId = "root";
            }
            List<File> result = new ArrayList<>();
            String pageToken = null;
            do {
                Log2.rootTree.d("Listing folder, getting batch of files");
                FileList files = mDriveService.files().list()
                        .setQ("'" + folderId + "' in parents  and trashed = false")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType)")
                        .setOrderBy("name")
                        .setPageToken(pageToken)
                        .execute();
                pageToken = files.getNextPageToken();
                Log2.rootTree.d("Adding %d files to the GDrive list", files.getFiles().size());
                result.addAll(files.getFiles());
            } while (pageToken != null);
            Log2.rootTree.d("List finished, total %d files", result.size());
            taskCompletionSource.setResult(result);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /**
     * Downloads one alarm image by timestamp into the app cache. The Task result is the local
     * file.
     */
    public Task<java.io.File> downloadAlarmImg(String timeStamp) {
        TaskCompletionSource<java.io.File> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new GDriveSender.ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runDownloadAlarmImg(timeStamp, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * Finds the day folder by the timestamp's day part in the cached list, then searches that
     * folder for "img_" + timeStamp + ".jpg". A missing timestamp, folder or image is reported and
     * gives null.
     */
    private File getAlarmIdSync(String timeStamp) throws Exception {
        if (timeStamp == null) {
            ErrorReporter.report("timeStamp is null");
            return null;
        }
        String folderName = CameraUtils.getTimeStampDayPart(timeStamp);
        File folder = null;
        for (int i=0; i<cameraFolderList.size(); i++) {
            if (folderName.equals(cameraFolderList.get(i).getName())) {
                folder = cameraFolderList.get(i);
                break;
            }
        }
        if (folder == null) {
            ErrorReporter.report("day folder not found");
            return null;
        }
        String imgName = ("img_" + timeStamp + ".jpg");
        Log2.rootTree.d("Looking for %1$s in folder %2$s", imgName, folder.getName());
        FileList result = mDriveService.files().list()
                .setQ( new StringBuilder("name = '").append(imgName).append("' and '")
                        .append(folder.getId())
                        .append("' in parents  and trashed = false")
                        .toString())
                .setSpaces("drive")
                .execute();
        if (result == null || result.getFiles() == null || result.getFiles().size() == 0) {
            ErrorReporter.report("image not found in the folder");
            return null;
        }
        Log2.rootTree.d("Found %s", imgName);
        return result.getFiles().get(0);
    }

    /**
     * shutdownNow interrupts the running Drive call and discards queued ones. quitSafely lets
     * messages already due run, then discards delayed ones such as pending retries.
     */
    public void quit() {
        Log2.rootTree.d("Quitting gDrive");
        mExecutor.shutdownNow();
        handlerThread.quitSafely();
    }

    /**
     * Example with no force and no over-quota: calls 1 to 4 only count; call 5 posts a check if
     * more than 20 s have passed since the last one, and resets the counter and the time. Repeat
     * deletions of the same folder name within 60 s suppress checks altogether.
     */
    private void checkSpace(boolean force) {
        if (makingSpace) {
            return;
        }
        if (lastDeletedFolder.sameFolderAgain) {
            if (System.currentTimeMillis() < lastDeletedFolder.timeStamp + SAME_FOLDER_DELETING_PERIOD) {
                return;
            }
        }
        checkSpaceCounter++;
        if (force || overQuota || (checkSpaceCounter>= CHECK_SPACE_MIN_PERIOD && System.currentTimeMillis() > checkSpaceTime + CHECK_SPACE_MIN_TIME)) {
            checkSpaceCounter = 0;
            checkSpaceTime = System.currentTimeMillis();
            handler.post(checkDriveSpace);
        }
    }

    private final Runnable checkDriveSpace = new QuotaCheckTask(this);

    /**
     * Both posts go to the same handler in order, so the job is on disk before startSending looks
     * for work. JobQueue is therefore only touched on the handler thread.
     */
    public void send(String timeStamp, String mediaPath) {
        handler.post(() -> runSendJob(timeStamp, mediaPath));
        handler.post(startSending);
    }

    /**
     * Removing pending copies first means a burst of send calls collapses into a single pass.
     */
    private final Runnable startSending = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(startSending);
            if (!initialized) {
                Log2.rootTree.d("Not initialized yet");
                return;
            }
            if (appFolderId == null || cameraFolderId == null) {
                Log2.rootTree.d("Waiting for %s folder", appFolderId == null ? "app" : "camera");
                return;
            }
            if (files.size() == 0) {
                Log2.rootTree.d("No more jobs to send");
                return;
            }
            if (slot != null ) {
                Log2.rootTree.d("No empty slot for jobs");
                return; //slot is employed, waiting for file to complete
            }
            Log2.rootTree.d("Finding job for slot");
            //we have no slot, find one to employ
            while (files.size()>0) {
                JobFile file = files.getFileContent(0);
                JSONArray timeStampArray;
                try {
                    timeStampArray = file.getArray();
                } catch (FileLoadException e) { //file to be deleted
                    files.deleteFile(file);
                    continue;
                }
                Log2.rootTree.d("Checking file %1$s: remaining %2$d jobs", file.file.getName(), timeStampArray.length() );
                if (timeStampArray.length() == 0) { //file to be deleted
                    Log2.logThrowable(new SCException("Error loading json object from array, empty"));
                    files.deleteFile(file);
                    continue;
                }
                JSONObject o = timeStampArray.optJSONObject(0);
                if (o == null) {
                    Log2.logThrowable(new SCException("Error loading json object from array, corrupted"));
                    files.deleteFile(file);
                    continue;
                }

                //we have job to be done
                String timeStamp = o.optString("timeStamp");
                employSlot(timeStamp, file, o);
                return;
            }
            // we have no slot, but we have no job
            Log2.rootTree.d("We have no more jobs to send");
        }
    };

    /**
     * Runs the upload runnable directly on the current handler thread instead of posting it, so no
     * other message runs between filling the slot and starting the upload.
     */
    private void employSlot(String timeStamp, JobFile file, JSONObject o) {
        Log2.rootTree.d("Employing slot with job %s", timeStamp);
        String mediaPath = o.optString("imagePath");
        slot = new Slot(file, timeStamp, mediaPath);
        storeAlarmMedia.run();
    }

    /**
     * The new name is stored either way. The rename runs only once the camera folder ID is known,
     * and removing a pending rename first leaves one queued rename that uses the latest name.
     */
    public void setCameraFolder(String cameraFolderName) {
        this.cameraFolderName = cameraFolderName;
        if (cameraFolderId != null) {
            handler.removeCallbacks(renameCameraFolder);
            handler.post(renameCameraFolder);
        }
    }

    /**
     * Any throwable schedules a retry with the current delay and then grows it, so the first retry
     * comes after 5000 ms and the second after 6000 ms.
     */
    private final Runnable initialize = new Runnable() {
        @Override
        public void run() {
            initialized = false;
            try {
                mDriveService = initializeSync(context);
                initialized = true;
                Log2.rootTree.d("Successfully initialized");
                handler.post(checkDriveSpace);
                handler.post(getAppFolder);
            } catch(Throwable t) {
                Log2.rootTree.e("Initialization of GDrive failed (will repeat after %1$dms): %2$s",
                        repeatIntervalMs, t.toString());
                handler.postDelayed(initialize, repeatIntervalMs);
                increaseRepeatInterval();
            }
        }
    };



    /**
     * Each of these task objects holds this sender and reaches its state and steps through the
     * static accessors at the end of the class. The handler runs them by posting the field.
     */
    private final Runnable getAppFolder = new AppFolderLookupTask(this);

    private final Runnable createAppFolder = new AppFolderCreateTask(this);


    private final Runnable getCameraFolder = new CameraFolderLookupTask(this);

    private final Runnable updateCameraFolderProperties = new CameraFolderUpdateTask(this);

    private final Runnable createCameraFolder = new CameraFolderCreateTask(this);

    private final Runnable renameCameraFolder = new CameraFolderRenameTask(this);

    private final Runnable listCameraFolder = new DayListRefreshTask(this);

    /**
     * Runs on the handler thread, where JobQueue is safe to change. The record is written to disk
     * at once.
     */
    private void runSendJob(String timeStamp, String mediaPath) {
        files.addNewData(timeStamp, mediaPath);
        Log2.rootTree.d("Queued new job for timeStamp %1$s, thread %2$d", timeStamp, Thread.currentThread().getId());
    }

    private Task<Void> gUpdateFolderAppProperties(String folderId, Map<String, String> appProperties) {
        TaskCompletionSource<Void> taskCompletionSource =
                new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runUpdateFolderAppProperties(appProperties, folderId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * Sends metadata with only appProperties set, so the folder's name and parent are left
     * unchanged.
     */
    private void runUpdateFolderAppProperties(Map<String, String> appProperties, String folderId,
                                              TaskCompletionSource<Void> taskCompletionSource) {
        try {
            Log2.rootTree.d("Updating GDrive folder properties");
            File folderMetadata = new File().setAppProperties(appProperties);
            mDriveService.files().update(folderId, folderMetadata).execute();
            Log2.rootTree.d("Successfully updated camera folder properties at GDrive");
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    private final Runnable storeAlarmMedia = new ImageUploadTask(this);



    private Task<File> gUploadFile(java.io.File file) {
        TaskCompletionSource<File> taskCompletionSource =
                new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new GDriveSender.ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runUploadFile(file, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * The uploaded name drops every "_l" from the local name, so "img_X_l.jpg" becomes
     * "img_X.jpg". Files ending in .ts are sent as MPEG-TS video and everything else as JPEG. The
     * parent is whatever currentDayFolderId holds when the executor runs the upload.
     */
    private void runUploadFile(java.io.File file, TaskCompletionSource<File> taskCompletionSource) {
        try {
            String fileName = file.getName().replace("_l", "");
            String mimeType = file.getName().endsWith(".ts") ? "video/mp2t" : "image/jpeg";
            Log2.rootTree.d("Starting to store file %s to GDrive", file.getName());
            File fileMetadata = new File()
                    .setParents(Collections.singletonList(currentDayFolderId))
                    .setName(fileName);
            FileContent mediaContent = new FileContent(mimeType, file);
            File result = mDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            if (result == null) {
                throw new IOException("Null result when requesting file upload.");
            }
            Log2.rootTree.d("Successfully stored file %s at GDrive", fileName);
            taskCompletionSource.setResult(result);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }


    /**
     * Stores the download in the cache directory under CameraUtils' image file name. Any failure,
     * including a null lookup result, fails the Task.
     */
    private void runDownloadAlarmImg(String timeStamp, TaskCompletionSource<java.io.File> taskCompletionSource) {
        File result =null;
        try {
            result = getAlarmIdSync(timeStamp);
            Log2.rootTree.d("Downloading alarm %s", result.getName());
            String dir = context.getCacheDir().getPath();
            java.io.File downFile = new java.io.File(dir, CameraUtils.getAlarmImageLFileName(timeStamp));

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(downFile);
                mDriveService.files().get(result.getId())
                        .executeMediaAndDownloadTo(fos);
            } finally {
                //close, swallow
                if (fos != null) {
                    try {
                        fos.close();
                    } catch(IOException ignored) {}
                }
            }
            Log2.rootTree.d("Alarm %s downloaded ok", result.getName());
            taskCompletionSource.setResult(downFile);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }






    private void setCurrentDayFolder(String timeStamp, File dayFolder) {
        currentDayFolderName = timeStamp;
        currentDayFolderId = dayFolder.getId();
    }
    private void setCurrentDayFolderInfo(String timeStamp, String dayId) {
        currentDayFolderName = timeStamp;
        currentDayFolderId = dayId;
    }

    /**
     * The three posts run in order: refresh the folder list so the new day appears in
     * cameraFolderList, set the current day folder, then retry the upload, which then sees the new
     * folder ID.
     */
    private void onDayFolderCreated(String timeStamp, File dayFolder) {
        resetRepeatInterval();
        //trigger list update
        handler.post(listCameraFolder);
        handler.post(() -> setCurrentDayFolder(timeStamp, dayFolder));
        handler.post(storeAlarmMedia);
    }

    /**
     * Retries the name lookup for the same day with backoff.
     */
    private void onGetDayFolderFailed(String timeStamp, Exception e) {
        Log2.rootTree.e("Error getting day folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        handler.postDelayed(getDayFolderAndContinue(timeStamp), repeatIntervalMs);
        increaseRepeatInterval();
    }

    private Runnable getDayFolderAndContinue(String timeStamp) {
        return () -> runGetDayFolder(timeStamp);
    }

    /**
     * A found folder is used directly, and a null result leads to creating it, both through
     * runSetDayFolder.
     */
    private void runGetDayFolder(String timeStamp) {
        gGetFolderId(timeStamp, cameraFolderId)
                .addOnSuccessListener(dayFolderId -> runSetDayFolder(timeStamp, dayFolderId))
                .addOnFailureListener(e -> onGetDayFolderFailed(timeStamp, e));
    }

    /**
     * A 404 means a parent folder vanished. The camera folder ID and the slot are cleared and
     * setup restarts from the app-folder lookup. The job's record stays in its file, so
     * startSending picks it up again later. Other errors retry creating the folder with backoff.
     */
    private void onCreateDayFolderFailed(String timeStamp, Exception e) {
        String error = PermissionUtils.getGoogleErrorMessage(e);
        Log2.rootTree.e("Error creating day folder: %s", error);
        FailureReason reason = getFailureReason(e);
        if (reason == FailureReason.NOT_FOUND_404) {
            Log2.rootTree.e("App folder disappeared! Recreating");
            handler.post(() -> clearFolderState());
            handler.post(getAppFolder);
        } else {
            handler.postDelayed(createDayFolderAndContinue(timeStamp), repeatIntervalMs);
            increaseRepeatInterval();
        }
    }

    private void clearFolderState() {
        cameraFolderId = null;
        slot = null;
    }

    private Runnable createDayFolderAndContinue(String timeStamp) {
        return () -> runCreateFolder(timeStamp);
    }

    /**
     * This overload chains creation of the day folder. The four-argument overload below does the
     * actual Drive call.
     */
    private void runCreateFolder(String timeStamp) {
        gCreateFolder(timeStamp, cameraFolderId, null)
                .addOnSuccessListener(dayFolder -> onDayFolderCreated(timeStamp, dayFolder))
                .addOnFailureListener(e -> onCreateDayFolderFailed(timeStamp, e));
    }

    private Task<File> gCreateFolder(String name, String parentId, Map<String, String> appProperties) {
        TaskCompletionSource<File> taskCompletionSource =
                new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runCreateFolder(name, parentId, appProperties, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * Creates a folder with the Drive folder MIME type under one parent. App properties are
     * attached only when given, and only the new ID is requested back.
     */
    private void runCreateFolder(String name, String parentId, Map<String, String> appProperties, TaskCompletionSource<File> taskCompletionSource) {
        try {
            Log2.rootTree.d("Creating GDrive folder '%s'", name);
            File fileMetadata = new File()
                    .setMimeType("application/vnd.google-apps.folder")
                    .setParents(Collections.singletonList(parentId))
                    .setName(name);
            if (appProperties != null) {
                fileMetadata.setAppProperties(appProperties);
            }
            File file = mDriveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            if (file == null) {
                throw new IOException("Null result when requesting '" + name + "' folder creation.");
            }
            Log2.rootTree.d("Successfully created folder '%s' at GDrive", name);
            taskCompletionSource.setResult(file);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    private void runGetFolderId(String folderName, String baseFolderId, TaskCompletionSource<String> taskCompletionSource) {
        try {
            taskCompletionSource.setResult(gGetFolderIdSync(mDriveService, folderName, baseFolderId));
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /**
     * Looks a folder up by an app property instead of its name, so a renamed folder is still
     * found. startGetFolderIdByProperty uses the key "cameraId".
     */
    private Task<String> gGetFolderIdByProperty(final String propertyKey, final String propertyValue, final String baseFolderId) {
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runGetFolderIdByProperty(propertyKey, propertyValue, baseFolderId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * The first match wins. No match gives a null result rather than an error.
     */
    private void runGetFolderIdByProperty(final String propertyKey, final String propertyValue, final String baseFolderId, TaskCompletionSource<String> taskCompletionSource) {
        try {
            String message = "Getting GDrive folder ID with property %1$s=%2$s";
            Log2.rootTree.d(message, propertyKey, propertyValue);
            FileList result = mDriveService.files().list()
                    .setQ(  "mimeType = 'application/vnd.google-apps.folder' " +
                            "and appProperties has { key='"+propertyKey+"' and value='"+propertyValue+
                            "' } and trashed = false and '" + baseFolderId + "' in parents")
                    .setSpaces("drive")
                    .execute();
            if (result != null && result.getFiles() != null) {
                if (result.getFiles().size() > 0 ) {
                    File file = result.getFiles().get(0);
                    Log2.rootTree.d("Found GDrive folder ID %1$s with name %2$s", file.getId(), file.getName());
                    taskCompletionSource.setResult(file.getId());
                    return;
                }
            }
            Log2.rootTree.d("Folder of not found for given property");
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    private Task<String> gGetFolderId(final String folderName, final String baseFolderId) {
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runGetFolderId(folderName, baseFolderId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    private void runRenameFile(final String fileName, String fileId, TaskCompletionSource<Void> taskCompletionSource) {
        try {
            Log2.rootTree.d("Renaming camera folder to '%s'", fileName);
            File fileMetadata = new File().setName(fileName);
            mDriveService.files().update(fileId, fileMetadata).execute();
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /**
     * A 404 maps to NOT_FOUND_404. A 403 maps to SPACE_QUOTA_EXCEEDED when any error reason is
     * "storageQuotaExceeded", and otherwise to OTHER_QUOTA_EXCEEDED. GoogleAuthIOException maps to
     * AUTH_EXCEPTION, and everything else, including missing details, maps to OTHER.
     */
    private FailureReason getFailureReason(Exception e) {
        if (e instanceof GoogleJsonResponseException) {
            GoogleJsonError details = ((GoogleJsonResponseException) e).getDetails();
            if (details == null) {
                return FailureReason.OTHER;
            }
            List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
            int code = details.getCode();
            if (code == 404) {
                return FailureReason.NOT_FOUND_404;
            }
            if (code == 403) {
                for (GoogleJsonError.ErrorInfo info : errors) {
                    if (info.getReason().equals("storageQuotaExceeded")) {
                        return FailureReason.SPACE_QUOTA_EXCEEDED;
                    }
                }
                return FailureReason.OTHER_QUOTA_EXCEEDED;
            }
            return FailureReason.OTHER;
        }
        if (e instanceof GoogleAuthIOException) {
            return FailureReason.AUTH_EXCEPTION;
        }
        return FailureReason.OTHER;
    }



    //delete day
    public void deleteWholeDaysOverLimit(String timeStamp) {
        // Checks the day pattern on the caller's thread before posting. The comparison in
        // runDeleteWholeDaysOverLimit relies on names in this format.
        if (timeStamp == null || !AppConfig.PATTERN_DAY_TIMESTAMP.matcher(timeStamp).matches()) {
            Log2.rootTree.e("Cannot delete gDrive days over limit on wrong pattern %s", timeStamp);
            return;
        }
        handler.post(() -> runDeleteWholeDaysOverLimit(timeStamp));
    }

    public void deleteAlarmTimeStamps(JSONArray timeStamps, boolean currentDayFolder) {
        // Returning on an empty array guarantees that deleteAlarmTimeStampsNow always has an
        // element 0 to start its first day group.
        if (timeStamps.length() == 0) {
            return;
        }
        handler.post(() -> deleteAlarmTimeStampsNow(timeStamps));
    }

    public void deleteWholeDays(JSONArray days) {
        if (days.length() == 0) {
            return;
        }
        handler.post(() -> deleteWholeDaysNow(days));
    }

    public Task<String> getDownloadAlarmId(String timeStamp) {
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new GDriveSender.ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runGetDownloadAlarmId(timeStamp, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * A null lookup result makes getId throw, which is caught and fails the Task.
     */
    private void runGetDownloadAlarmId(String timeStamp, TaskCompletionSource<String> taskCompletionSource) {
        try {
            taskCompletionSource.setResult(getAlarmIdSync(timeStamp).getId());
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /**
     * A successful lookup resets the backoff. The current day is set before the upload is
     * reposted, and both posts run in that order.
     */
    private void runSetDayFolder(String timeStamp, String dayFolderId) {
        resetRepeatInterval();

        if (dayFolderId == null) { //create it
            handler.post(createDayFolderAndContinue(timeStamp));
        } else {
            handler.post(() -> setCurrentDayFolderInfo(timeStamp, dayFolderId));
            handler.post(storeAlarmMedia);
        }
    }

    private Task<Void> gDeleteFile(String fileId) {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runDeleteFile(fileId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    private void runDeleteFile(String fileId, TaskCompletionSource<Void> taskCompletionSource) {
        try {
            mDriveService.files().delete(fileId).execute();
            Log2.rootTree.d("+++ File deleted %s", fileId);
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /**
     * The flag is set before posting, so further calls and checkSpace stay idle until
     * onFolderDeleted clears it.
     */
    public void makeSpace() {
        if (makingSpace) {
            Log2.rootTree.d("Skipping make space, already making space");
            return;
        }
        Log2.rootTree.d("Making disc space");
        makingSpace = true;
        handler.post(makeSpaceRefreshFolder);
    }

    private final Runnable makeSpaceRefreshFolder = new DiscSpaceTask(this);

    /**
     * Deletes the given folder. On failure it reposts itself with backoff for the same folder, so
     * it retries until the delete succeeds.
     */
    private Runnable makeSpaceDeleteFolder(File folder) {
        return () -> gDeleteFile(folder.getId())
                .addOnSuccessListener(aVoid -> onFolderDeleted(folder, aVoid))
                .addOnFailureListener(e -> onMakeSpaceDeleteFailed(folder, e));
    }

    private void onMakeSpaceDeleteFailed(File folder, Exception e) {
        Log2.rootTree.e("Error deleting oldest folder: %s", PermissionUtils.getGoogleErrorMessage(e));
        handler.postDelayed(makeSpaceDeleteFolder(folder), repeatIntervalMs);
        increaseRepeatInterval();
    }

    /**
     * Records the deletion for checkSpace, resets the backoff, reports the deleted day and
     * restarts sending, which was blocked by lack of space.
     */
    private void onFolderDeleted(File folder, Void aVoid) {
        lastDeletedFolder.setDeletedFolderName(folder.getName());
        resetRepeatInterval();
        handler.post(() -> sendDeletedDayEvent(folder));
        handler.post(startSending);
        makingSpace = false;
    }

    /**
     * Reports the deleted day in two ways: an event log entry and a request through NetWheel. The
     * request's camera ID comes from AppSettings, not from this sender's cameraId field.
     */
    private void sendDeletedDayEvent(File folder) {
        EventLogUploader.getInstance(context).writeEvent((byte) 4, (byte) 6, new String[]{folder.getName()});
        JSONObject post = new JSONObject();
        CameraUtils.jsonPut(post, "cameraId", AppSettings.getInstance(context).getCameraId());
        CameraUtils.jsonPut(post, "dayDeleted", folder.getName());
        CameraUtils.jsonPut(post, "location", "gdrive");
        NetWheel.getInstance(context).sendToCallable("afterLowDiscC",
                post, 120);
    }

    /**
     * Records when the last folder was deleted and whether its name matched the stored name.
     * checkSpace uses both to pause after repeated deletions.
     */
    public static class LastDeletedFolder {
        private final String name;
        private long timeStamp;
        private boolean sameFolderAgain;
        private LastDeletedFolder() {
            name = "";
            timeStamp = 0;
            sameFolderAgain = false;
        }
        private void setDeletedFolderName(String name) {
            sameFolderAgain = this.name.equals(name);
            timeStamp = System.currentTimeMillis();
        }
    }
    private final LastDeletedFolder lastDeletedFolder;

    private Task<Boolean> gCheckAndDeleteEmptyDir(String folderId) {
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runCheckAndDeleteEmptyDir(folderId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /**
     * A null ID gives a null result without any Drive call. The folder is deleted only when the
     * listing of non-trashed children is empty. The result is true after a delete and false when
     * anything remains.
     */
    private void runCheckAndDeleteEmptyDir(String folderId, TaskCompletionSource<Boolean> taskCompletionSource) {
        try {
            if (folderId == null) {
                taskCompletionSource.setResult(null);
                return;
            }
            Log2.rootTree.d("Listing hopefully empty folder %s", folderId);
            FileList files = mDriveService.files().list()
                    .setQ("'" + folderId + "' in parents  and trashed = false")
                    .setSpaces("drive")
                    .execute();
            if (files.getFiles().size() == 0) {
                Log2.rootTree.d("Folder id %s is empty, deleting", folderId);
                mDriveService.files().delete(folderId).execute();
                Log2.rootTree.d("Deleted empty folder id %s", folderId);
                taskCompletionSource.setResult(true);
            } else {
                Log2.rootTree.d("Folder id %s is not empty, cannot delete", folderId);
                taskCompletionSource.setResult(false);
            }
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    private Task<Void> gRenameFile(String fileId, String fileName) {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        if (mExecutor.isShutdown()) {
            taskCompletionSource.setException(new ExecutorShutdownException());
            return taskCompletionSource.getTask();
        }
        mExecutor.execute(() -> runRenameFile(fileName, fileId, taskCompletionSource));
        return taskCompletionSource.getTask();
    }


    // Access of the send tasks (AppFolderLookupTask, CameraFolderCreateTask, ImageUploadTask, ...)
    // to the state and steps of this sender.
    static Handler getHandler(GDriveSender s) { return s.handler; }
    static Slot getSlot(GDriveSender s) { return s.slot; }
    static void clearSlot(GDriveSender s) { s.slot = null; }
    static String getMediaPath(Slot slot) { return slot.mediaPath; }
    static String getTimeStamp(Slot slot) { return slot.timeStamp; }
    static JobQueue getJobStore(GDriveSender s) { return s.files; }
    static void removeSlotJob(JobQueue queue, Slot slot) { queue.removeFromArray(slot); }
    static Runnable getStartSendingRunnable(GDriveSender s) { return s.startSending; }
    static Runnable getStoreAlarmMediaRunnable(GDriveSender s) { return s.storeAlarmMedia; }
    static Runnable getGetAppFolderRunnable(GDriveSender s) { return s.getAppFolder; }
    static Runnable getCreateAppFolderRunnable(GDriveSender s) { return s.createAppFolder; }
    static Runnable getGetCameraFolderRunnable(GDriveSender s) { return s.getCameraFolder; }
    static Runnable getCreateCameraFolderRunnable(GDriveSender s) { return s.createCameraFolder; }
    static Runnable getUpdateCameraFolderPropertiesRunnable(GDriveSender s) { return s.updateCameraFolderProperties; }
    static Runnable getRenameCameraFolderRunnable(GDriveSender s) { return s.renameCameraFolder; }
    static Runnable getListCameraFolderRunnable(GDriveSender s) { return s.listCameraFolder; }
    static Runnable getMakeSpaceRefreshFolderRunnable(GDriveSender s) { return s.makeSpaceRefreshFolder; }
    /**
     * Builds a fresh runnable for one day name each time it is called, unlike the fixed runnable
     * fields above.
     */
    static Runnable makeGetDayFolderRunnable(GDriveSender s, String dayName) { return s.getDayFolderAndContinue(dayName); }
    static Runnable makeSpaceDeleteFolderTask(GDriveSender s, File folder) { return s.makeSpaceDeleteFolder(folder); }
    static long getRepeatIntervalMs(GDriveSender s) { return s.repeatIntervalMs; }
    static void callIncreaseRepeatInterval(GDriveSender s) { s.increaseRepeatInterval(); }
    static void callResetRepeatInterval(GDriveSender s) { s.resetRepeatInterval(); }
    /**
     * Does the same as callResetRepeatInterval.
     */
    static void resetRepeatIntervalValue(GDriveSender s) { s.resetRepeatInterval(); }
    static void callCheckSpace(GDriveSender s, boolean force) { s.checkSpace(force); }
    static String getCurrentDayFolderName(GDriveSender s) { return s.currentDayFolderName; }
    static void clearCurrentDayFolderName(GDriveSender s) { s.currentDayFolderName = null; }
    static void clearCurrentDayFolderId(GDriveSender s) { s.currentDayFolderId = null; }
    static FailureReason failureReasonOf(GDriveSender s, Exception e) { return s.getFailureReason(e); }
    static String getAppFolderName(GDriveSender s) { return s.appFolderName; }
    static String getAppFolderId(GDriveSender s) { return s.appFolderId; }
    static void setAppFolderId(GDriveSender s, String id) { s.appFolderId = id; }
    static String getCameraFolderName(GDriveSender s) { return s.cameraFolderName; }
    static String getCameraFolderId(GDriveSender s) { return s.cameraFolderId; }
    static void setCameraFolderId(GDriveSender s, String id) { s.cameraFolderId = id; }
    static String getCameraId(GDriveSender s) { return s.cameraId; }
    static Context getContext(GDriveSender s) { return s.context; }
    static CameraStates getCamStates(GDriveSender s) { return s.camStates; }
    static List<File> getFolderFiles(GDriveSender s) { return s.cameraFolderList; }
    static void setCameraFolderList(GDriveSender s, List<File> files) { s.cameraFolderList = files; }
    static boolean isUpdateCameraFolder() { return updateCameraFolder174; }
    static void clearUpdateCameraFolder() { updateCameraFolder174 = false; }
    /**
     * A null quota value stores Long.MIN_VALUE, the same value that means unknown before any
     * check.
     */
    static void setFreeBytes(Long bytes) { freeBytes = bytes == null ? Long.MIN_VALUE : bytes; }
    static void setOverQuota(GDriveSender s, boolean overQuota) { s.overQuota = overQuota; }
    static Task<Long> startGetQuota(GDriveSender s) { return s.gGetQuota(); }
    static Task<List<File>> startListFolder(GDriveSender s, String folderId) { return s.gListFolder(folderId); }
    static Task<File> startCreateFolder(GDriveSender s, String name, String parentId, Map<String, String> appProperties) { return s.gCreateFolder(name, parentId, appProperties); }
    static Task<String> startGetFolderId(GDriveSender s, String folderName, String baseFolderId) { return s.gGetFolderId(folderName, baseFolderId); }
    static Task<String> startGetFolderIdByProperty(GDriveSender s, String cameraId, String baseFolderId) { return s.gGetFolderIdByProperty("cameraId", cameraId, baseFolderId); }
    static Task<Void> startRenameFile(GDriveSender s, String fileId, String fileName) { return s.gRenameFile(fileId, fileName); }
    static Task<Void> startUpdateFolderAppProperties(GDriveSender s, String folderId, Map<String, String> appProperties) { return s.gUpdateFolderAppProperties(folderId, appProperties); }
    static Task<File> startUploadFile(GDriveSender s, java.io.File file) { return s.gUploadFile(file); }
}
