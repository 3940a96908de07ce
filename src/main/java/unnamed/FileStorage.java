/*
 * Stores camera alarm media and metadata across up to three storage roots and manages their
 * day-named directories. A drive table holds internal storage at index 0, the primary external
 * files dir at 1 and a secondary external one at 2, and update refreshes it at most every five
 * seconds. Saving walks that table from 2 down to 0 through runSaverForAvailableDrive, which runs
 * each caller-supplied saver on its own thread with a timeout and marks slow drives as busy. The
 * saver lambdas write files under a directory named by the first eight characters of the
 * timestamp, and delete what they wrote on failure or when flagged as too slow. Lookup, deletion,
 * space reclaiming, cleanup and folder migration walk the same table, while small previews go to
 * fixed files in the app cache directory.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlarmDataCodec.AlarmData;
import unnamed.AlarmDataCodec.ImageAlarmData;
import unnamed.AlarmDataCodec.VideoAlarmData;

/**
 * Singleton to save data on drives.
 * Calling method update refreshes the internal list of drives ordered by priorities, at most once per 5 seconds.
 * <p>
 * When saving data, singleton always tries to save it on the "best" drive free for saving new data:
 * the second external drive first, then the primary external drive, then internal storage.
 */
public class FileStorage {

    /**
     * Result codes of runSaverForDrive. runSaverForAvailableDrive tests only DRIVE_SAVED_OK and
     * DRIVE_NO_SPACE by name, and any other code lets it move on to the next drive.
     */
    private static final int DRIVE_SAVED_OK = 0;
    private static final int DRIVE_UNAVAILABLE = 1;
    private static final int DRIVE_NO_SPACE = 2;
    private static final int DRIVE_CANNOT_SAVE = 3;
    private static final int DRIVE_TOO_SLOW = 4;
    /**
     * Minimum time in milliseconds between two drive refreshes in update. With lastUpdate at
     * 10000, a call at 14999 returns early and a call at 15000 refreshes.
     */
    private static final int UPDATE_MIN_INTERVAL = 5000;
    /**
     * Milliseconds runSaverForDrive waits for a save thread before it gives up on that drive and
     * flags it too slow.
     */
    private static final int FILE_SAVE_TIMEOUT = 5000;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile FileStorage instance;

    /**
     * Time in milliseconds of the last refresh; starting at 0 makes the first update run.
     */
    private long lastUpdate = 0;
    /**
     * Drive table indexed by priority: 0 is the internal files dir, 1 the primary external and 2
     * the secondary external. An entry is null when that storage is not mounted or its directory
     * could not be made.
     */
    private final Drive2[] drives = new Drive2[3];

    private FileStorage() {
    }

    /**
     * One storage root plus the flags runSaverForDrive uses to coordinate with a save thread
     * running on it.
     */
    public static class Drive2 {
        private final File root;
        /**
         * True while a save thread started by runSaverForDrive runs on this root. The caller sets
         * it before the thread starts, and the thread clears it when it ends.
         */
        private boolean working;
        /**
         * Set by runSaverForDrive when its wait times out, telling the still running saver to
         * delete its files instead of reporting success. It is reset before each save and at the
         * end of each save thread.
         */
        private final AtomicBoolean deleteFileAfterSave;

        /**
         * Creates the root and its parents if needed. The mkdirs result is not checked because an
         * already existing directory also passes the isDirectory test, so only a missing directory
         * aborts with SCException.
         */
        private Drive2(File root) throws SCException {
            root.mkdirs();
            if (!root.isDirectory()) {
                throw new SCException("Cannot make a path " + root.getPath());
            }
            this.root = root;
            this.working = false;
            this.deleteFileAfterSave = new AtomicBoolean(false);
        }

        /**
         * Returns the live flag object rather than its value, so setting it through the result
         * changes the drive's state.
         */
        public static AtomicBoolean getDeleteFileAfterSave(Drive2 drive) {
            return drive.deleteFileAfterSave;
        }

        public static File getRoot(Drive2 drive) {
            return drive.root;
        }

        public static boolean isWorking(Drive2 drive) {
            return drive.working;
        }

        public static void setWorking(Drive2 drive, boolean working) {
            drive.working = working;
        }

        public static long readFreeBytes(Drive2 drive) {
            return drive.getFreeBytes();
        }

        /**
         * Asks StatFs for the bytes usable by the app on the root's file system. Any failure,
         * including a root that no longer exists, reports 0, which runSaverForDrive treats as too
         * little space for any positive need.
         */
        private long getFreeBytes() {
            try {
                StatFs fs = new StatFs(root.getPath());
                return fs.getAvailableBytes();
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    /**
     * Creates the single instance lazily with double-checked locking, then refreshes the drive
     * table on every call; update itself limits the work to once per UPDATE_MIN_INTERVAL.
     */
    public static FileStorage getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraStates.class) {
                if (instance == null) {
                    instance = new FileStorage();
                }
            }
        }
        instance.update(context);
        return instance;
    }

