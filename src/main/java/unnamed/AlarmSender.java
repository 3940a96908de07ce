/*
 * Keeps a persistent queue of alarm jobs as JSON files in the app's AlarmsQueue directory and
 * uploads each job to Firebase, running at most two jobs at once in a fixed slot array. Callers
 * enqueue through send(), which posts to a dedicated handler thread; there AlarmQueue appends the
 * job to its last QueueFile, starting a new file once one holds 10 entries, and startSending scans
 * the files oldest first to fill free slots. Each slot first uploads its media file to Firebase
 * Storage unless the skip rule applies, then writes its alarm data to a Realtime Database node. A
 * stored slot is released: its entry is removed from its file, an emptied file is deleted, and the
 * search for the next job starts again. Upload and database callbacks hand their work back to the
 * handler thread, and failures are retried there after 5 seconds; nothing is sent until the
 * monitor versions have been loaded.
 */
package unnamed;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.renrotix.securitycamera.common.AppSettings;
import unnamed.AlarmDataCodec.AlarmData;
import unnamed.AlarmDataCodec.ImageAlarmData;
import unnamed.AlarmDataCodec.VideoAlarmData;
import unnamed.CameraStorage.MonitorVersions;

/**
 * The queue files are what keep jobs across restarts. The slot array holds only the jobs currently
 * being uploaded and is rebuilt from the files by startSending.
 */
public class AlarmSender  {
    //An important information is stored in alarm data queue files.

    public abstract class Slot {
        /**
         * Type codes chosen in employSlot. Only a job whose "type" is "v" becomes TYPE_VIDEO; any
         * other value, or none, becomes TYPE_IMAGE.
         */
        private static final int TYPE_IMAGE = 1;
        private static final int TYPE_VIDEO = 2;
        /**
         * Identifies the job. startSending matches it to skip jobs already held by another slot,
         * and releaseSlot uses it to find the entry to delete from the queue file.
         */
        final String timeStamp;
        final int type;
        /**
         * The queue file the job was read from, kept so that releaseSlot can remove the entry from
         * that same file.
         */
        private final QueueFile fileContent;
        private Slot(QueueFile fileContent, String timeStamp, int type) {
            this.fileContent = fileContent;
            this.timeStamp = timeStamp;
            this.type = type;
        }
    }

    /**
     * A v2 job. Only the alarm directory is queued, so the alarm data is read from the alarm data
     * file in that directory each time it is needed.
     */
    public class DirSlot extends Slot {
        private final String dirPath;
        private DirSlot(QueueFile fileContent, String timeStamp, String dirPath, int type) {
            super(fileContent, timeStamp, type);
            this.dirPath = dirPath;
        }
    }

    /**
     * A v1 job. The alarm data travels inside the queue entry and is rebuilt in employSlot as
     * VideoAlarmData or ImageAlarmData according to type; storeAlarmData1 casts it back on the
     * same rule.
     */
    public class ImageSlot extends Slot {
        private final String alarmFilePath;
        private final AlarmData alarmData;
        private ImageSlot(QueueFile fileContent, String timeStamp, String alarmFilePath, AlarmData alarmData, int type) {
            super(fileContent, timeStamp, type);
            this.alarmFilePath = alarmFilePath;
            this.alarmData = alarmData;
        }
    }


    /**
     * One JSON file holding an array of job entries. The array is a lazily loaded cache, and every
     * change rewrites the whole file from it.
     */
    public class QueueFile {
        private final File file;
        /**
         * Null means not loaded yet, or dropped by close(); each accessor reloads it from the file
         * before use.
         */
        private JSONArray array;

        /**
         * Create file and write first queue entry
         * @param dir
         * @param timeStamp
         */
        private QueueFile(File dir, String timeStamp, String alarmImagePath, AlarmData alarmData, boolean isVideo) {
            // AlarmQueue sorts files by name when it reloads the directory, so this generated name
            // decides where the file sits in the sending order after a restart.
            String filename = CameraUtils.getUniqueTimeStamp()+".json";
            file = new File(dir, filename);
            Object[] filenameD = new Object[] {file.getAbsolutePath()};
            Log2.rootTree.d("Created new file %s", filenameD);
            array = new JSONArray();
            // The first entry is written at once, so the file exists on disk holding one job
            // before AlarmQueue adds it to its list.
            addNewData(timeStamp, alarmImagePath, alarmData, isVideo);
        }

        /**
         * Wrap an existing file, its content is loaded later when needed
         * @param f
         */
        private QueueFile(File f) {
            this.file = f;
            array = null;
        }

