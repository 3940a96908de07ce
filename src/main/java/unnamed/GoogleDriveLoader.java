/*
 * Resolves a camera's recorded video, given a camera id and a time stamp, to a Google Drive file
 * id, then downloads or deletes that file. The lookup walks a cached tree of app folder, camera
 * folders, day folders and video entries. Each level is first read from its own SharedPreferences
 * file and is listed on Drive only when the wanted entry is missing; at the video level this
 * happens only when no later time is cached. Listing results are written back to preferences.
 * Downloads pass through LoadQueues: getVideoFile either starts a thread at once or parks the
 * request, and each finishing thread starts the next parked one. A 404 while listing a folder
 * makes the caller drop the cached entry that pointed to it, so the next lookup rebuilds it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import cz.renrotix.securitycamera.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Single shared instance whose mutable state is the Drive client, the cached folder tree under
 * appFolder and the download queues. Methods declared synchronized here lock the loader, while the
 * nested folder classes lock their own instances.
 */
public class GoogleDriveLoader  {

    /**
     * Preference file holding appFolderId, lastUpdate and one cam-<cameraId> key per camera
     * folder, whose value is that folder's Drive id.
     */
    private static final String MONITOR_PREFS_GDRIVE_LOADER_APP = "gdapp";
    /**
     * Prefixed to a camera folder's Drive id to name the preference file that holds lastUpdate and
     * day-<dayName> keys mapping to day folder ids.
     */
    private static final String MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX = "gdcam_";
    /**
     * Prefixed to a day folder's Drive id to name the preference file that holds lastUpdate and
     * vid-<timePart> keys mapping to video file ids.
     */
    private static final String MONITOR_PREFS_GDRIVE_LOADER_DAY_PREFIX = "gdday_";
    /**
     * Used as the mimeType filter when listing the app folder and camera folders, so only
     * subfolders come back.
     */
    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Filter for listing a day folder; only files of this type are cached as videos.
     */
    private static final String MIME_TYPE_VIDEO = "video/mp2t";

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares one cache
     * and one pair of queues.
     */
    private static GoogleDriveLoader instance = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until initializeGDriveSync builds it, and it stays null if there is no signed-in
     * account. Each Drive helper below then returns its failure value without making a request.
     */
    private Drive mDriveService = null;
    /**
     * Root of the in-memory cache tree; null when no app folder id is known, and set back to null
     * when listing the app folder returns 404.
     */
    private AppFolder appFolder = null;
    /**
     * Besides holding the queues, this object is the monitor the loader synchronizes on when it
     * decides whether a request runs now or waits.
     */
    private final LoadQueues filesQueues = new LoadQueues();


    private GoogleDriveLoader() {

    }

    /**
     * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating one.
     */
    public static GoogleDriveLoader getInstance () {
        if (instance == null) {
            synchronized (GoogleDriveLoader.class) {
                if (instance == null) {
                    instance = new GoogleDriveLoader();
                }
            }
        }
        return instance;
    }


    /**
     * Fails every waiting request with CancellationException and empties the input queue;
     * downloads already running are left to finish.
     */
    public void cancelPendingTasks() {
        filesQueues.cancelInputQueue();
    }

    /**
     * Thrown by gListFolderSync when Drive answers a folder listing with code 404, so callers can
     * drop the stale cache entry for that folder.
     */
    public static class FolderNotFoundException extends Exception {

        public FolderNotFoundException(String message) {
            super(message);
        }
    }


    /**
     * Runs on the calling thread. It resolves the file id through the cache chain, which may list
     * folders on Drive, then deletes the file. When no id is found nothing is deleted, and
     * failures are only logged.
     */
    public void deleteVideoFileSync(Context context, String cameraId, String timeStamp ) {
        Log2.rootTree.d("+++ Deleting video file %s", timeStamp);
        String fileId = getOrLoadVideoFileId(context, cameraId, timeStamp);
        if (fileId != null) {
            gDeleteFileSync(fileId);
        }
    }


    /**
     * Returns a Task completed by a background thread. It succeeds once the file is written to
     * outFile, fails with an SCException on any lookup or download failure, or fails with a
     * CancellationException if the request was still waiting when cancelPendingTasks ran.
     */
    public Task<Void> getVideoFile(Context context, String cameraId, String timeStamp, File outFile) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LoadQueues.LoadRequest request = new LoadQueues.LoadRequest(cameraId, timeStamp, outFile, source);