    /**
     * Accepts null because getExternalFilesDirs can return null entries for storage that is
     * currently unavailable. Only the fully mounted state counts, so a read-only mount is
     * rejected.
     */
    private boolean isMounted(File file) {
        if (file == null) {
            return false;
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file));
    }

    /**
     * Replaces the drive at index only when its root path changes, so a drive with a save still
     * running keeps its working and delete flags across refreshes. A null path, or a root that
     * cannot be created, leaves the slot empty.
     */
    private void setDrive(int index, File path) {
        if (path == null) {
            this.drives[index] = null;
            return;
        }
        Drive2 existingDrive1 = this.drives[index];
        if (existingDrive1 != null && existingDrive1.root.equals(path)) {
            return; // already exists
        }
        try {
            this.drives[index] = new Drive2(path);
        } catch (Throwable e) {
            Log2.rootTree.e("Error creating drive at path %1$s: %2$s", path.getPath(), e.getMessage());
            this.drives[index] = null;
        }
    }

    /**
     * Rebuilds the drive table from the app's Pictures dirs. Index 2 gets the second external
     * entry and index 1 the first, each only when mounted, and index 0 is given a Pictures folder
     * in internal files storage.
     */
    public void update(Context context) {
        long now = System.currentTimeMillis();
        if (now < this.lastUpdate + UPDATE_MIN_INTERVAL) {
            return;
        }
        this.lastUpdate = now;
        // Entry 0 of this array is the primary external storage, and later entries are secondary
        // volumes such as removable cards.
        File[] externals = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES);

        File drive2 = null;
        if (externals.length < 2 || !isMounted(externals[1])) {
            // error or no drive available
        } else {
            drive2 = externals[1];
        }
        setDrive(2, drive2);

        File drive1 = null;
        if (externals.length < 1 || !isMounted(externals[0])) {
            // error or no drive available
        } else {
            drive1 = externals[0];
        }
        setDrive(1, drive1);


        File drive0 = new File(context.getFilesDir(), "Pictures");
        setDrive(0, drive0);
    }

    /**
     * Fixed cache file names: each call of the matching save method overwrites the previous image
     * at the same path.
     */
    private File getHotFileS(Context context) {
        return new File(context.getCacheDir(), "img_hot_s.jpg");
    }

    public File getHotFileL(Context context) {
        return new File(context.getCacheDir(), "img_hot_l.jpg");
    }

    private File getWideFileS(Context context) {
        return new File(context.getCacheDir(), "img_wide_s.jpg");
    }


    /**
     * Adds the secondary external drive's free bytes to those of the primary external drive, or of
     * internal storage when there is no primary external drive. For example, 10 GB free on drive
     * 2, no drive 1 and 3 GB internal gives 13 GB. When both externals are present, internal space
     * is left out of the total.
     */
    public long getAllDiscFreeBytes() {
        long totalFreeBytes = 0;
        long secondDriveFreeBytes = (this.drives[2] != null) ? this.drives[2].getFreeBytes() : 0;
        totalFreeBytes = secondDriveFreeBytes + ((this.drives[1] == null) ? this.drives[0].getFreeBytes() : this.drives[1].getFreeBytes());
        Log2.rootTree.d("+++ Total free bytes %s", CameraUtils.getBytesFormated(totalFreeBytes));
        return totalFreeBytes;
    }

    /**
     * Reports only the internal Pictures folder's file system, whichever drive a save would pick.
     */
    public long getInternalDiscFreeBytes() {
        long freeBytes = this.drives[0].getFreeBytes();
        Log2.rootTree.d("+++ internal dir free bytes %s", CameraUtils.getBytesFormated(freeBytes));
        return freeBytes;
    }

    // return bytes available on the highest-priority available drive
    public long getCurrentDirFreeBytes() {
        // Scans from index 2 downward for the first non-null slot. When every slot is empty, index
        // 0 stays selected and getFreeBytesOnDrive returns 0. Unlike the save path, this does not
        // skip busy or full drives.
        int lastDrive = 0;
        for (int i = 2; i >= 0; i--) {
            if (this.drives[i] != null) {
                lastDrive = i;
                break;
            }
        }
        return this.getFreeBytesOnDrive(lastDrive);
    }

    private long getFreeBytesOnDrive(int index) {
        if (this.drives[index] == null) {
            return 0;
        }
        long freeBytes = this.drives[index].getFreeBytes();
        Log2.rootTree.d("+++ current dir free bytes %s", CameraUtils.getBytesFormated(freeBytes));
        return freeBytes;
    }


    /**
     * Saves the large JPEG bytes, the small bitmap and, when storeGDrive is set, the alarm JSON to
     * one drive. Returns the three files, with the third null when storeGDrive is false, or null
     * when every tried drive failed.
     */
    public File[] saveAlarmImage(final byte[] largeFile, final Bitmap smallData, final String timeStamp, final ImageAlarmData alarmData, final ImageBytesHolder imageBytesHolder, final boolean storeGDrive) {
        // Requires half again the large image size on the drive; for example, a 2,000,000 byte
        // image needs 3,000,000 free bytes.
        long neededSpace = (long) (largeFile.length * 1.5);
        // Filled only by the attempt that saved in time. Each attempt works on its own array, and
        // on failure deletes the files it made before returning false.
        final File[] saveAlarmImage_saved = new File[3];
        // The lambda may run once per tried drive, each time on a separate thread, so it builds
        // fresh file paths on the given drive's root every time.
        boolean saved = runSaverForAvailableDrive(neededSpace, (drive) -> {
            final File[] saveAlarmImage_working = new File[3];
            String alarmFileName = CameraUtils.getAlarmImageLFileName(timeStamp);
            saveAlarmImage_working[0] =  getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
            // Each failed step removes every file written so far in this attempt, so a failing
            // drive keeps none of this alarm's files when the next drive is tried.
            if (saveImageDataToFile(largeFile, saveAlarmImage_working[0], imageBytesHolder) == false) {
                File f = saveAlarmImage_working[0];
                if (f != null) {
                    f.delete();
                }
                return false;
            }
            alarmFileName = CameraUtils.getAlarmImageSFileName(timeStamp);
            saveAlarmImage_working[1] = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
            if (saveBitmapToFile(smallData, saveAlarmImage_working[1]) == false) {
                File f1 = saveAlarmImage_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                File f2 = saveAlarmImage_working[1];
                if (f2 != null) {
                    f2.delete();
                }
                return false;
            }
            if (storeGDrive) {
                alarmFileName = CameraUtils.getAlarmDataFileName(timeStamp);
                saveAlarmImage_working[2] = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
                if (saveAlarmDataToFile(alarmData, saveAlarmImage_working[2]) == false) {
                    File f1 = saveAlarmImage_working[0];
                    if (f1 != null) {
                        f1.delete();
                    }
                    File f2 = saveAlarmImage_working[1];
                    if (f2 != null) {
                        f2.delete();
                    }
                    File f3 = saveAlarmImage_working[2];
                    if (f3 != null) {
                        f3.delete();
                    }
                    return false;
                }
            }
            // Checked only after all writes. If runSaverForDrive has already timed out and moved
            // on to another drive, these copies are deleted and the attempt reports failure.
            if (Drive2.getDeleteFileAfterSave(drive).get()) {
                Log2.rootTree.e("Deleting alarm images and data %s, too slow", timeStamp);
                File f1 = saveAlarmImage_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                File f2 = saveAlarmImage_working[1];
                if (f2 != null) {
                    f2.delete();
                }
                if (storeGDrive) {
                    File f3 = saveAlarmImage_working[2];
                    if (f3 != null) {
                        f3.delete();
                    }
                }
                return false;
            }
            // The shared result is filled only on success and only after the delete flag check.
            System.arraycopy(saveAlarmImage_working, 0, saveAlarmImage_saved, 0, saveAlarmImage_working.length);
            return true;
        });
        if (saved) {
            return saveAlarmImage_saved;
        }
        return null;
    }


    /**
     * Same flow as saveAlarmImage, but copies the cached hot images instead of encoding data.
     * Space is based on the large hot file's length, so a missing file has length 0 and sets no
     * free space requirement.
     */
    public File[] saveAlarmImageFromHot(final File hotL, final File hotS, final String timeStamp, final ImageAlarmData alarmData, final boolean storeGDrive) {
        long neededSpace = (long) (hotL.length() * 1.5);
        final File[] saveAlarmImageFromHotL_saved = new File[3];
        boolean saved = runSaverForAvailableDrive(neededSpace, (drive) -> {
            final File[] saveAlarmImageFromHotL_working = new File[3];
            File f;
            String alarmFileName = CameraUtils.getAlarmImageLFileName(timeStamp);
            saveAlarmImageFromHotL_working[0] = f = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
            // Any Throwable from the copy is caught and rolls back the files of this attempt.
            try {
                CameraUtils.copyFile(hotL, f);
            } catch (Throwable t) {
                File f1 = saveAlarmImageFromHotL_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                return false;
            }
            alarmFileName = CameraUtils.getAlarmImageSFileName(timeStamp);
            saveAlarmImageFromHotL_working[1] = f = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
            try {
                CameraUtils.copyFile(hotS, f);
            } catch (Throwable t) {
                File f1 = saveAlarmImageFromHotL_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                File f2 = saveAlarmImageFromHotL_working[1];
                if (f2 != null) {
                    f2.delete();
                }
                return false;
            }
            if (storeGDrive) {
                alarmFileName = CameraUtils.getAlarmDataFileName(timeStamp);
                saveAlarmImageFromHotL_working[2] = f = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
                if (saveAlarmDataToFile(alarmData, f) == false) {
                    File f1 = saveAlarmImageFromHotL_working[0];
                    if (f1 != null) {
                        f1.delete();
                    }
                    File f2 = saveAlarmImageFromHotL_working[1];
                    if (f2 != null) {
                        f2.delete();
                    }
                    File f3 = saveAlarmImageFromHotL_working[2];
                    if (f3 != null) {
                        f3.delete();
                    }
                    return false;
                }
            }
            if (Drive2.getDeleteFileAfterSave(drive).get()) {
                Log2.rootTree.e("Deleting copied alarm images and data %s, too slow", timeStamp);
                File f1 = saveAlarmImageFromHotL_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                File f2 = saveAlarmImageFromHotL_working[1];
                if (f2 != null) {
                    f2.delete();
                }
                if (storeGDrive) {
                    File f3 = saveAlarmImageFromHotL_working[2];
                    if (f3 != null) {
                        f3.delete();
                    }
                }
                return false;
            }
            System.arraycopy(saveAlarmImageFromHotL_working, 0, saveAlarmImageFromHotL_saved, 0, saveAlarmImageFromHotL_working.length);
            return true;
        });
        if (saved) {
            return saveAlarmImageFromHotL_saved;
        }
        return null;
    }


    /**
     * Writes all frames back to back into one video file, plus the alarm JSON when storeGDrive is
     * set. Returns both files, with the second null without storeGDrive, or null when no drive
     * accepted the save.
     */
    public File[] saveAlarmVideo(final byte[][] picArrayList, final String timeStamp, final VideoAlarmData alarmData, final boolean storeGDrive) {
        // Space needed is 1.5 times the total frame bytes: frames of 100, 200 and 300 bytes sum to
        // 600 and need 900 free bytes.
        long sum = 0;
        for (byte[] data : picArrayList) {
            sum += data.length;
        }
        long neededSpace = (long) (sum * 1.5);
        final File[] saveAlarmVideo_saved = new File[2];
        boolean saved = runSaverForAvailableDrive(neededSpace, (drive) -> {
            final File[] saveAlarmVideo_working = new File[2];
            String alarmFileName = CameraUtils.getAlarmVideoFileName(timeStamp, false);
            saveAlarmVideo_working[0] = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
            if (saveVideoDataToFile(picArrayList, saveAlarmVideo_working[0]) == false) {
                File f = saveAlarmVideo_working[0];
                if (f != null) {
                    f.delete();
                }
                return false;
            }
            if (storeGDrive) {
                alarmFileName = CameraUtils.getAlarmDataFileName(timeStamp);
                saveAlarmVideo_working[1] = getAlarmFile(Drive2.getRoot(drive), timeStamp, alarmFileName);
                if (saveAlarmDataToFile(alarmData, saveAlarmVideo_working[1]) == false) {
                    File f1 = saveAlarmVideo_working[0];
                    if (f1 != null) {
                        f1.delete();
                    }
                    File f2 = saveAlarmVideo_working[1];
                    if (f2 != null) {
                        f2.delete();
                    }
                    return false;
                }
            }
            // A timeout flag raised while the frames were being written discards the video saved
            // on this drive.
            if (Drive2.getDeleteFileAfterSave(drive).get()) {
                Log2.rootTree.e("Deleting alarm video and data %s, too slow", timeStamp);
                File f1 = saveAlarmVideo_working[0];
                if (f1 != null) {
                    f1.delete();
                }
                if (storeGDrive) {
                    File f2 = saveAlarmVideo_working[1];
                    if (f2 != null) {
                        f2.delete();
                    }
                }
                return false;
            }
            System.arraycopy(saveAlarmVideo_working, 0, saveAlarmVideo_saved, 0, saveAlarmVideo_working.length);
            return true;
        });
        if (saved) {
            return saveAlarmVideo_saved;
        }
        return null;
    }



    /**
     * Writes the large preview to its fixed cache path and returns that path, or null on failure;
     * each call replaces the previous file.
     */
    public File saveHotImageL(Context context, final byte[] picArray, final ImageBytesHolder imageBytesHolder) {
        File imageFile = getHotFileL(context);
        return saveImageDataToFile(picArray, imageFile, imageBytesHolder) ? imageFile : null;
    }



    /**
     * Both small previews use the shared bitmap saver with the configured small JPEG quality.
     */
    public File saveHotImageS(Context context, final Bitmap bitmap) throws IOException {
        File imageFile = getHotFileS(context);
        return saveBitmapToFile(bitmap, imageFile) ? imageFile : null;
    }

    public File saveWideImageS(Context context, final Bitmap bitmap) {
        File imageFile = getWideFileS(context);
        return saveBitmapToFile(bitmap, imageFile) ? imageFile : null;
    }


    /**
     * Serializes the alarm's JSON using the platform default charset. The stream is closed in
     * finally, even after the return value is chosen, and close errors are ignored.
     */
    private boolean saveAlarmDataToFile(AlarmData alarmData, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(alarmData.getJSON().toString().getBytes());
            fos.flush();
            return true;
        } catch (Exception e) {
            Log2.rootTree.e("Cannot save alarm data to file: %s", e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes the raw image bytes, then, when the holder has values, lets it write its tags using
     * the file path. An exception in either step fails the save, so the callers roll back.
     */
    private boolean saveImageDataToFile(byte[] picArray, File imageFile, ImageBytesHolder imageBytesHolder) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(picArray);
            if (imageBytesHolder != null && imageBytesHolder.hasValues()) {
                imageBytesHolder.writeTags(imageFile.getPath());
            }
            Log2.rootTree.d("Large image data saved as %1$s, size %2$s", imageFile.getAbsolutePath(), CameraUtils.getBytesFormated(imageFile.length()));
            return true;
        } catch (Exception e) {
            Log2.rootTree.e("Cannot save large image data to file: %s", e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Frames are written in array order with no separators, so the file is their plain
     * concatenation.
     */
    private boolean saveVideoDataToFile(byte[][] picArrayList, File imageFile) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imageFile);
            for (byte[] picArray : picArrayList) {
                fos.write(picArray);
            }
            Log2.rootTree.d("Video data saved as %1$s, size %2$s", imageFile.getAbsolutePath(), CameraUtils.getBytesFormated(imageFile.length()));
            return true;
        } catch (Exception e) {
            Log2.rootTree.e("Cannot save video data to file: %s", e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean saveBitmapToFile(Bitmap smThumbnail, File file) {
        return CameraUtils.saveBitmapToFile(smThumbnail, file, AppConfig.getInstance().JPEG_SMALL_COMPRESS_QUALITY());
    }


    /**
     * Places a file in the day directory named by the first eight characters of the timestamp,
     * creating that directory and any missing parents, so a deleted drive root is recreated too. A
     * timestamp 1234567890 on root R gives R/12345678/fileName. A timestamp shorter than eight
     * characters throws StringIndexOutOfBoundsException.
     */
    private File getAlarmFile(File root, String timeStamp, String fileName) {
        String camePath = root.getPath() + File.separator + timeStamp.substring(0, 8);
        File dir = new File(camePath);
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Looks for the file in the same day directory on each drive from index 2 down to 0. Returns
     * the first regular file found, or null when none exists.
     */
    private File findAlarmFile(String timeStamp, String fileName) {
        for (int i = 2; i >= 0; i--) {
            if (this.drives[i] != null) {
                String camePath = Drive2.getRoot(drives[i]).getPath() + File.separator + timeStamp.substring(0, 8) + File.separator + fileName;
                File file = new File(camePath);
                if (file.exists() && file.isFile()) {
                    Log2.rootTree.d("Found alarm file at path %s", file.getPath());
                    return file;
                }
            }
        }
        return null;
    }

    public File findAlarmVideoFile(String timeStamp) {
        return findAlarmFile(timeStamp, CameraUtils.getAlarmVideoFileName(timeStamp,false));
    }

    public File findAlarmImageLFile(String timeStamp) {
        return findAlarmFile(timeStamp, CameraUtils.getAlarmImageLFileName(timeStamp));
    }

    public File findAlarmImageSFile(String timeStamp) {
        return findAlarmFile(timeStamp, CameraUtils.getAlarmImageSFileName(timeStamp));
    }


    /**
     * For each entry that matches the day pattern, removes that day directory on every present
     * drive; other entries are skipped. A failure on one drive is logged without stopping the
     * others.
     */
    public void deleteWholeDays(JSONArray timeStamps) {
        for (int i = 0; i < timeStamps.length(); i++) {
            String timeStamp = timeStamps.optString(i);
            if (timeStamp == null || !AppConfig.PATTERN_DAY_TIMESTAMP.matcher(timeStamp).matches()) {
                continue;
            }
            for (int driveIndex = 0; driveIndex <= 2; driveIndex++) {
                if (this.drives[driveIndex] == null) {
                    continue;
                }
                try {
                    String camePath = Drive2.getRoot(drives[driveIndex]).getPath() + File.separator + timeStamp.substring(0, 8);
                    File camDir = new File(camePath);
                    CameraUtils.deleteRecursive(camDir);
                    Log2.rootTree.d("+++ deleted %s", camDir.getPath());
                } catch (Exception ex) {
                    Log2.rootTree.e("Cannot delete delete full dir on drive no. %1$s, error: %2$s", Drive2.getRoot(this.drives[driveIndex]).getPath(), ex.getMessage());
                }
            }
        }
    }

    /**
     * Deletes every root entry whose name sorts at or below the limit, comparing names as strings.
     */
    public void deleteWholeDaysOverLimit(final String limitTimestampPattern) {
        if (limitTimestampPattern == null || !AppConfig.PATTERN_DAY_TIMESTAMP.matcher(limitTimestampPattern).matches()) {
            Log2.rootTree.e("Cannot delete days over limit on wrong pattern %s", limitTimestampPattern);
            return;
        }
        Log2.rootTree.d("Deleting dir over limit of %s", limitTimestampPattern);
        for (int driveIndex = 0; driveIndex <= 2; driveIndex++) {
            if (this.drives[driveIndex] == null) {
                continue;
            }
            // Entries that are not day folders are compared too, so any such name sorting at or
            // below the limit is also removed.
            File[] list = Drive2.getRoot(this.drives[driveIndex]).listFiles();
            if (list == null || list.length == 0) {
                continue;
            }
            // Files in one directory sort by path, which orders them by name, so the loop can stop
            // at the first name above the limit. With limit 12345678, entries 12345600 and
            // 12345678 are deleted and the scan ends at 12345700 without looking further.
            Arrays.sort(list);
            for (int i = 0; i < list.length; i++) {
                String name = list[i].getName();
                if (name.compareTo(limitTimestampPattern) <= 0) {
                    Log2.rootTree.d("Deleting dir over limit %s", list[i].getPath());
                    CameraUtils.deleteRecursive(list[i]);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Removes the timestamp's day directory on each drive when it holds nothing. Null or empty
     * input is ignored, which covers the initial value passed from deleteAlarmTimeStamps.
     */
    private void deleteAlarmDirIfEmpty(String timeStamp) {
        if (timeStamp == null || timeStamp.isEmpty()) {
            return;
        }
        for (int i = 0; i <= 2; i++) {
            if (this.drives[i] == null) {
                continue;
            }
            try {
                String camePath = Drive2.getRoot(drives[i]).getPath() + File.separator + timeStamp.substring(0, 8);
                File camDir = new File(camePath);
                if (camDir.exists() && camDir.isDirectory()) {
                    CameraUtils.deleteDirIfEmpty(camDir);
                }
            } catch (Throwable t) {
                Log2.rootTree.e("Error deleting empty dir %1$s: %2$s", Drive2.getRoot(drives[i]).getPath(), t.getMessage());
            }
        }
    }

    /**
     * Deletes the media and data files of each alarm and returns the timestamps the caller must
     * handle remotely instead. An invalid or failing entry is logged and skipped.
     */
    public List<String> deleteAlarmTimeStamps(JSONArray timeStamps, boolean isVideo) {
        ArrayList<String> needUploadInstead = new ArrayList<>();
        String lastDir = "";
        String camerPathDate = "";
        for (int i = 0; i < timeStamps.length(); i++) {
            try {
                String timeStamp = timeStamps.getString(i);
                // Entries must match the full timestamp pattern. The thrown SCException is caught
                // at the bottom of this loop body, so only this entry is skipped.
                if (!AppConfig.PATTERN_TIMESTAMP.matcher(timeStamp).matches()) {
                    throw new SCException("Wrong timeStamp format");
                }
                // An alarm with a JSON data file is removed from the directory that holds that
                // file, and the stored isStoreGDrive value decides whether its timestamp is
                // returned.
                File alarmDataFile = findAlarmFile(timeStamp, CameraUtils.getAlarmDataFileName(timeStamp));
                if (alarmDataFile != null && alarmDataFile.exists()) {
                    Log2.rootTree.d("+++ Deleting alarm stored as version 2 because we found alarm data file %s", alarmDataFile.getPath());
                    File parenDir = alarmDataFile.getParentFile();
                    if (parenDir == null || !parenDir.isDirectory()) {
                        throw new SCException("Parent dir not found for " + alarmDataFile.getPath());
                    }
                    String data = CameraUtils.readTextFromFile(alarmDataFile);
                    JSONObject json = new JSONObject(data);
                    AlarmData alarmData;
                    if (isVideo) {
                        // The data is parsed before the data file is deleted, so isStoreGDrive can
                        // still be read afterwards.
                        alarmData = new VideoAlarmData(json);
                        File mediaFile = new File(parenDir, CameraUtils.getAlarmVideoFileName(timeStamp, false));
                        CameraUtils.deleteAlarmFileSafe(mediaFile, true);
                    } else {
                        alarmData = new ImageAlarmData(json);
                        File mediaFile = new File(parenDir, CameraUtils.getAlarmImageLFileName(timeStamp));
                        CameraUtils.deleteAlarmFileSafe(mediaFile, true);
                        mediaFile = new File(parenDir, CameraUtils.getAlarmImageSFileName(timeStamp));
                        CameraUtils.deleteAlarmFileSafe(mediaFile, true);
                    }
                    CameraUtils.deleteAlarmFileSafe(alarmDataFile, true);
                    if (alarmData.isStoreGDrive()) {
                        // timestamp stored at google drive
                        needUploadInstead.add(timeStamp);
                    }
                } else {
                    // cannot find alarm data file. alarm stored old way. delete all alarm files
                    Log2.rootTree.d("+++ Deleting alarm stored as version 1");
                    // Without a data file, a video timestamp is returned in every case, even when
                    // no video file was found.
                    if (isVideo) {
                        File mediaFile = findAlarmFile(timeStamp, CameraUtils.getAlarmVideoFileName(timeStamp, false));
                        CameraUtils.deleteAlarmFileSafe(mediaFile, true);
                        needUploadInstead.add(timeStamp);
                    } else {
                        // image
                        File mediaImageL = findAlarmFile(timeStamp, CameraUtils.getAlarmImageLFileName(timeStamp));
                        // A large image missing from every drive means the timestamp is returned.
                        if (mediaImageL == null) {
                            Log2.rootTree.d("Alarm imageL file for %s not found, probably on GDrive", timeStamp);
                            needUploadInstead.add(timeStamp);
                            // delete small one in case there are remaining files.
                            File mediaImageS = findAlarmFile(timeStamp, CameraUtils.getAlarmImageSFileName(timeStamp));
                            CameraUtils.deleteAlarmFileSafe(mediaImageS, true);
                        } else {
                            File parenDir = mediaImageL.getParentFile();
                            CameraUtils.deleteAlarmFileSafe(mediaImageL, true);
                            // The small image is checked only in the large image's directory;
                            // other drives are not searched.
                            if (parenDir != null) {
                                File mediaImageS = new File(parenDir, CameraUtils.getAlarmImageSFileName(timeStamp));
                                if (mediaImageS.exists()) {
                                    // file small exists means info must be saved google drive;
                                    needUploadInstead.add(timeStamp);
                                }
                                CameraUtils.deleteAlarmFileSafe(mediaImageS, true);
                            }
                        }
                    }
                }
                // Empty day directories are removed when the day changes. For entries on days A, A
                // and B, the first call gets an empty string and returns at once, the switch to B
                // cleans A, and the call after the loop cleans B. An entry that throws before this
                // point leaves the tracked day unchanged.
                camerPathDate = timeStamp.substring(0, 8);
                if (!camerPathDate.equals(lastDir)) {
                    deleteAlarmDirIfEmpty(lastDir);
                }
                lastDir = camerPathDate;
            } catch (Exception e) {
                Log2.rootTree.e("Error deleting alarm timeStamps: %s", e.getMessage());
            }
        }
        deleteAlarmDirIfEmpty(camerPathDate);
        return needUploadInstead;
    }


    /**
     * Returns the lowest sorting subdirectory name that matches the day pattern, or null when the
     * root is empty, unreadable or has no such directory.
     */
    private String getOldestDayDir(File root) {
        File[] dirs = root.listFiles();
        if (dirs == null || dirs.length == 0) {
            return null;
        }
        Arrays.sort(dirs);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory() && AppConfig.PATTERN_DAY_TIMESTAMP.matcher(dirs[i].getName()).matches()) {
                return dirs[i].getName();
            }
        }
        return null;
    }


    /**
     * Frees space by finding the single oldest day directory across all drives and deleting it
     * from every drive. Returns its name, or null when nothing matched or an error occurred.
     */
    public String makeSpace() {
        Log2.rootTree.d("Making disc space");
        // Start value for the minimum search: only a day name sorting lower replaces it. If none
        // does, the method throws and returns null below.
        String currentOldest = "99999999";
        try {
            // Find the oldest folder on any drive.
            for (int i = 0; i <= 2; i++) {
                if (this.drives[i] == null) {
                    continue;
                }
                String oldest = getOldestDayDir(Drive2.getRoot(this.drives[i]));
                if (oldest != null && oldest.compareTo(currentOldest) < 0) {
                    currentOldest = oldest;
                }
            }
            if (currentOldest.equals("99999999")) {
                throw new SCException("Did not find any dir to delete");
            }

            Log2.rootTree.d("We have oldest dir to delete: %s", currentOldest);

            for (int driveIndex = 0; driveIndex <= 2; driveIndex++) {
                if (this.drives[driveIndex] == null) {
                    continue;
                }
                String camerPath = Drive2.getRoot(this.drives[driveIndex]).getPath() + File.separator + currentOldest.substring(0, 8);
                File camDir = new File(camerPath);
                CameraUtils.deleteRecursive(camDir);
            }
        } catch (Exception ex) {
            Log2.rootTree.e("Error making disc space: %s", ex.getMessage());
            return null;
        }
        Log2.rootTree.d("Making disc space done");
        return currentOldest;
    }


    /**
     * Tries the secondary external drive, then the primary external, then internal storage,
     * stopping at the first success. If the primary external drive exists but lacks space,
     * internal storage is not tried. If it is missing, busy, slow or failing, the save falls
     * through to internal storage.
     */
    private boolean runSaverForAvailableDrive(long neededSpace, OnSaveRequestListener onSaveRequest) {
        // try to save at first extra external
        int result;
        result = runSaverForDrive(2, neededSpace, onSaveRequest);
        if (result == DRIVE_SAVED_OK) {
            return true;
        }
        // failed at extra external, try primary external
        result = runSaverForDrive(1, neededSpace, onSaveRequest);
        if (result == DRIVE_SAVED_OK) {
            return true;
        }
        if (result == DRIVE_NO_SPACE) {
            // no space on primary external: do not fall back to internal storage
            Log2.rootTree.e("No space on drive [1] to store data");
            return false;
        }
        // cannot save external, store at internal
        result = runSaverForDrive(0, neededSpace, onSaveRequest);
        if (result == DRIVE_SAVED_OK) {
            return true;
        }
        // no drive could store the data
        Log2.rootTree.e("No drive to store data");
        return false;
    }

    /**
     * Runs the saver on a new thread for one drive and reports the outcome as a DRIVE_* code. It
     * checks, in order, for a missing drive, free bytes below the need, and a previous save still
     * running.
     */
    private int runSaverForDrive(int driveIndex, long neededSpace, OnSaveRequestListener onSaveRequest) {
        if (this.drives[driveIndex] == null) {
            return DRIVE_UNAVAILABLE;
        }
        if (Drive2.readFreeBytes(this.drives[driveIndex]) < neededSpace) {
            return DRIVE_NO_SPACE;
        }
        if (Drive2.isWorking(this.drives[driveIndex])) {
            Log2.rootTree.d("+++ we have too slow still working drive %d", driveIndex);
            // a previous save is still running on this drive
            return DRIVE_TOO_SLOW;
        }
        // The save thread writes this value and this method reads it only after join, so a thread
        // still alive leaves it false for this call.
        AtomicBoolean result = new AtomicBoolean(false);
        // The thread clears both flags when it ends, even after a timeout, so the drive becomes
        // usable again only once the slow save has finished.
        Thread saveThread = new Thread(() -> {
            result.set(onSaveRequest.onSaveRequest(this.drives[driveIndex]));
            Log2.rootTree.d("+++ saveAlarmAtDrive thread done");
            if (this.drives[driveIndex] != null) {
                Drive2.getDeleteFileAfterSave(this.drives[driveIndex]).set(false);
                Drive2.setWorking(this.drives[driveIndex], false);
            }
        }, "saveImageAtDrive");

        // Flags are raised before start, so the thread cannot finish and clear them before they
        // are set.
        Drive2.setWorking(this.drives[driveIndex], true);
        Drive2.getDeleteFileAfterSave(this.drives[driveIndex]).set(false);
        saveThread.start();
        try {
            // Waits at most FILE_SAVE_TIMEOUT ms. An interrupt ends the wait early, and the thread
            // is then judged by isAlive, the same as after a timeout.
            saveThread.join(FILE_SAVE_TIMEOUT);
        } catch (InterruptedException ex) {
            // ignore;
        }
        if (saveThread.isAlive()) {
            // too slow to save data; the saver deletes its files once done
            Log2.rootTree.d("+++ we have too slow drive %d", driveIndex);
            // The saver checks this flag after its writes and deletes what it wrote on this drive
            // instead of reporting success.
            Drive2.getDeleteFileAfterSave(this.drives[driveIndex]).set(true);
            return DRIVE_TOO_SLOW;
        }
        if (!result.get()) {
            // saver finished in time but failed
            return DRIVE_CANNOT_SAVE;
        }
        return DRIVE_SAVED_OK;
    }


    /**
     * Deletes each drive root with all its contents, then asks CameraUtils to clear the app cache.
     * Later saves recreate the roots through mkdirs.
     */
    public void clearAllStorages(Context context) {
        Log2.rootTree.d("Deleting all camera images");
        for (int i = 0; i <= 2; i++) {
            if (this.drives[i] == null) {
                continue;
            }
            CameraUtils.deleteRecursive(Drive2.getRoot(this.drives[i]));
        }
        CameraUtils.clearCache(context);
        Log2.rootTree.d("Camera images deleted");
    }

    /**
     * Runs the cleanup on a new thread and returns a Task that completes with null once every
     * drive has been processed. Errors on a drive are logged and do not fail the Task.
     */
    public Task<Void> cleanUpAlarmDirs() {
        Log2.rootTree.d("Clean up of alarm dirs");
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>();
        Thread th = new Thread(() -> invokeCleanUpAlarmDirs(this, tcs));
        th.start();
        return tcs.getTask();
    }

    /**
     * In each drive root, subdirectories whose names do not match the day pattern are deleted with
     * their contents, and matching ones are removed only when empty. Plain files in the root are
     * left alone.
     */
    private static void invokeCleanUpAlarmDirs(FileStorage app, TaskCompletionSource<Void> task) {
        for (int i = 0; i <= 2; i++) {
            if (app.drives[i] == null) {
                continue;
            }
            try {
                File[] files = Drive2.getRoot(app.drives[i]).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f != null && f.isDirectory()) {
                            if (!AppConfig.PATTERN_DAY_TIMESTAMP.matcher(f.getName()).matches()) {
                                CameraUtils.deleteRecursive(f);
                            } else {
                                CameraUtils.deleteDirIfEmpty(f);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log2.rootTree.e(t, "Error cleaning dir %1$s: %2$s", Drive2.getRoot(app.drives[i]).getPath(), t.getMessage());
            }
        }
        Log2.rootTree.d("Clean up of alarm dirs done");
        task.setResult(null);
    }

    /**
     * Flattens a two-level layout. Each six-digit folder in a drive root has its two-digit
     * subfolders renamed to root entries named by the two names joined, so R/123456/78 becomes
     * R/12345678. The six-digit folder is then deleted recursively, together with any subfolder
     * that was skipped because its target existed or whose rename failed.
     */
    public void migrateCameraFolders204() {
        Log2.rootTree.d("Migrating camera folders before 204");
        Pattern dayPattern = Pattern.compile("\\d{6}");
        Pattern camPattern = Pattern.compile("\\d{2}");
        for (int i = 2; i >= 0; i--) {
            if (this.drives[i] == null) {
                continue;
            }
            try {
                File[] files = Drive2.getRoot(this.drives[i]).listFiles();
                if (files == null) {
                    continue;
                }
                for (File oldF : files) {
                    Matcher m = dayPattern.matcher(oldF.getName());
                    if (!m.matches()) {
                        continue;
                    }
                    Log2.rootTree.d("Found folder %s", oldF.getName());

                    File[] camFiles = oldF.listFiles();
                    if (camFiles == null) {
                        continue;
                    }
                    for (File oCamF : camFiles) {
                        m = camPattern.matcher(oCamF.getName());
                        if (!m.matches()) {
                            continue;
                        }
                        File newCamF = new File(Drive2.getRoot(this.drives[i]), oldF.getName() + oCamF.getName());
                        if (newCamF.exists()) {
                            Log2.rootTree.e("Cannot move to folder %s, it already exists", newCamF.getName());
                            continue;
                        }
                        Log2.rootTree.d("Found folder %s", oCamF.getName());
                        if (oCamF.renameTo(newCamF)) {
                            Log2.rootTree.d("Successfully renamed folder %1$s-%2$s to %3$s", oldF.getName(), oCamF.getName(), newCamF.getName());
                        } else {
                            Log2.rootTree.e("Error moving folder %1$s-%2$s to %3$s", oldF.getName(), oCamF.getName(), newCamF.getName());
                        }
                    }
                    Log2.rootTree.d("Deleting folder %s", oldF);
                    CameraUtils.deleteRecursive(oldF);
                }
            } catch (Throwable t) {
                Log2.rootTree.e(t, "Error migrating camera folders before 203: %1$s: %2$s", Drive2.getRoot(this.drives[i]).getPath(), t.getMessage());
            }
        }
        Log2.rootTree.d("Camera folders before 204 migrated");
    }

    /** Saves the files of one alarm to the given drive; false when the save failed. */
    interface OnSaveRequestListener {
        /**
         * Called on the thread runSaverForDrive starts for each drive tried, right after the
         * drive's delete flag has been cleared. True means the files were kept on that drive.
         */
        boolean onSaveRequest(Drive2 drive);
    }
}