        /**
         * Add a queue entry. For v1 alarms the path is an image path stored with alarm data,
         * for v2 alarms (alarmData is null) the path is the alarm directory.
         * @param timeStamp
         * @param alarmImagePath
         * @param alarmData
         */
        private void addNewData(String timeStamp, String alarmImagePath, AlarmData alarmData, boolean isVideo) {
            // If loading fails because the file is unreadable or not a JSON array, an empty array
            // is used instead, and the flush below overwrites the file with only the new entry.
            if (array == null) {
                try {
                    loadArray();
                } catch (QueueException e) {
                    //create a new array assuming it's an empty file
                    array = new JSONArray();
                }
            }
            JSONObject json = new JSONObject();
            // employSlot tells the two entry shapes apart by the presence of "imagePath". Example
            // v2 entry: {"dirPath": dir, "timeStamp": t, "type": "i"}; a v1 video entry instead
            // carries "imagePath", "alarmData" and "type": "v".
            if (alarmData == null) {
                CameraUtils.jsonPut(json, "dirPath", alarmImagePath);
            } else {
                CameraUtils.jsonPut(json, "imagePath", alarmImagePath);
                CameraUtils.jsonPut(json, "alarmData", alarmData.getJSON());
            }
            CameraUtils.jsonPut(json, "timeStamp", timeStamp);
            CameraUtils.jsonPut(json, "type", isVideo ? "v" : "i");
            array.put(json);
            // Written straight to disk so that a queued job survives a process restart.
            flushArray();
        }

        /**
         * Frees only the in-memory copy. The file stays in the queue, and the next access reloads
         * it.
         */
        private void close() {
            array = null;
        }

