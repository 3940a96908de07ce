/*
 * Appends lines to one log file per day inside a directory under the app's files dir. All file
 * work runs on a single-thread executor, so writes, deletions and file rollover happen one at a
 * time in submission order. The constructor creates the directory and then queues the selection of
 * today's file. Each write checks the day stamp first and moves to a new file when it has changed.
 * Creating a new file calls the subclass's writeHeader and prunes the oldest files. filePattern is
 * a format string filled with the day stamp or a slug.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseLogWriter {

    protected static ExecutorService executor;  // single threaded executor - all tasks are queued and executed one by one
    protected Context appContext;
    protected File dir;
    private final int historyLength;
    private final String filePattern;
    private File currentFile;
    protected String currentDayStamp;

    public BaseLogWriter(Context context, String dirName, String filePattern, int historyLength) {
        this.appContext = context.getApplicationContext();
        // The executor field is static and shared by all instances; each construction assigns a
        // new single-thread executor to it.
        BaseLogWriter.executor = Executors.newSingleThreadExecutor();
        this.dir = new File(appContext.getFilesDir(), dirName);
        if (!dir.isDirectory() && !dir.mkdir()) {
            ErrorReporter.fatal("Cannot create dir AlarmsQueue");
            // construction must not continue without the directory
            throw null;
        }
        this.filePattern = filePattern;
        this.historyLength = historyLength;
        executor.execute(this::makeNewFile);
    }

    public abstract void writeHeader();

    public void deleteLogFile(String slug) {
        executor.execute(() -> deleteLogFileBody(slug));
    }

    private void deleteLogFileBody(String slug) {
        String fileName = String.format(filePattern, slug);
        File file = new File(dir, fileName);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Runs on the calling thread rather than the executor, so it does not wait for queued writes
     * or deletions; returns null when no matching file exists.
     */
    public File getLogFileIfExists(String slug) {
        String fileName = String.format(filePattern, slug);
        File file = new File(dir, fileName);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    public void writeToFile(String... lines) {
        executor.execute(() -> writeToFileBody(lines));
    }
    private void writeToFileBody(String... lines) {
        // If the day stamp changed since the current file was chosen, a new file is selected
        // before anything is appended.
        if (!CameraUtils.getTimeStampDayPart().equals(currentDayStamp)) {
            makeNewFile();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(currentFile, true);
            // Each line is followed by a newline and encoded with the platform default charset;
            // the file is opened in append mode.
            for (String line:lines) {
                outputStream.write((line).getBytes());
                outputStream.write(("\n").getBytes());
            }
        } catch (IOException e) {
            Log2.rootTree.e("File write failed: %s", e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore...
                }
            }
        }
    }

    private void makeNewFile() { // runs on the executor thread
        currentDayStamp = CameraUtils.getTimeStampDayPart();
        String fileName = String.format(filePattern, currentDayStamp);
        currentFile = new File(dir, fileName);
        if (!currentFile.exists()) {
            Log2.rootTree.d("Created new file %s", currentFile.getAbsolutePath());
            writeHeader();
            // delete the oldest files (by name) beyond historyLength:
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files, (first, second) -> first.getName().compareTo(second.getName()));
                // Only files beyond historyLength are removed, starting from the smallest names.
                // Example: with historyLength 7 and 9 files, the first 2 by name are deleted; with
                // 7 or fewer, none are.
                for (int i = 0; i < files.length - historyLength; i++) {
                    Log2.rootTree.d("Deleting the oldest log file %s", files[i].getAbsolutePath());
                    files[i].delete();
                }
            }
        }
    }
}
