/*
 * Writes camera events as semicolon-separated lines into day-based log files and uploads them to
 * Firebase Storage on request. runDeleteJob removes files named in a JSON request. runUploadJob
 * moves to the shared executor, prunes unknown or expired files, and uploads the remaining recent
 * ones strictly one after another, each completion starting the next. The per-camera preference
 * latestServerEventLog links successive runs. When the chain ends, the monitor is notified through
 * NetWheel.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogUploader extends BaseLogWriter {
    /**
     * Lazily created singleton: getInstance builds it once under the class lock, and later calls
     * return the same object whatever Context they pass.
     */
    private static EventLogUploader instance;

    public static EventLogUploader getInstance(Context ctx) {
        if (instance==null) {
            synchronized (EventLogUploader.class) {
                if (instance==null) {
                    instance = new EventLogUploader(ctx);
                }
            }
        }
        return instance;
    }

    private EventLogUploader(Context appContext) {
        // Files go in the LogsEvents directory, named through the %s.log pattern, with the
        // configured history length in days passed to the base writer.
        super(appContext, "LogsEvents", "%s.log", AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS());
    }

    private static int compareFileNames(File f1, File f2) {
        return f1.getName().compareTo(f2.getName());
    }


    @Override
    public void writeHeader() {
    }

    /**
     * A full timestamp is cut to its time part, a time-only value is kept, and anything else
     * becomes the current HHmmss. With time 123045, type 1, level 2 and content a and b, the line
     * is 123045;1;2;a;b. With no content it is 123045;1;2.
     */
    public synchronized void writeEvent(String timestamp, byte type, byte level, String... content) {
        if (AppConfig.PATTERN_TIMESTAMP.matcher(timestamp).matches()) {
            timestamp = CameraUtils.getTimeStampTimePart(timestamp);
        } else if (!AppConfig.PATTERN_TIME_TIMESTAMP.matcher(timestamp).matches()) {
            SimpleDateFormat fmtTime = new SimpleDateFormat("HHmmss", Locale.US);
            timestamp = fmtTime.format(new Date());
        }
        String s = "";
        for (String cont : content) {
            s += ";"+cont;
        }
        writeToFile(timestamp+";"+type+";"+level+s);
    }

    /**
     * Stamps the event with the current local time as HHmmss in the US locale.
     */
    public synchronized void writeEvent(byte type, byte level, String... content) {
        SimpleDateFormat fmtTime = new SimpleDateFormat("HHmmss", Locale.US);
        String timestamp = fmtTime.format(new Date());
        writeEvent(timestamp, type, level, content);
    }



    /**
     * Expects a "list" array of file names without the .log extension. A missing list aborts the
     * job, while entries that cannot be read are skipped one by one.
     */
    public void runDeleteJob(JSONObject request) {
        JSONArray arr;
        try {
            arr = request.getJSONArray("list");
        } catch (JSONException e) {
            Log2.rootTree.e("Wrong list format of event logs to delete");
            return;
        }

        for (int i=0; i<arr.length(); i++) {
            String filename;
            try {
                filename = arr.getString(i);
            } catch (JSONException e) {
                continue;
            }
            // Rejects any name with a directory part, since it must equal its own last path
            // segment. It also rejects any name that fails the event log pattern once .log is
            // appended.
            if (filename == null || !filename.equals(new File(filename).getName())
                    || !AppConfig.EVENT_LOG_FILE_PATTERN.matcher(filename + ".log").matches()) {
                Log2.rootTree.e("Wrong name of event log to delete: %s", filename);
                continue;
            }
            deleteLogFile(filename);
            Log2.rootTree.d("Event log file %s deleted", filename);
        }
    }

    /**
     * Returns at once; the scan and the uploads run on the shared BaseLogWriter executor.
     */
    public void runUploadJob(final String monitorId) {
        executor.execute(() -> doRunUploadJob(monitorId));
    }

    private void doRunUploadJob(String monitorId) {
        AppSettings appSettings = AppSettings.getInstance(appContext);
        final String userId = appSettings.getUserId();
        final String cameraId = appSettings.getCameraId();
        if (userId == null || cameraId == null || monitorId == null) {
            Log2.rootTree.e("Cannot upload logs: userId, cameraId or monitorId is null");
            return;
        }

        SharedPreferences prefs = appContext.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
        // Day stamp of the newest file the server confirmed, empty if none yet. Every day stamp
        // compares as at least empty, so on a first run all kept files qualify.
        String latestServerEventLog = prefs.getString("latestServerEventLog", "");


        File[] files = dir.listFiles();
        if (files==null) {
            return;
        }
        Arrays.sort(files, (f1, f2) -> compareFileNames(f1,f2));

        List<File> filesToUpload = new ArrayList<>();
        for (File file : files) {
            String filename = file.getName();
            if (!AppConfig.EVENT_LOG_FILE_PATTERN.matcher(filename).matches()) {
                file.delete(); // unknown file in this dir, delete it
                continue;
            }
            String d = CameraUtils.getDayTimeStampFromString(filename);
            // Files whose day cannot be parsed, or whose age reaches the limit, are deleted
            // without upload. For example, with a 7-day limit a file exactly 7 days old is
            // removed.
            if (d == null || CameraUtils.getTimeStampAgeInDays(d) >= AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS()) {
                file.delete(); // too old, remove without upload
                continue;
            }
            // The >= test sends the file of the already-recorded day again, together with every
            // later day.
            if (d.compareTo(latestServerEventLog)>=0) {
                filesToUpload.add(file);
            }
        }

        // start uploading
        uploadLogs(userId, monitorId, cameraId, filesToUpload, 0);
    }


    /**
     * Uploads file number iterator to userId/cameraId/LogsEvents/filename. The completion handler
     * calls back here with iterator + 1, so only one upload runs at a time, and reaching the list
     * size ends the chain.
     */
    private void uploadLogs(String userId, String monitorId, String cameraId, List<File> filesToUpload, int iterator) {
        if (iterator>=filesToUpload.size()) {       // upload done
            Log2.rootTree.d("All event logs uploaded");
            uploadDone(cameraId, monitorId);
            return;
        }

        File file = filesToUpload.get(iterator);
        String filename = file.getName();
        Uri uri = Uri.fromFile(file);
        Log2.rootTree.d("Uploading event logfile %s", filename);
        UploadTask upload = FirebaseStorage.getInstance().getReference().child(userId).child(cameraId).child("LogsEvents").child(filename)
                .putFile(uri);
        ExecutorService executor = BaseLogWriter.executor;
        OnCompleteListener listener = task -> handleLogUploaded(cameraId, filename, userId, monitorId, filesToUpload, iterator, task);
        upload.addOnCompleteListener(executor, listener);
    }

    private void handleLogUploaded(String cameraId, String filename, String userId, String monitorId, List<File> filesToUpload, int iterator, Task task) {
        if (task.isSuccessful()) {
            SharedPreferences prefs = appContext.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            String newLatest = CameraUtils.getDayTimeStampFromString(filename);
            if (newLatest != null) {
                String latest = prefs.getString("latestServerEventLog", "");
                if (latest==null) latest = "";
                // The marker only advances on success, and only forward. A failed upload is
                // logged, yet the chain still moves on.
                if (newLatest.compareTo(latest)>0) {    // this new log file is later than the latest logged before
                    prefs.edit().putString("latestServerEventLog", newLatest).apply();
                }
            }

        } else {
            Log2.rootTree.e("Error uploading event log to server: %s", CameraUtils.getErrorMessage(task));
        }

        uploadLogs(userId, monitorId, cameraId, filesToUpload, iterator+1);
    }

    /**
     * Sent once the chain ends, even if uploads failed or the list was empty. The message carries
     * timeToLive 0 plus the camera and monitor ids.
     */
    private void uploadDone(String cameraId, String monitorId) {
        // everything is uploaded, let's inform monitoring about it
        JSONObject msg = CameraUtils.jsonOf("objType","eventLogsReady");
        CameraUtils.jsonPut(msg, "timeToLive", 0);
        CameraUtils.jsonPut(msg, "cameraId", cameraId);
        CameraUtils.jsonPut(msg, "monitorId", monitorId);
        NetWheel.getInstance(appContext).sendToCallable("jsonForMonitorC", msg);
    }


}