        /**
         * Replaces the file content with the whole array. A write error is only logged, and the
         * in-memory array keeps the change.
         */
        private void flushArray() {
            if (array != null) {
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(file));
                    writer.write(array.toString());
                    writer.flush();
                } catch (IOException ignored) {
                    Object[] filenameD = new Object[] {file.getName()};
                    Log2.rootTree.e("Cannot write to file %s", filenameD);
                } finally {
                    // Errors on close are ignored; the write outcome was already handled above.
                    try { if (writer != null) { writer.close(); } } catch (IOException ignored) {}
                }
            }
        }

        private JSONArray getArray() throws QueueException {
            if (array == null) {
                loadArray();
            }
            return array;
        }

        /**
         * Example: a file with 10 entries gives 10 >= 10, so it counts as full and AlarmQueue
         * starts a new file for the next job.
         */
        private boolean isArrayFull() throws QueueException {
            if (array == null) {
                loadArray();
            }
            return array.length() >= MAX_RECORDS_PER_FILE;
        }

        /**
         * Read errors and JSON errors both become QueueException. AlarmQueue reacts by deleting
         * the file, while addNewData reacts by starting an empty array.
         */
        private void loadArray() throws QueueException {
            try {
                String arrayString = CameraUtils.readTextFromFile(file);
                array = new JSONArray(arrayString);
            } catch (IOException|JSONException e) {
                Object[] filenameD = new Object[] {file.getName()};
                Log2.rootTree.e(e, "Error loading array from file %s", filenameD);
                throw new QueueException("Error loading array from file "+file.getName());
            }
        }

        /**
         * Does nothing when the array is not loaded. JSONArray.remove shifts the later entries
         * down one index.
         */
        private void removeArrayIndex(int i) {
            if (array != null) {
                array.remove(i);
                flushArray();
            }
        }

        /**
         * Removes only the first object whose "timeStamp" equals the argument and then stops.
         * Non-object entries are skipped, and if nothing matches the file is left unchanged.
         */
        private void removeFromArray(String timeStamp) throws QueueException {
            if (array == null) {
                loadArray();
            }
            for (int i=0; i<array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    String t = json.optString("timeStamp");
                    if (timeStamp.equals(t)) {
                        Object[] idD = new Object[]{timeStamp};
                        Log2.rootTree.d("Removing job %s from array", idD);
                        removeArrayIndex(i);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Thrown when a queue file cannot be read or parsed. Every catch in this class ends with that
     * file being deleted or replaced.
     */
    public static class QueueException extends Exception {
        private QueueException(String msg) {
            super (msg);
        }
    }


    /**
     * Ordered list of QueueFiles that mirrors the directory. New jobs go into the last file, and
     * startSending reads from the first, so older jobs are offered first.
     */
    public class AlarmQueue {
        private final File dir;
        private final List<QueueFile> list;
        private AlarmQueue(Context c) {
            // The queue lives in app-private storage. A failure to create it is reported, but
            // construction continues.
            dir = new File(c.getFilesDir(), "AlarmsQueue");

            if (!dir.isDirectory()) {
                if (!dir.mkdir()) {
                    ErrorReporter.report("Cannot create dir AlarmsQueue");
                }
            }
            File[] files = dir.listFiles();
            // A null listing is treated as an empty queue, so the sender still starts.
            if (files == null) {
                ErrorReporter.report("Cannot list files in dir AlarmsQueue");
                files = new File[0];
            }
            //sort file names by timestamp
            Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));

            list = new ArrayList<>();
            // Files are only wrapped here; their content is read on first use.
            for (File f : files) {
                list.add(new QueueFile(f));
            }
        }



        /**
         * Add a job to the last queue file, or to a new file if there is none or it is full
         * @param timeStamp
         * @param alarmImagePath
         * @param alarmData
         * @param isVideo
         */

        private void addNewData(String timeStamp, String alarmImagePath, AlarmData alarmData, boolean isVideo) {
            // -1 when the list is empty, which means a first file has to be created.
            int lastFileIndex = list.size() - 1;
            QueueFile currentQueueFile;
            if (lastFileIndex < 0) {
                createNewFile(timeStamp, alarmImagePath, alarmData, isVideo);
            } else {
                currentQueueFile = list.get(lastFileIndex);
                try {
                    // isArrayFull loads the file when needed; a file that cannot be read lands in
                    // the catch below.
                    boolean isFull = currentQueueFile.isArrayFull();
                    if (isFull) {
                        // Only the cache of the full file is dropped. The file stays in the list
                        // and on disk, so its jobs are still sent.
                        currentQueueFile.close();
                        createNewFile(timeStamp, alarmImagePath, alarmData, isVideo);
                    } else {
                        currentQueueFile.addNewData(timeStamp, alarmImagePath, alarmData, isVideo);
                    }
                } catch (QueueException e) {
                    // The unreadable last file is deleted together with any jobs in it, and the
                    // add is retried. Each round removes one file, so the recursion ends at the
                    // latest when the list is empty and a new file is created.
                    deleteFile(currentQueueFile);
                    addNewData(timeStamp, alarmImagePath, alarmData, isVideo);
                }
            }
        }



        /**
         * Appended at the end so that it becomes the target of the following adds and is read
         * after all older files.
         */
        private QueueFile createNewFile(String timeStamp, String alarmImagePath, AlarmData alarmData, boolean isVideo) {
            QueueFile newQueueFile = new QueueFile(dir, timeStamp, alarmImagePath, alarmData, isVideo);
            list.add(newQueueFile);
            return newQueueFile;
        }


        /**
         * The file leaves the list even if delete() fails. Such a file stays on disk and is listed
         * again when a new AlarmQueue is built.
         */
        private void deleteFile(QueueFile qf) {
            if (!qf.file.delete()) {
                Object[] filenameD = new Object[]{qf.file.getName()};
                Log2.rootTree.e("Cannot delete file %s", filenameD);
            }
            list.remove(qf);
        }

        private QueueFile getFileContent(int index) {
            return list.get(index);
        }

        /**
         * Called after a job finishes. The file is deleted once its last entry is gone, and it is
         * also deleted if it can no longer be read.
         */
        private void removeFromArray(QueueFile qf, String timeStamp) {
            try {
                qf.removeFromArray(timeStamp);
                //if the file is now empty, delete it
                if (qf.getArray().length()==0) {
                    deleteFile(qf);
                }
            } catch (QueueException e) {
                deleteFile(qf);
            }
        }

        private int size() {
            return list.size();
        }
    }

    private final String userId;
    private final String cameraId;
    private final MonitorVersions monitorsVersions;
    private final FirebaseStorage fbStorage;
    private final AlarmQueue files;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Number of parallel jobs. A null element of slots marks a free slot.
     */
    private final int MAX_PARALEL_STREAMS = 2;
    private final Slot[] slots = new Slot[MAX_PARALEL_STREAMS];
    /**
     * Entries per queue file before AlarmQueue starts a new one.
     */
    private final int MAX_RECORDS_PER_FILE = 10;
    /**
     * Retry delay for failed uploads and writes; postDelayed takes milliseconds, so 5 * 1000 =
     * 5000.
     */
    private final int REPEAT_INTERVAL_SECONDS = 5;

    /**
     * AlarmSender works as queue-file sender.
     * Jobs are stored in files using AlarmQueue, which takes care of saving new jobs to json files.
     * To call AlarmSender, add queue objects in send().
     * @param c
     */
    public AlarmSender(Context c, MonitorVersions monitorsVersions) {
        // The user and camera ids are read once. They prefix every Storage path
        // (userId/cameraId/file) and every database path under alarms.
        AppSettings appSettings = AppSettings.getInstance(c);
        userId = appSettings.getUserId();
        cameraId = appSettings.getCameraId();
        this.monitorsVersions = monitorsVersions;
        fbStorage = FirebaseStorage.getInstance();
        Arrays.fill(slots, null);

        // The directory is listed on the caller's thread, before the handler thread exists, so no
        // posted task can touch the list yet.
        files = new AlarmQueue(c);

        handlerThread = new HandlerThread("cz.renrotix.securitycamera.camera.AlarmSender");
        handlerThread.start();
        // Every queue and slot change runs on this handler's looper thread.
        handler = new Handler(handlerThread.getLooper());

        // Picks up jobs left in the files from earlier runs. startSending returns early if the
        // monitor versions are not loaded yet.
        handler.post(this::startSending);
    }

    public void quit() {
        // quitSafely still delivers messages that are already due but drops delayed ones, such as
        // pending retries. Unsent jobs remain in the queue files.
        handlerThread.quitSafely();
    }

    private boolean isHandlerAlive(Handler h) {
        // False when the handler is null or its looper thread has ended. Callbacks check this
        // before posting, so nothing is posted to a stopped thread.
        return ((h != null) && (h.getLooper().getThread().isAlive()));
    }

    /**
     * Compares the timestamp strings lexicographically: true only when getStoringRtdb158 is set
     * and the slot's timestamp sorts at or after it.
     */
    private boolean canStoreImageToMediaPath(Slot slot) {
        return ((monitorsVersions.getStoringRtdb158()!=null) && (slot.timeStamp.compareTo(monitorsVersions.getStoringRtdb158())>=0));
    }

    public void send(String timeStamp, String alarmImagePath, boolean isVideo) {
        Object[] timeStampD = new Object[]{timeStamp};
        Log2.rootTree.d("+++ sending alarm %s using version 2", timeStampD);
        // The path given here is stored under "dirPath" because alarmData is null, which makes it
        // a v2 job.
        send(timeStamp, alarmImagePath, null, isVideo);
    }

    public void send(String timeStamp, String alarmDirPath, AlarmData alarmData, boolean isVideo) {
        //add data to queue
        handler.post(() -> {
            // Runs on the handler thread, so enqueueing never races with startSending or slot
            // release; send() itself returns at once.
            files.addNewData(timeStamp, alarmDirPath, alarmData, isVideo);
            Object[] timeStampD = new Object[]{timeStamp, Thread.currentThread().getId()};
            Log2.rootTree.d("Queued new job for timeStamp %1$s, thread %2$d", timeStampD);
            // Tries to run the new job at once; if both slots are busy, it stays in its file until
            // a slot is released.
            startSending();
        });
    }

    /**
     * Finds a job and employs it into slot. If empty slot cannot be found, finish.
     */
    private void startSending() {
        // The skip and path rules read the monitor versions, so jobs wait in their files until a
        // later send() or slot release calls this again after loading.
        if ((monitorsVersions.isMonitorsVersionsNeverLoaded()) || (files.size()==0)) {
            return;
        }
        // The search starts at the lowest free slot.
        int emptySlotIndex = getEmptySlot(0);
        if (emptySlotIndex<0) {
            Log2.rootTree.d("No empty slots for jobs");
            return;
        } else {
            Object[] emptySlotIndexD = new Object[]{emptySlotIndex};
            Log2.rootTree.d("Finding job for slot no. %d", emptySlotIndexD);
        }
        // Files are scanned in list order and their entries in array order, so the oldest queued
        // jobs are taken first.
        for (int i=0; i<files.size(); i++) {
            QueueFile jobFile = files.getFileContent(i);
            JSONArray jobList;
            try {
                jobList = jobFile.getArray();
            } catch (QueueException e) {
                //Exception occurs, when file is broken. Then delete such file.
                files.deleteFile(jobFile);
                //the next file has moved to this index
                i--;
                continue;
            }
            Object[] filenameD = new Object[]{jobFile.file.getName(), jobList.length()};
            Log2.rootTree.d("Checking file %1$s: remaining %2$d jobs", filenameD);
            // The label lets the slot check below skip straight to the next entry.
            jobs: for (int j=0; j<jobList.length(); j++) {
                JSONObject job = jobList.optJSONObject(j);
                if (job == null) {
                    ErrorReporter.report("Error loading json object from array at position "+j);
                    // An entry that is not a JSON object is reported, and the whole search ends
                    // here without filling further slots.
                    return;
                } else {
                    //check if job is not being executed now by other slot
                    String jobTimeStamp = job.optString("timeStamp");
                    for (int k = 0; k < MAX_PARALEL_STREAMS; k++) {
                        // A job whose timestamp is already held by another slot is skipped, so the
                        // same entry is never uploaded twice at once.
                        if ((emptySlotIndex != k) && (slots[k] != null) && (slots[k].timeStamp.equals(jobTimeStamp))) {
                            Object[] timestampD = new Object[]{slots[k].timeStamp};
                            Log2.rootTree.d("Skipping job timeStamp %s, which is already sending", timestampD);
                            //continue to other queue entries
                            continue jobs;
                        }
                    }

                    //found some ready job for sending at position j! Employ the job and continue searching for another jobs
                    employSlot(emptySlotIndex, jobTimeStamp, jobFile, job);
                    //now get empty slot index
                    emptySlotIndex++;
                    // Looks for the next free slot after the one just filled. Example: slot 0
                    // filled and slot 1 busy gives -1, which ends the search.
                    emptySlotIndex = getEmptySlot(emptySlotIndex);
                    if (emptySlotIndex < 0) {
                        Log2.rootTree.d("No more empty queue slots for sending jobs");
                        return;
                    } else {
                        Object[] emptySlotIndexD = new Object[]{emptySlotIndex};
                        Log2.rootTree.d("Continue with finding jobs, slot no. %d", emptySlotIndexD);
                    }
                }
            }
        }
        // Reached only when every file was scanned while a slot was still free.
        Log2.rootTree.d("No more jobs to send");
    }

    /**
     * Returns the first null slot at or after index, or -1. Example: slots [busy, null] with index
     * 0 gives 1.
     */
    private int getEmptySlot(int index) {
        for (int g=index; g<MAX_PARALEL_STREAMS; g++) {
            if (slots[g] == null) {
                return g;
            }
        }
        return -1;
    }

    /**
     * Builds the slot from a queue entry and starts its upload chain. An entry with "imagePath"
     * becomes an ImageSlot (v1); any other entry becomes a DirSlot (v2).
     */
    private void employSlot(int slotIndex, String timeStamp, QueueFile fileContent, JSONObject job) {
        Object[] index_timeStamp = new Object[]{slotIndex, timeStamp};
        Log2.rootTree.d("Employing slot %1$d with job %2$s", index_timeStamp);

        if (job.has("imagePath")) {
            //v1 job
            String alarmFilePath = job.optString("imagePath");
            AlarmData alarmData;
            int type;
            // Only "v" selects the video data class; any other value is read as an image job.
            if ("v".equals(job.optString("type"))) {
                alarmData = new VideoAlarmData(job.optJSONObject("alarmData"));
                type = Slot.TYPE_VIDEO;
            } else {
                alarmData = new ImageAlarmData(job.optJSONObject("alarmData"));
                type = Slot.TYPE_IMAGE;
            }
            slots[slotIndex] = new ImageSlot(fileContent, timeStamp, alarmFilePath, alarmData, type);
        } else {
            //v2 job
            String dirPath = job.optString("dirPath");
            int type = "v".equals(job.optString("type")) ? Slot.TYPE_VIDEO : Slot.TYPE_IMAGE;
            slots[slotIndex] = new DirSlot(fileContent, timeStamp, dirPath, type);
        }

        storeAlarmMedia(slotIndex);
    }


    private void storeAlarmMedia(int slotIndex) {
        Slot slot = slots[slotIndex];
        // The slot class decides between the v1 and v2 upload paths. Retries come back here, so
        // the decision is made again on each attempt.
        if (slot instanceof ImageSlot) {
            storeAlarmMediaVer1(slotIndex);
        } else {
            storeAlarmMediaVer2(slotIndex);
        }
    }

    private void storeAlarmMediaVer1(int slotIndex) {
        ImageSlot slot = (ImageSlot)slots[slotIndex];
        //check, if the alarm media should NOT be stored to firebase
        if ((slot.alarmData.isStoreNotFb())&&
                ((slot.type != Slot.TYPE_IMAGE) || (canStoreImageToMediaPath(slot)))) {
            // The media upload is skipped when isStoreNotFb is set and the job is either a video
            // or an image that qualifies for the media path. An image that does not qualify is
            // still uploaded, even with isStoreNotFb.
            Log2.rootTree.d("Skipping storing media to fb");
            storeAlarmData1(slotIndex);
            return;
        }

        //store the media to fb
        //it may be an image or a video
        String alarmImagePath = slot.alarmFilePath;
        File alarmImageFile = new File(slot.alarmFilePath);
        // A missing media file is treated as already uploaded, and the job moves on to the data
        // step instead of failing.
        if (!alarmImageFile.exists()) {
            Object[] pathD = new Object[]{slot.alarmFilePath};
            Log2.rootTree.e("Can't find an image at path %s, it was probably already sent.", pathD);
            storeAlarmData1(slotIndex);
            return;
        }
        Uri file = Uri.fromFile(alarmImageFile);
        String fileName = file.getLastPathSegment();

        // The Storage object is named after the file's last path segment and placed under
        // userId/cameraId/.
        StorageReference itemRef = fbStorage.getReference().child(userId+"/"+cameraId+"/"+fileName);
        Object[] fileNameStorageRefThread = new Object[]{fileName, itemRef.getPath(), Thread.currentThread().getId()};
        Log2.rootTree.d("Storing alarm v1 media %1$s to %2$s, thread %3$d", fileNameStorageRefThread);


        // The upload is asynchronous. The listeners take no executor, so the Tasks API runs them
        // on the main thread, and they hand their work back to the handler thread.
        UploadTask uploadTask = itemRef.putFile(file);
        uploadTask.addOnFailureListener(e -> {
            onMediaVer1Failed(alarmImagePath, slotIndex, e);
        });
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            startMediaVer1(alarmImagePath, slotIndex, taskSnapshot);
        });
    }


    private void storeAlarmMediaVer2(int slotIndex) {
        DirSlot slot = (DirSlot)slots[slotIndex];
        //load alarm data and decide, if the alarmImage should be stored to fb or only imageS to db
        AlarmData alarmData;
        // The v2 alarm data is read from the alarm directory first. If it is missing or invalid,
        // releaseSlot drops the queue entry, so the job is abandoned rather than retried.
        JSONObject json = readAlarmDataFromSlotVer2(slot);
        if (json == null) {
            //no operation with this slot, let's free it
            releaseSlot(slotIndex);
            return;
        } else {
            alarmData = new AlarmData(json);
        }

        if ((alarmData.isStoreNotFb()) &&
                ((slot.type != Slot.TYPE_IMAGE) || (canStoreImageToMediaPath(slot)))) {
            // Same skip rule as the v1 path: a video, or a qualifying image, with isStoreNotFb set
            // goes straight to the data step.
            Log2.rootTree.d("Skipping storing media to fb");
            storeAlarmData2(slotIndex);
            return;
        }

        //store the media to fb
        //not sure whether it is an image or a video - let's decide base on queue slot type
        String alarmMediaFileName;
        // v2 media file names are derived from the timestamp, with one naming rule for images and
        // another for videos.
        if (slot.type == Slot.TYPE_IMAGE) {
            alarmMediaFileName = CameraUtils.getAlarmImageSFileName(slot.timeStamp);
        } else {
            alarmMediaFileName = CameraUtils.getAlarmVideoFileName(slot.timeStamp, false);
        }
        File alarmMediaFile = new File(slot.dirPath, alarmMediaFileName);
        if (!alarmMediaFile.exists()) {
            Object[] pathD = new Object[]{alarmMediaFile.getPath()};
            // As in v1, a missing file is taken as already sent, and only the data is written.
            Log2.rootTree.e("Can't find an alarm media file %s, it was probably already sent", pathD);
            storeAlarmData2(slotIndex);
            return;
        }
        Uri file = Uri.fromFile(alarmMediaFile);
        // The derived file name is also used as the Storage object name.
        StorageReference itemRef = fbStorage.getReference().child(userId+"/"+cameraId+"/"+alarmMediaFileName);
        Object[] fileNameStorageRefThread = new Object[]{alarmMediaFileName, itemRef.getPath(), Thread.currentThread().getId()};
        Log2.rootTree.d("Storing alarm v2 media %1$s to %2$s, thread %3$d", fileNameStorageRefThread);

        UploadTask uploadTask = itemRef.putFile(file);
        uploadTask.addOnFailureListener(e -> {
            onMediaVer2Failed(alarmMediaFileName, slotIndex, e);
        });
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            startMediaVer2(alarmMediaFileName, slotIndex, taskSnapshot);
        });
    }


    /**
     * Upload of the media failed, schedule a repeated attempt on the handler thread
     * @param alarmImagePath
     * @param slotIndex
     * @param e
     */
    private void onMediaVer1Failed(String alarmImagePath, int slotIndex, Exception e) {
        // Once the handler thread has ended, the failure is dropped. The slot stays occupied in
        // memory, while the entry remains in its queue file.
        if (!isHandlerAlive(handler)) return;

        Object[] repeatDelayedErrorMsg = new Object[]{alarmImagePath, REPEAT_INTERVAL_SECONDS, e.getMessage()};
        Log2.rootTree.e("Storing of alarm media %1$s failed (will repeat in %2$d sec): %3$s", repeatDelayedErrorMsg);
        // The retry reruns the whole media step for the slot, rechecking the skip rule and the
        // file's existence; the path is only passed on for logging.
        handler.postDelayed(() -> retryMediaVer1(alarmImagePath, slotIndex), REPEAT_INTERVAL_SECONDS*1000);
    }


    /**
     * Upload of the media failed, schedule a repeated attempt on the handler thread
     * @param alarmMediaFileName
     * @param slotIndex
     * @param e
     */
    private void onMediaVer2Failed(String alarmMediaFileName, int slotIndex, Exception e) {
        if (!isHandlerAlive(handler)) return;
        Object[] repeatDelayedErrorMsg = new Object[]{alarmMediaFileName, REPEAT_INTERVAL_SECONDS, e.getMessage()};
        Log2.rootTree.e("Storing of alarm media %1$s failed (will repeat in %2$d sec): %3$s", repeatDelayedErrorMsg);
        handler.postDelayed(() -> retryMediaVer2(alarmMediaFileName, slotIndex), REPEAT_INTERVAL_SECONDS*1000);
    }


    /**
     * Upload of the media succeeded, continue on the handler thread
     * @param alarmImagePath
     * @param slotIndex
     */
    private void startMediaVer1(String alarmImagePath, int slotIndex, UploadTask.TaskSnapshot ignored) {
        if (!isHandlerAlive(handler)) return;

        // Reposted so that the data step and slot changes run on the handler thread rather than on
        // the listener's thread.
        handler.post(() -> onMediaVer1Stored(alarmImagePath, slotIndex));
    }


    /**
     * Upload of the media succeeded, continue on the handler thread
     * @param alarmMediaFileName
     * @param slotIndex
     */
    private void startMediaVer2(String alarmMediaFileName, int slotIndex, UploadTask.TaskSnapshot ignored) {
        if (!isHandlerAlive(handler)) return;

        handler.post(() -> onMediaVer2Stored(alarmMediaFileName, slotIndex));
    }

    private void onMediaVer1Stored(String alarmImagePath, int slotIndex) {
        Object[] fileNameThread = new Object[]{alarmImagePath, Thread.currentThread().getId()};
        Log2.rootTree.d("Alarm media stored %1$s, thread %2$d", fileNameThread);
        // The media is in Storage; next the alarm data is written to the database.
        storeAlarmData1(slotIndex);
    }

    private void onMediaVer2Stored(String alarmMediaFileName, int slotIndex) {
        Object[] fileNameThread = new Object[]{alarmMediaFileName, Thread.currentThread().getId()};
        Log2.rootTree.d("Alarm media stored %1$s, thread %2$d", fileNameThread);
        storeAlarmData2(slotIndex);
    }

    /**
     * Read alarmData.json from alarm directory.
     * Return null, if the alarm data cannot be found or loaded - this job cannot proceed further.
     * @param slot
     * @return
     */
    private JSONObject readAlarmDataFromSlotVer2(DirSlot slot) {
        File alarmDir = new File(slot.dirPath);
        // Returns null when the path is missing or is not a directory; the callers then release
        // the slot.
        if ((!alarmDir.exists()) || (!alarmDir.isDirectory())) {
            Object[] alarmDirPathD = new Object[]{slot.dirPath};
            Log2.rootTree.e("Cannot access dir %s, skipping alarm data upload, skipping job", alarmDirPathD);
            return null;
        }

        // The alarm data file name is derived from the job's timestamp.
        File alarmDataJsonFile = new File(alarmDir, CameraUtils.getAlarmDataFileName(slot.timeStamp));
        if (!alarmDataJsonFile.exists()) {
            Object[] alarmDataJsonFileD = new Object[]{slot.timeStamp};
            Log2.rootTree.e("Alarm data file not found for timeStamp %s, skipping job", alarmDataJsonFileD);
            return null;
        }
        JSONObject json;
        try {
            String xs = CameraUtils.readTextFromFile(alarmDataJsonFile);
            json = new JSONObject(xs);
        } catch (Exception e) {
            Object[] errMsgD = new Object[]{e.getMessage()};
            Log2.rootTree.e("Alarm data file is not valid JSON object: %s", errMsgD);
            return null;
        }
        return json;
    }

    /**
     * Writes v1 alarm data to alarms/userId/cameraId/kind/day/time, where the day and time parts
     * come from the timestamp. Images go to "media" with getHashMapRtdb158 when
     * canStoreImageToMediaPath is true, and otherwise to "images"; videos always go to "media".
     */
    private void storeAlarmData1(int slotIndex) {
        ImageSlot slot = (ImageSlot)slots[slotIndex];
        if (slot.type == Slot.TYPE_IMAGE) {
            ImageAlarmData alarmData = (ImageAlarmData)slot.alarmData;

            if (canStoreImageToMediaPath(slot)) {
                //store to media
                Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb158()).toString()};
                Log2.rootTree.d("Storing image to Rtdb media/%1$s, thread %2$d: %3$s", timeStampThreadData);

                // setValue replaces the node's content, so a retry after failure writes the same
                // data to the same node.
                FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("media").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                        .setValue(alarmData.getHashMapRtdb158())
                        .addOnSuccessListener(aVoid -> {
                            storeAlarmDataSuccess(slotIndex);
                        })
                        .addOnFailureListener(e -> {
                            storeAlarmDataFailure(slotIndex, e);
                        });
            } else {
                //store to images
                Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb()).toString()};
                Log2.rootTree.d("Storing image to Rtdb images/%1$s, thread %2$d: %3$s", timeStampThreadData);

                FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("images").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                        .setValue(alarmData.getHashMapRtdb())
                        .addOnSuccessListener(aVoid -> {
                            storeAlarmDataSuccess(slotIndex);
                        })
                        .addOnFailureListener(e -> {
                            storeAlarmDataFailure(slotIndex, e);
                        });
            }
        } else if (slot.type == Slot.TYPE_VIDEO) {
            VideoAlarmData alarmData = (VideoAlarmData)slot.alarmData;
            //store to media
            Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb()).toString()};
            Log2.rootTree.d("Storing video to Rtdb media/%1$s, thread %2$d: %3$s", timeStampThreadData);

            // Video data uses getHashMapRtdb, even though it goes to the "media" node.
            FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("media").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                    .setValue(alarmData.getHashMapRtdb())
                    .addOnSuccessListener(aVoid -> {
                        storeAlarmDataSuccess(slotIndex);
                    })
                    .addOnFailureListener(e -> {
                        storeAlarmDataFailure(slotIndex, e);
                    });
        }
    }

    /**
     * Same database layout as storeAlarmData1, but the alarm data is read again from the directory
     * because DirSlot does not keep it.
     */
    private void storeAlarmData2(int slotIndex) {
        DirSlot slot = (DirSlot) slots[slotIndex];
        //read alarm data
        JSONObject json = readAlarmDataFromSlotVer2(slot);
        // If the data file has disappeared since the media step, the job is dropped and the slot
        // released.
        if (json == null) {
            //no operation with this slot, let's free it
            releaseSlot(slotIndex);
            return;
        }

        //upload data
        if (slot.type == Slot.TYPE_IMAGE) {
            // Both the image and the video branch build their data object from the same JSON read
            // above.
            ImageAlarmData alarmData = new ImageAlarmData(json);

            if (canStoreImageToMediaPath(slot)) {
                //store to media
                Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb158()).toString()};
                Log2.rootTree.d("Storing image to Rtdb media/%1$s, thread %2$d: %3$s", timeStampThreadData);

                FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("media").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                        .setValue(alarmData.getHashMapRtdb158())
                        .addOnSuccessListener(aVoid -> {
                            storeAlarmDataSuccess(slotIndex);
                        })
                        .addOnFailureListener(e -> {
                            storeAlarmDataFailure(slotIndex, e);
                        });
            } else {
                //store to images
                Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb()).toString()};
                Log2.rootTree.d("Storing image to Rtdb images/%1$s, thread %2$d: %3$s", timeStampThreadData);

                FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("images").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                        .setValue(alarmData.getHashMapRtdb())
                        .addOnSuccessListener(aVoid -> {
                            storeAlarmDataSuccess(slotIndex);
                        })
                        .addOnFailureListener(e -> {
                            storeAlarmDataFailure(slotIndex, e);
                        });
            }
        } else if (slot.type == Slot.TYPE_VIDEO) {
            VideoAlarmData alarmData = new VideoAlarmData(json);
            //store to media
            Object[] timeStampThreadData = new Object[]{slot.timeStamp, Thread.currentThread().getId(), new JSONObject(alarmData.getHashMapRtdb()).toString()};
            Log2.rootTree.d("Storing video to Rtdb media/%1$s, thread %2$d: %3$s", timeStampThreadData);

            FirebaseDatabase.getInstance().getReference().child("alarms").child(userId).child(cameraId).child("media").child(CameraUtils.getTimeStampDayPart(slot.timeStamp)).child(CameraUtils.getTimeStampTimePart(slot.timeStamp))
                    .setValue(alarmData.getHashMapRtdb())
                    .addOnSuccessListener(aVoid -> {
                        storeAlarmDataSuccess(slotIndex);
                    })
                    .addOnFailureListener(e -> {
                        storeAlarmDataFailure(slotIndex, e);
                    });
        }
    }

    private void releaseSlot(int slotIndex) {
        // The entry is removed using the slot's fields before the slot is cleared. This also
        // deletes the queue file once it is empty.
        files.removeFromArray(slots[slotIndex].fileContent, slots[slotIndex].timeStamp);
        slots[slotIndex] = null;
        // Chains into the next job, so freeing a slot keeps the queue draining without a new
        // send().
        startSending();
    }

    /**
     * Alarm image data stored successfully.
     * Recycle the slot and start sending next queued alarm.
     * @param slotIndex
     */
    private void onSlotStored(int slotIndex) {
        // Logged here because releaseSlot clears the slot, and with it the timestamp.
        Object[] timeStampThreadD = new Object[]{slots[slotIndex].timeStamp, Thread.currentThread().getId()};
        Log2.rootTree.d("Alarm data with id %1$s stored, thread %2$d", timeStampThreadD);
        releaseSlot(slotIndex);
    }



    /**
     * Storing of alarm image data failed.
     * Scheduled repeated data attempt.
     * @param slotIndex
     * @param e
     */
    private void storeAlarmDataFailure(int slotIndex, Exception e) {
        if (!isHandlerAlive(handler)) return;
        // Reads the slot's timestamp on the listener's thread, before the retry is posted.
        Object[] timeStampRepeat = new Object[]{slots[slotIndex].timeStamp, REPEAT_INTERVAL_SECONDS, e.getMessage()};
        Log2.rootTree.e("Storing of alarm image data %1$s failed (will repeat in %2$d sec): %3$s", timeStampRepeat);
        // After 5000 ms the handler thread reruns only the data step; the media is not uploaded
        // again.
        handler.postDelayed(() -> retryDataFailure(slotIndex), REPEAT_INTERVAL_SECONDS*1000);
    }


    /**
     * Alarm image data stored successfully.
     * Recycle the slot and start sending next queued alarm.
     * @param slotIndex
     */
    private void storeAlarmDataSuccess(int slotIndex) {
        if (!isHandlerAlive(handler)) return;

        // Reposted so that releasing the slot and starting the next job happen on the handler
        // thread.
        handler.post(() -> onSlotStored(slotIndex));
    }


    /**
     * Must be called from handler thread. Repeat storing of alarm data.
     * @param slotIndex
     */
    private void retryDataFailure(int slotIndex) {
        Object[] s = new Object[]{};
        Log2.rootTree.e("Repeating store of alarm image data", s);
        // The slot class chooses v1 or v2. For v2 this rereads the alarm data file, so the job can
        // still be dropped if the file is gone.
        if (slots[slotIndex] instanceof ImageSlot)  {
            storeAlarmData1(slotIndex);
        } else {
            storeAlarmData2(slotIndex);
        }
    }


    /**
     * Must be called from handler thread. Repeat sending of alarm media.
     * @param alarmImagePath
     * @param slotIndex
     */
    private void retryMediaVer1(String alarmImagePath, int slotIndex) {
        Object[] s = new Object[]{alarmImagePath};
        Log2.rootTree.e("Repeating store of alarm media %s", s);
        // Reruns the full media step through storeAlarmMedia, starting again from the skip check.
        storeAlarmMedia(slotIndex);
    }


    /**
     * Must be called from handler thread. Repeat sending of alarm media.
     * @param alarmMediaFileName
     * @param slotIndex
     */
    private void retryMediaVer2(String alarmMediaFileName, int slotIndex) {
        Object[] s = new Object[]{alarmMediaFileName};
        Log2.rootTree.e("Repeating store of alarm media %s", s);
        // Same as the v1 retry; the file name is only used in the log line.
        storeAlarmMedia(slotIndex);
    }
}