        synchronized (filesQueues) {
            // With MAX_REQUESTS at 1, a request starts at once only when no download is running;
            // otherwise it waits until a finishing download pulls it from the input queue.
            if (filesQueues.getRunningQueueSize() < LoadQueues.MAX_REQUESTS) {
                // in case of empty input queue can be run instantly
                loadVideoFile(context, request);
            }
            else {
                filesQueues.addToInputQueue(request);
            }
        }
        return source.getTask();
    }


    /**
     * Removes cached day folders of one camera whose names sort before dayAfterIso. Only the local
     * cache and preference files change; nothing on Drive is deleted. Returns quietly when no app
     * folder id or no camera entry is cached.
     */
    public synchronized void dropCameraDaysOlderThan(Context context, String cameraId, String dayAfterIso) {
        Log2.rootTree.d("+++ Dropping camera %1$s days older than %2$s", cameraId, dayAfterIso);

        if (appFolder == null) {
            // Reads the cached id only and never contacts Drive, so dropping never triggers a
            // network lookup.
            getAppFolder(context);
            if (appFolder == null) {
                return;
            }
        }
        CameraFolder cameraFolder = appFolder.getOrPrefsCameraFolder(context, cameraId);
        if (cameraFolder == null) {
            return;
        }

        if (cameraFolder.dayFolders == null) {
            // camera forgot, reload content from preferences
            cameraFolder.loadContentFromPreferences(context);
        }

        // Days to drop are collected in this separate copy and forgotten in a second loop, because
        // forgetDay removes from dayFolders and doing that inside the scan would break the
        // iteration.
        List<DayFolder> toBeRemoved = new ArrayList<>(cameraFolder.dayFolders);
        for (DayFolder folder : cameraFolder.dayFolders) {
            // Plain string comparison: a day is kept when its name equals or sorts after
            // dayAfterIso. For digit names of equal length, string order matches numeric order, so
            // a name numerically below the limit is dropped.
            if (folder.dayName.compareTo(dayAfterIso) >= 0) {
                toBeRemoved.remove(folder);
            }
        }
        for (DayFolder folder : toBeRemoved) {
            Log2.rootTree.d("+++ Dropping day %s", folder.dayName);
            cameraFolder.forgetDay(context, folder.dayName);
        }
    }

    /**
     * Forgets every cached camera folder whose camera id is not in cameraIdsToTest, together with
     * its day and video preference files; Drive itself is left unchanged. An empty list forgets
     * every cached camera.
     */
    public synchronized void dropUnusedCameras(Context context, List<String> cameraIdsToTest) {
        Log2.rootTree.d("+++ Dropping cameras not listed");

        if (appFolder == null) {
            getAppFolder(context);
            if (appFolder == null) {
                return;
            }
        }
        if (appFolder.cameraFolders == null) {
            // camera not listed, reload content from preferences
            appFolder.loadContentFromPreferences(context);
        }

        // Starts as a copy of all cached cameras; listed ids are struck from it, and what remains
        // is forgotten afterwards, so cameraFolders does not change during the lookups.
        List<CameraFolder> toBeRemoved = new ArrayList<>(appFolder.cameraFolders);
        for (String album : cameraIdsToTest) {
            CameraFolder folder = appFolder.foundCameraFolderByCameraId(album);
            if (folder != null) {
                toBeRemoved.remove(folder);
            }
        }
        for (CameraFolder folder : toBeRemoved) {
            // Each call removes the cam- key from the app preference file and deletes that
            // camera's own preference file.
            appFolder.forgetCamera(context, folder.cameraId);
        }
    }



    // helper functions with caching using user preferences

    private synchronized void getAppFolder(Context context) {
        // app folder
        if (appFolder != null) {
            return;
        }
        // Loads the app folder id from preferences only; if none is cached, appFolder stays null.
        SharedPreferences preferences = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
        String folderId = preferences.getString("appFolderId", null);
        if (folderId != null) {
            appFolder = new GoogleDriveLoader.AppFolder(folderId);
        }
    }

    /**
     * Works like getAppFolder, but on a cache miss it searches Drive's root for a folder named
     * after the app and caches the id it finds.
     */
    private synchronized void getOrLoadAppFolder(Context context) {
        // app folder
        if (appFolder != null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
        String folderId = preferences.getString("appFolderId", null);

        if (folderId == null) {
            // cache not found, load and save to prefs
            folderId = gGetFolderIdSync(context.getString(R.string.app_name), "root");
            Log2.rootTree.d("Loaded app folder id %s", folderId);
            // Putting null removes the key, so a failed lookup leaves nothing cached and the next
            // call searches again.
            preferences.edit().putString("appFolderId", folderId).apply();
        }
        if (folderId != null) {
            appFolder = new GoogleDriveLoader.AppFolder(folderId);
        }
    }

    /**
     * Walks the app folder, the camera folder, the day folder and the video entry in that order,
     * and any step may list Drive on a cache miss. Returns null when any level is missing. A
     * FolderNotFoundException at one step means the folder being listed is gone, so the entry that
     * pointed to it is dropped from its parent's cache and the next call rebuilds it.
     */
    private String getOrLoadVideoFileId(Context context, String cameraId, String timeStamp) {
        Log2.rootTree.d("+++ getOrLoadVideoFileId for cameraId %1$s and timeStamp %2$s", cameraId, timeStamp);

        // get or load Google Account
        initializeGDriveSync(context);
        // Checked after the call because initializeGDriveSync logs its failures instead of
        // throwing.
        if (mDriveService == null) {
            Log2.rootTree.e("Cannot initialize GDrive");
            return null;
        }
        // get app folder
        getOrLoadAppFolder(context);
        if (appFolder == null) {
            Log2.rootTree.e("Cannot initialize app folder");
            return null;
        }

        CameraFolder cameraFolder;
        try {
            // The listing here is of appFolderId itself, so a 404 means the app folder is gone.
            cameraFolder = appFolder.getOrLoadCameraFolder(context, cameraId);
        }
        catch (FolderNotFoundException e) {
            // folder was removed meanwhile
            appFolder.forgetContent(context);
            // forgetContent also deletes the app preference file that holds appFolderId, so the
            // next getOrLoadAppFolder searches Drive by name again.
            appFolder = null;
            return null;
        }
        if (cameraFolder == null) {
            return null;
        }

        DayFolder dayFolder;
        try {
            // A 404 here comes from listing this camera's folder, so only that camera's cache
            // entry is dropped.
            dayFolder = cameraFolder.getOrLoadDayFolder(context, CameraUtils.getTimeStampDayPart(timeStamp));
        }
        catch (FolderNotFoundException e) {
            // folder was removed meanwhile
            appFolder.forgetCameraFolder(context, cameraFolder);
            return null;
        }
        if (dayFolder == null) {
            return null;
        }

        try {
            // A 404 here comes from listing the day folder, so the day entry is dropped from the
            // camera's cache.
            return dayFolder.getOrLoadVideoFileId(context, timeStamp);
        }
        catch (FolderNotFoundException e) {
            // folder was removed meanwhile
            cameraFolder.forgetDayFolder(context, dayFolder);
            return null;
        }
    }


    // helper functions accessing GDrive

    private synchronized void initializeGDriveSync(Context context) {
        // Builds the Drive client once, from the last signed-in Google account with the drive.file
        // scope. Any failure, including a missing account, is caught and logged, and mDriveService
        // is left null.
        if (mDriveService != null) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        try {
            if (account == null) {
                // Thrown only to reach the shared catch below, which logs it.
                throw new SCException("Cannot create GDriveSender without Google account");
            }
            if (account.getAccount() == null) {
                throw new SCException("Cannot create GDriveSender without Google email");
            }
            // setup googlesignin client
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            context.getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
            // Binds the OAuth2 credential to the signed-in account's Android Account.
            credential.setSelectedAccount(account.getAccount());
            // The credential is wrapped by setHttpTimeout, so every request made through this
            // client gets the 5 second timeouts.
            mDriveService = new Drive.Builder(
                    new NetHttpTransport(), new GsonFactory(), setHttpTimeout(credential))
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();
            Log2.rootTree.d("Successfully initialized");
        }
        catch (Throwable e) {
            Log2.rootTree.e(e, "Error initializing GDriveLoader: %s", e.getMessage());
        }
    }




    // helper functions for accessing GDrive and loading content

    private void gDeleteFileSync(String fileId) {
        // Errors, including a file that no longer exists, are logged and swallowed; callers get no
        // result back.
        if (mDriveService == null) {
            return;
        }

        try {
            Log2.rootTree.d("Deleting fileId %s", fileId);
            mDriveService.files().delete(fileId).execute();
            Log2.rootTree.d("File deleted %s", fileId);
        }
        catch(Throwable e) {
            Log2.rootTree.e("Error deleting fileId: %s", e.getMessage());
        }
    }

    /**
     * Writes the file's content into outFile, creating or truncating it. Returns true only when
     * the whole media download finished without an exception.
     */
    private boolean gDownloadFile(String fileId, File outFile) {
        if (mDriveService == null) {
            return false;
        }
        FileOutputStream stream = null;

        try {
            Log2.rootTree.d("Downloading fileId %s", fileId);
            stream = new FileOutputStream(outFile);
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(stream);
            Log2.rootTree.d("FileId %s downloaded ok", fileId);
            return true;
        }
        catch(Throwable e) {
            Log2.rootTree.e("Error downloading fileId %s: ", e.getMessage());
            return false;
        }
        finally {
            // Closed in finally so the file handle is released on both paths; a failing close is
            // ignored and does not change the return value.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * Returns the id of the first non-trashed folder named folderName directly inside fromFolder.
     * Returns null when none matches, when the client is missing or when the request fails.
     */
    private String gGetFolderIdSync(String folderName, String fromFolder) {
        if (mDriveService == null) {
            return null;
        }
        try {
            Log2.rootTree.d("Getting GDrive '%s' folder ID", folderName);
            // Makes one request without paging and uses only the first matching entry, so with
            // duplicate names the choice depends on Drive's result order.
            FileList result = mDriveService.files().list()
                    .setQ("mimeType = '" + MIME_TYPE_FOLDER
                            + "' and name = '" + folderName
                            + "' and trashed = false"
                            + " and '" + fromFolder + "' in parents")
                    .setSpaces("drive")
                    .execute();
            if (result == null || result.getFiles() == null || result.getFiles().isEmpty()) {
                Log2.rootTree.d("Folder '%s' not found", folderName);
            }
            else {
                String id = result.getFiles().get(0).getId();
                Log2.rootTree.d("Found GDrive '%s' folder ID", folderName);
                return id;
            }
        }
        catch (Throwable e) {
            Log2.rootTree.e(e, "Error getting GDrive folder: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Lists every non-trashed child of folderId (root when null), optionally filtered by mimeType
     * and by modifiedTime in epoch milliseconds (0 turns that filter off). It follows page tokens
     * until the last page. Returns null on any error except a 404, which becomes
     * FolderNotFoundException so callers can tell a vanished folder from a failure.
     */
    private List<com.google.api.services.drive.model.File> gListFolderSync(String folderId, String mimeType, long modifiedTime, boolean fillProperties) throws FolderNotFoundException {
        if (mDriveService == null) {
            return null;
        }
        try {
            // The finished query reads like '<folderId>' in parents and trashed = false and
            // mimeType = '<mimeType>'.
            String query = "'" + (folderId == null ? "root" : folderId) + "' in parents and trashed = false";
            if (mimeType != null) {
                query += " and mimeType = '" + mimeType + "'";
            }
            if (modifiedTime > 0) {
                // Quoted pattern parts are literal and '' yields a single quote, so formatting
                // appends " and modifiedTime >= '<yyyy-MM-dd>T<HH:mm:ss>'" with the time rendered
                // in UTC.
                SimpleDateFormat fmt = new SimpleDateFormat("' and modifiedTime >= '''yyyy-MM-dd'T'HH:mm:ss''", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                query += fmt.format(new Date(modifiedTime));
            }
            Log2.rootTree.d("+++ We have q=%s", query);

            String pageToken = null;
            List<com.google.api.services.drive.model.File> result = new ArrayList<>();
            do {
                Log2.rootTree.d("Listing folder, getting batch of files");
                FileList rows = mDriveService.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType" + (fillProperties ? ", appProperties)" : ")"))
                        .setOrderBy("name")
                        .setPageToken(pageToken)
                        .execute();
                // A null token marks the last page and ends the loop; each page's files are
                // appended in the name order requested.
                pageToken = rows.getNextPageToken();
                Log2.rootTree.d("Adding %d files to the GDrive list", rows.getFiles().size());
                result.addAll(rows.getFiles());
            }
            while (pageToken != null);
            Log2.rootTree.d("List finished, total %d files", result.size());
            for (com.google.api.services.drive.model.File f: result) {
                Log2.rootTree.d("+++ --- %1$s  %2$s", f.getName(), f.getMimeType());
            }
            return result;
        }
        catch (Throwable e) {
            Log2.rootTree.e(e, "Error listing GDrive folder: %s", e.getMessage());
            if (e instanceof GoogleJsonResponseException) {
                GoogleJsonResponseException responseException = (GoogleJsonResponseException) e;
                // Only a 404 becomes FolderNotFoundException. Every other error returns null,
                // which callers treat as no listing, keeping their cache unchanged.
                if (responseException.getDetails() != null && responseException.getDetails().getCode() == 404) {
                    throw new FolderNotFoundException("Folder not found: " + folderId);
                }
            }
            return null;
        }
    }

    /**
     * Wraps the credential so that each request is first initialized by it and then given the
     * timeouts; the catch only rethrows.
     */
    private HttpRequestInitializer setHttpTimeout(HttpRequestInitializer requestInitializer) {

        return request -> {
            try {
                applyHttpTimeoutSettings(requestInitializer, request);
            }
            catch (Exception e) {
                throw e;
            }
        };
    }

    private static void applyHttpTimeoutSettings(HttpRequestInitializer requestInitializer, HttpRequest httpRequest) throws IOException {
        requestInitializer.initialize(httpRequest);
        // Set after the wrapped initializer runs, so these values override anything it set: 5000
        // ms each for connecting and for waiting on data.
        httpRequest.setConnectTimeout(5000); // 5 second connect timeout
        httpRequest.setReadTimeout(5000); // 5 second read timeout
    }

    /**
     * Debug helper that logs every key and value of one preference file.
     */
    private void printPreferences(SharedPreferences prefs, String identifier) {
        Log2.rootTree.d("+++ PREFERENCE: %s", identifier);
        Map<String, ?> preferenceMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
            Log2.rootTree.d("+++ --- %1$s: %2$s",entry.getKey(),entry.getValue().toString());
        }
    }

    /**
     * Debug helper that logs the names of this loader's preference files in the app's shared_prefs
     * directory, matching the app file exactly and the camera and day files by prefix.
     */
    private void printPreferencesList(Context context) {
        // Path is built from the parent of the files directory, the app data directory where
        // Android keeps shared_prefs.
        String path = context.getFilesDir().getParent() + "/shared_prefs/";
        String[] pathItems = new File(path).list();
        if (pathItems != null) {
            for (String pathItem : pathItems) {
                String prefId = pathItem.replace(".xml","");
                if (prefId.equals(MONITOR_PREFS_GDRIVE_LOADER_APP) || prefId.startsWith(MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX) || prefId.startsWith(MONITOR_PREFS_GDRIVE_LOADER_DAY_PREFIX)) {
                    Log2.rootTree.d("+++ Preference present: %s", prefId);
                }
            }
        }
    }




    // internals


    private void loadVideoFile(Context context, LoadQueues.LoadRequest request) {
        // Both callers hold the filesQueues lock, so their size check and this add happen
        // together; each request then gets its own thread.
        filesQueues.addToRunningQueue(request);

        // start the thread
        new Thread(() -> finishLoadVideoFile(context, request)).start();
    }


    /**
     * Runs on the download thread. It completes the request's task, then frees its running slot
     * and starts waiting requests until the slots are full or the input queue is empty.
     */
    private void finishLoadVideoFile(Context context, LoadQueues.LoadRequest request) {
        // store file
        boolean success = loadVideoFileSync(context, request.cameraId(), request.alarmId(), request.outFile());
        // Success and failure each complete the task exactly once; the cause of a failure appears
        // only in the log.
        if (success) {
            request.source().setResult(null);
        }
        else {
            request.source().setException(new SCException("Error when loading video file from GDrive"));
        }

        // Locks filesQueues, the same monitor getVideoFile uses, so no new request can start
        // between removing this one and refilling the slots.
        synchronized (filesQueues) {
            // remove from running queue
            filesQueues.removeFromRunningQueue(request);

            // check if there is something from input queue to run
            while (filesQueues.getRunningQueueSize() < LoadQueues.MAX_REQUESTS) {
                // Each popped request is started through loadVideoFile, which adds it to the
                // running queue, so the loop condition sees the new size and stops at
                // MAX_REQUESTS.
                LoadQueues.LoadRequest req2 = filesQueues.popInputQueue();
                if (req2 == null) {
                    return;
                }
                loadVideoFile(context, req2);
            }
        }
    }

    /**
     * Resolves the id, possibly by listing Drive folders, then downloads; returns false when
     * either step fails.
     */
    private boolean loadVideoFileSync(Context context, String cameraId, String timeStamp, File outFile) {
        Log2.rootTree.d("+++ Loading video file %s", timeStamp);
        String fileId = getOrLoadVideoFileId(context, cameraId, timeStamp);
        if (fileId == null) {
            return false;
        }
        return gDownloadFile(fileId, outFile);
    }


    /**
     * Two lists guarded by this object's monitor. One holds requests waiting to start, in arrival
     * order; the other holds requests being downloaded, kept at MAX_REQUESTS or fewer by the
     * callers' check.
     */
    public static class LoadQueues {
        /**
         * Number of downloads allowed at once; with 1, downloads run one after another.
         */
        private static final int MAX_REQUESTS = 1;
        private final List<LoadRequest> inputQueue = new ArrayList<>();
        private final List<LoadRequest> runningQueue = new ArrayList<>(MAX_REQUESTS);

        private LoadQueues() { }


        private synchronized void addToInputQueue(LoadRequest request) {
            inputQueue.add(request);
        }

        private synchronized void addToRunningQueue(LoadRequest request) {
            runningQueue.add(request);
        }

        /**
         * Each waiting task fails with CancellationException before the list is cleared, so no
         * caller is left holding a task that never completes.
         */
        private synchronized void cancelInputQueue() {
            for (LoadRequest request : inputQueue) {
                request.source.setException(new CancellationException());
            }
            inputQueue.clear();
        }

        /**
         * Matches on alarmId and cameraId only, not on outFile or the task source, and returns the
         * first match.
         */
        private static int findInQueue(List<LoadRequest> queue, LoadRequest dm) {
            // returns -1 of not found
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).alarmId.equals(dm.alarmId) && queue.get(i).cameraId.equals(dm.cameraId)) {
                    return i;
                }
            }
            return -1;
        }


        /**
         * Synchronized so the size read sees adds and removes made on other threads.
         */
        private synchronized int getRunningQueueSize() {
            return runningQueue.size();
        }

        /**
         * Takes the oldest waiting request, giving first-in first-out order; returns null when
         * nothing waits.
         */
        private LoadRequest popInputQueue() {
            synchronized (this) {
                if (inputQueue.isEmpty()) {
                    return null;
                }
                return inputQueue.remove(0);
            }
        }


        /**
         * Removes the first running entry with the same camera and time stamp; a request that is
         * not found leaves the list unchanged.
         */
        private synchronized void removeFromRunningQueue(LoadRequest request) {
            int index = findInQueue(runningQueue, request);
            if (index >= 0) {
                runningQueue.remove(index);
            }
        }


        /**
         * Immutable description of one download: which camera and time stamp to fetch, where to
         * write the file, and which task source to complete.
         */
        public static final class LoadRequest {
            private final String cameraId;
            /**
             * Holds the time stamp passed to getVideoFile, which is the key used to find the
             * video.
             */
            private final String alarmId;
            private final File outFile;
            private final TaskCompletionSource<Void> source;

            private LoadRequest(String cameraId, String alarmId, File outFile, TaskCompletionSource<Void> source) {
                this.cameraId = cameraId;
                this.alarmId = alarmId;
                this.outFile = outFile;
                this.source = source;
            }

            public String alarmId() {
                return alarmId;
            }

            public String cameraId() {
                return cameraId;
            }

            /**
             * Compares all four fields, unlike findInQueue, which needs only the camera and the
             * time stamp to match.
             */
            @Override
            public final boolean equals(Object o) {
                if (o instanceof LoadRequest) {
                    LoadRequest that = (LoadRequest)o;
                    return Objects.equals(this.cameraId, that.cameraId) && Objects.equals(this.alarmId, that.alarmId) && Objects.equals(this.outFile, that.outFile) && Objects.equals(this.source, that.source);
                }

                return false;
            }

            /**
             * Combines the same four fields as equals with the usual 31 multiplier, so equal
             * requests get equal hash codes.
             */
            @Override
            public final int hashCode() {
                int result = Objects.hashCode(this.cameraId);
                result = 31 * result + Objects.hashCode(this.alarmId);
                result = 31 * result + Objects.hashCode(this.outFile);
                return 31 * result + Objects.hashCode(this.source);
            }

            public File outFile() {
                return outFile;
            }

            public TaskCompletionSource<Void> source() {
                return source;
            }

            @Override
            public final String toString() {
                return LoadRequest.class.getSimpleName()
                        + "[cameraId=" + cameraId
                        + ", alarmId=" + alarmId
                        + ", outFile=" + outFile
                        + ", source=" + source
                        + "]";
            }
        }

    }



    // classes

    public class AppFolder {
        /**
         * Drive id of the app's top-level folder, also stored under appFolderId in the app
         * preference file.
         */
        private final String appFolderId;
        /**
         * Time of the last successful Drive listing in epoch milliseconds, persisted as
         * lastUpdate; listing this folder always fetches everything regardless of this value.
         */
        private long lastContentUpdate;
        /**
         * Null until loaded from preferences or Drive. Null differs from empty: null makes
         * getOrPrefsCameraFolder load preferences first.
         */
        private List<CameraFolder> cameraFolders;


        private AppFolder(String appFolderId) {
            this.appFolderId = appFolderId;
            this.lastContentUpdate = 0;
            this.cameraFolders = null;
        }


        /**
         * Forgets one camera by id, loading the camera list from preferences first if needed; an
         * unknown id does nothing.
         */
        private synchronized void forgetCamera(Context context, String cameraId) {
            Log2.rootTree.d("Forgetting camera %s", cameraId);
            CameraFolder cameraFolder = getOrPrefsCameraFolder(context, cameraId);
            if (cameraFolder == null) {
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            forgetCameraFolder(context, editor, cameraFolder);
            editor.apply();
        }


        /**
         * Cache-only lookup. It fills cameraFolders from preferences on first use, never contacts
         * Drive and returns null for an unknown camera.
         */
        private synchronized CameraFolder getOrPrefsCameraFolder(Context context, String cameraId) {
            Log2.rootTree.d("+++ get or prefs camera folder %s", cameraId);

            // load camera folders if needed
            if (cameraFolders == null) {
                loadContentFromPreferences(context);
            }

            return foundCameraFolderByCameraId(cameraId);
        }

        /**
         * On a cache miss it lists the app folder on Drive and searches again. The result is still
         * null if no Drive folder carries this cameraId property or the listing fails.
         */
        private synchronized CameraFolder getOrLoadCameraFolder(Context context, String cameraId) throws FolderNotFoundException{
            Log2.rootTree.d("+++ get or load camera folder %s", cameraId);
            CameraFolder result = getOrPrefsCameraFolder(context, cameraId);
            if (result == null) {
                loadContentFromGDrive(context);
            }
            return foundCameraFolderByCameraId(cameraId);
        }


        // internals

        private synchronized void forgetCameraFolder(Context context, CameraFolder cameraFolder) {
            // Single-entry form that opens and applies its own editor; the three-argument form
            // lets batch callers share one editor.
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            forgetCameraFolder(context, editor, cameraFolder);
            editor.apply();
        }

        /**
         * Drops the camera's day and video caches, removes it from the in-memory list and queues
         * removal of its cam- key; the caller applies the editor.
         */
        private synchronized void forgetCameraFolder(Context context, SharedPreferences.Editor editor, CameraFolder cameraFolder) {
            Log2.rootTree.d("Forgetting camera folder %s", cameraFolder.cameraId);
            cameraFolder.forgetContent(context);
            if (cameraFolders != null) {
                cameraFolders.remove(cameraFolder);
            }
            editor.remove("cam-" + cameraFolder.cameraId);
        }

        /**
         * Drops every camera's cache and resets this folder to its unloaded state.
         */
        private synchronized void forgetContent(Context context) {
            Log2.rootTree.d("Forgetting whole content of app folder");
            if (cameraFolders != null) {
                for (CameraFolder cam : cameraFolders) {
                    cam.forgetContent(context);
                }
                cameraFolders = null;
            }
            lastContentUpdate = 0;
            // Deletes the whole app preference file, appFolderId included, not just the cam- keys.
            deletePreferenceFile(context, MONITOR_PREFS_GDRIVE_LOADER_APP);
        }

        /**
         * Linear search by camera id; returns null when the list is not loaded or holds no match.
         */
        private synchronized CameraFolder foundCameraFolderByCameraId(String cameraId) {
            if (cameraFolders == null) {
                return null;
            }
            for (CameraFolder cam : cameraFolders) {
                if (cam.cameraId.equals(cameraId)) {
                    return cam;
                }
            }
            return null;
        }

        /**
         * Rebuilds the camera list from cam- keys, skipping other keys such as appFolderId and
         * lastUpdate. An empty or missing file gives an empty, non-null list.
         */
        private synchronized void loadContentFromPreferences(Context context) {
            Log2.rootTree.d("+++ Loading app folder content from preferences");
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
            lastContentUpdate = prefs.getLong("lastUpdate", 0);
            cameraFolders = new ArrayList<CameraFolder>();
            Map<String, ?> preferenceMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
                if (!entry.getKey().startsWith("cam-")) {
                    continue;
                }
                // substring(4) strips the cam- prefix and leaves the camera id; the value is the
                // folder's Drive id.
                CameraFolder cameraFolder = new CameraFolder(entry.getKey().substring(4), entry.getValue().toString());
                cameraFolders.add(cameraFolder);
            }
        }

        /**
         * Reconciles the cache with a full listing of the app folder's subfolders. New cameras are
         * added and saved, known ones are kept, and cached ones missing from the listing are
         * forgotten. A failed listing changes nothing.
         */
        private synchronized void loadContentFromGDrive(Context context) throws FolderNotFoundException {
            Log2.rootTree.d("+++ Loading app folder content from GDrive");
            // Captured before the request, so the stored time is no later than the state the
            // listing reflects.
            long now = System.currentTimeMillis();

            List<com.google.api.services.drive.model.File> driveFiles = gListFolderSync(appFolderId, MIME_TYPE_FOLDER, 0, true);
            if (driveFiles == null) {
                return;
            }

            lastContentUpdate = now;
            if (cameraFolders == null) {
                cameraFolders = new ArrayList<>();
            }
            List<CameraFolder> toBeRemoved = new ArrayList<>(cameraFolders);
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastUpdate", lastContentUpdate);
            for (com.google.api.services.drive.model.File file : driveFiles) {
                // Camera folders are recognized by their cameraId app property, not by name;
                // folders without it are ignored.
                Map<String, String> properties = file.getAppProperties();
                if (properties == null) {
                    continue;
                }
                final String cameraId = properties.get("cameraId");
                if (cameraId == null) {
                    continue;
                }

                CameraFolder cameraFolder = foundCameraFolderByCameraId(cameraId);
                // Existing entries are matched by camera id and left as they are; only an unknown
                // id creates a new entry and a cam- key.
                if (cameraFolder == null) {
                    // add a folder
                    cameraFolder = new CameraFolder(cameraId, file.getId());
                    cameraFolders.add(cameraFolder);
                    editor.putString("cam-" + cameraId, cameraFolder.cameraFolderId);
                    // no need for saving folder content since it will be loaded later when needed
                }
                else {
                    toBeRemoved.remove(cameraFolder);
                }
            }
            // Cameras that were cached but not listed, such as a folder deleted on Drive, are
            // forgotten in the same editor batch.
            for (CameraFolder cam : toBeRemoved) {
                forgetCameraFolder(context, editor, cam);
            }
            editor.apply();
        }
    }


    /**
     * Cache for one camera's Drive folder, holding its day subfolders in memory and in the
     * preference file named by the camera prefix plus cameraFolderId.
     */
    public class CameraFolder {
        private final String cameraId;
        private final String cameraFolderId;        // ID of the folder in GDrive
        /**
         * Stored as lastUpdate after each successful listing; listings of this folder always fetch
         * all subfolders.
         */
        private long lastContentUpdate;
        /**
         * Null until loaded; a null list makes getOrPrefsDayFolder read preferences first.
         */
        private List<DayFolder> dayFolders;

        private CameraFolder(String cameraId, String cameraFolderId) {
            this.cameraId = cameraId;
            this.cameraFolderId = cameraFolderId;
            this.lastContentUpdate = 0;
            this.dayFolders = null;
        }

        // helper functions

        private synchronized void forgetDay(Context context, String dayName) {
            // Forgets one day by name if it is cached; the edits go to this camera's preference
            // file.
            Log2.rootTree.d("Forgetting day %s", dayName);
            DayFolder dayFolder = getOrPrefsDayFolder(context, dayName);
            if (dayFolder == null) {
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX + cameraFolderId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            forgetDayFolder(context, editor, dayFolder);
            editor.apply();
        }


        /**
         * Cache-only lookup of a day folder; never contacts Drive.
         */
        private synchronized DayFolder getOrPrefsDayFolder(Context context, String dayName) {
            Log2.rootTree.d("+++ get or prefs day folder %s", dayName);

            // load day folders if needed
            if (dayFolders == null) {
                loadContentFromPreferences(context);
            }

            return foundDayFolderByDayName(dayName);
        }

        /**
         * On a cache miss it lists this camera's folder on Drive and searches again; a 404
         * propagates as FolderNotFoundException.
         */
        private synchronized DayFolder getOrLoadDayFolder(Context context, String dayName) throws GoogleDriveLoader.FolderNotFoundException {
            Log2.rootTree.d("+++ get or load day folder %s", dayName);
            DayFolder result = getOrPrefsDayFolder(context, dayName);
            if (result == null) {
                loadContentFromGDrive(context);
            }
            return foundDayFolderByDayName(dayName);
        }

        // internals
        private synchronized void forgetDayFolder(Context context, DayFolder dayFolder) {
            // Opens and applies its own editor for a single day; batch callers use the
            // three-argument form.
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX + cameraFolderId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            forgetDayFolder(context, editor, dayFolder);
            editor.apply();
        }

        /**
         * Drops the day's video cache file, removes the day from the list and queues removal of
         * its day- key for the caller to apply.
         */
        private synchronized void forgetDayFolder(Context context, SharedPreferences.Editor editor, DayFolder dayFolder) {
            Log2.rootTree.d("Forgetting day folder %s", dayFolder.dayName);
            dayFolder.forgetContent(context);
            if (dayFolders != null) {
                dayFolders.remove(dayFolder);
            }
            editor.remove("day-" + dayFolder.dayName);
        }

        /**
         * Clears every day's video cache, resets the list to unloaded and deletes this camera's
         * preference file.
         */
        private synchronized void forgetContent(Context context) {
            Log2.rootTree.d("Forgetting whole content of camera folder %s", cameraId);
            if (dayFolders != null) {
                for (DayFolder day : dayFolders) {
                    day.forgetContent(context);
                }
                dayFolders = null;
            }
            lastContentUpdate = 0;
            deletePreferenceFile(context, MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX + cameraFolderId);
        }

        private synchronized DayFolder foundDayFolderByDayName(String dayName) {
            if (dayFolders == null) {
                return null;
            }
            for (DayFolder day : dayFolders) {
                if (day.dayName.equals(dayName)) {
                    return day;
                }
            }
            return null;
        }

        /**
         * Rebuilds the day list from day- keys; a missing file yields an empty, non-null list.
         */
        private synchronized void loadContentFromPreferences(Context context) {
            Log2.rootTree.d("+++ Loading camera id=%s folder content from preferences", cameraId);
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX + cameraFolderId, Context.MODE_PRIVATE);
            lastContentUpdate = prefs.getLong("lastUpdate", 0);
            dayFolders = new ArrayList<DayFolder>();
            Map<String, ?> preferenceMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
                if (!entry.getKey().startsWith("day-")) {
                    continue;
                }
                // substring(4) strips the day- prefix, leaving the folder name; the value is its
                // Drive id.
                DayFolder dayFolder = new DayFolder(entry.getKey().substring(4), entry.getValue().toString());
                dayFolders.add(dayFolder);
            }
        }

        /**
         * Same reconciliation as at the app level, except that day folders are recognized by name
         * rather than by property.
         */
        private synchronized void loadContentFromGDrive(Context context) throws FolderNotFoundException {
            Log2.rootTree.d("+++ Loading camera id=%s folder content from GDrive", cameraId);
            long now = System.currentTimeMillis();

            List<com.google.api.services.drive.model.File> driveFiles = gListFolderSync(cameraFolderId, MIME_TYPE_FOLDER, 0, false);
            if (driveFiles == null) {
                return;
            }

            lastContentUpdate = now;
            if (dayFolders == null) {
                dayFolders = new ArrayList<>();
            }
            List<DayFolder> toBeRemoved = new ArrayList<>(dayFolders);
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_CAMERA_PREFIX + cameraFolderId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastUpdate", lastContentUpdate);
            // matches() requires the whole name to be exactly eight digits, so a name with any
            // extra character is skipped.
            Pattern pattern = Pattern.compile("\\d{8}");
            for (com.google.api.services.drive.model.File file : driveFiles) {
                if (!pattern.matcher(file.getName()).matches()) {
                    continue;
                }

                // A listed day that is already cached keeps its entry and is struck from the
                // removal list; an unknown day is added with its Drive id.
                DayFolder dayFolder = foundDayFolderByDayName(file.getName());
                if (dayFolder == null) {
                    // add a folder
                    dayFolder = new DayFolder(file.getName(), file.getId());
                    dayFolders.add(dayFolder);
                    editor.putString("day-" + dayFolder.dayName, dayFolder.dayFolderId);
                }
                else {
                    toBeRemoved.remove(dayFolder);
                }
                // no need for saving folder content since it will be loaded later when needed
            }
            // Cached days missing from the listing are forgotten, along with their video cache
            // files.
            for (DayFolder day : toBeRemoved) {
                forgetDayFolder(context, editor, day);
            }
            editor.apply();
        }

    }

    /**
     * Cache for one day folder that maps each video's time part to its Drive file id and is
     * refreshed incrementally from Drive.
     */
    public class DayFolder {
        private final String dayName;               // name of folder (eg. 20191103)
        private final String dayFolderId;           // ID of the folder in GDrive
        private long lastContentUpdate;              // last update is needed for incremental refresh of great number of files in folder

        private TreeMap<String, String> videoFiles;           // time part of video time stamp and the file ID


        /**
         * Looks up by the time part of the full time stamp, the same key used when videoFiles is
         * filled.
         */
        private String foundVideoFileIdByTimeStamp(String timeStamp) {
            synchronized (this) {
                if (videoFiles == null) {
                    return null;
                }
                return videoFiles.get(CameraUtils.getTimeStampTimePart(timeStamp));
            }
        }

        /**
         * Lists only videos modified since lastContentUpdate, or all of them when it is 0, and
         * merges them into the map and preferences. Entries are added or replaced here, never
         * removed.
         */
        private synchronized void loadContentFromGDrive(Context context) throws FolderNotFoundException {
            Log2.rootTree.d("+++ Loading day name=%s folder content from GDrive", dayName);
            // Taken before the request, so a file modified while the listing runs still falls
            // inside the next incremental window.
            long now = System.currentTimeMillis();

            List<com.google.api.services.drive.model.File> driveFiles = gListFolderSync(dayFolderId, MIME_TYPE_VIDEO, lastContentUpdate, false);
            if (driveFiles == null) {
                return;
            }

            lastContentUpdate = now;
            if (videoFiles == null) {
                videoFiles = new TreeMap<>();
            }
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_DAY_PREFIX + dayFolderId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastUpdate", lastContentUpdate);
            // Accepts names shaped like vid_<8 digits>_<6 digits>.ts; other files are ignored.
            Pattern pattern = Pattern.compile("vid_\\d{8}_\\d{6}.ts");
            for (com.google.api.services.drive.model.File file : driveFiles) {
                if (!pattern.matcher(file.getName()).matches()) {
                    continue;
                }

                // Names that CameraUtils cannot turn into a time stamp are skipped as well.
                String timeStamp = CameraUtils.getTimeStampFromString(file.getName());
                if (timeStamp == null) {
                    continue;
                }
                // timestamp should not exist in this update - we are retrieving only new items
                String timePart = CameraUtils.getTimeStampTimePart(timeStamp);
                // A later listing of the same time part overwrites the key, so the newer file id
                // replaces the older one.
                videoFiles.put(timePart, file.getId());
                editor.putString("vid-" + timePart, file.getId());
            }
            editor.apply();
        }

        /**
         * Restores the map and lastContentUpdate from this day's preference file, so the next
         * Drive listing asks only for newer files.
         */
        private synchronized void loadContentFromPreferences(Context context) {
            Log2.rootTree.d("+++ Loading day name=%s folder content from preferences", dayName);
            SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS_GDRIVE_LOADER_DAY_PREFIX + dayFolderId, Context.MODE_PRIVATE);
            lastContentUpdate = prefs.getLong("lastUpdate", 0);
            videoFiles = new TreeMap<>();
            Map<String, ?> preferenceMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
                if (!entry.getKey().startsWith("vid-")) {
                    continue;
                }
                // substring(4) strips the vid- prefix, leaving the time part as the map key.
                videoFiles.put(entry.getKey().substring(4), entry.getValue().toString());
            }
        }


        /**
         * Checks the cache first. On a miss, Drive is listed only when no cached time part sorts
         * after the requested one. Example: with cached keys t1 < t3, asking for t2 between them
         * returns null without a request, while asking for t4 after t3 lists new files and looks
         * again.
         */
        private synchronized String getOrLoadVideoFileId(Context context, String timeStamp) throws FolderNotFoundException {
            Log2.rootTree.d("+++ get or load video file %s", timeStamp);
            String fileId = getOrPrefsVideoFileId(context, timeStamp);
            if (fileId == null) {
                String timePart = CameraUtils.getTimeStampTimePart(timeStamp);
                // load content only if no timeStamp greater exists
                if (videoFiles != null && videoFiles.higherKey(timePart) == null) {
                    // The non-null test above always passes here, because getOrPrefsVideoFileId
                    // has already loaded the map from preferences.
                    loadContentFromGDrive(context);
                    fileId = foundVideoFileIdByTimeStamp(timeStamp);
                }
            }
            return fileId;
        }

        /**
         * Cache-only lookup that fills the map from preferences on first use and never contacts
         * Drive.
         */
        private synchronized String getOrPrefsVideoFileId(Context context, String timeStamp) {
            Log2.rootTree.d("+++ get or prefs video file %s", timeStamp);

            // load video files if needed
            if (videoFiles == null) {
                loadContentFromPreferences(context);
            }

            return foundVideoFileIdByTimeStamp(timeStamp);
        }

        // internals

        private DayFolder(String dayName, String dayFolderId) {
            this.dayName = dayName;
            this.dayFolderId = dayFolderId;
            this.lastContentUpdate = 0;
            this.videoFiles = null;
        }

        /**
         * Resets to the unloaded state. With its file deleted, the next reload finds nothing, and
         * lastContentUpdate of 0 makes the next listing a full one.
         */
        private synchronized void forgetContent(Context context) {
            Log2.rootTree.d("Forgetting content of day folder %s", dayName);
            videoFiles = null;
            lastContentUpdate = 0;
            deletePreferenceFile(context, MONITOR_PREFS_GDRIVE_LOADER_DAY_PREFIX + dayFolderId);
        }
    }


    /**
     * Removes a preference file completely. API 24 and later delete it directly; older versions
     * clear its contents with a synchronous commit, then delete the XML file from the app's
     * shared_prefs directory.
     */
    private void deletePreferenceFile(Context context, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(name);
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // Uses commit rather than apply, so the cleared state is written before the file is
            // deleted below.
            prefs.edit().clear().commit();
            File sharedPreferencesFile = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
            sharedPreferencesFile.delete();
        }
    }

}
