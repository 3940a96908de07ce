/*
 * Writes JPEG cover images for alarm videos and tells the listener on the main thread once each
 * file is written. makeSnapshot grabs the frame now showing on a box's view. addSnapshotRequest
 * decodes the first frame of the alarm's cached video, waiting for a download when the file is not
 * cached. Encoding, downloading and decoding all run on one single-thread executor, so jobs run
 * one after another in the order given, and release() stops it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.monitor.AlarmTimeline;
import cz.renrotix.securitycamera.monitor.AlertVideoBox;
import cz.renrotix.securitycamera.monitor.MediaRecord;
import cz.renrotix.securitycamera.monitor.VideoMedia;

/**
 * Cover images of the video boxes of the alerts list, stored next to the cached videos under
 * CameraUtils.getAlarmVideoSnapshotFileName: the frame left on a box's screen when the shared player
 * is detached from it (makeSnapshot), or the first frame of an alarm video that has no cover yet
 * (addSnapshotRequest, which downloads the video first). The listener is told on the main thread.
 */
public class VideoSnapshoter {
    private final Context context;
    private final String cameraId;
    private final MediaFileRequester requester;
    private final SnapshotListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one worker thread, so a download wait of up to 30 seconds in addSnapshotRequest delays
     * every job queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public VideoSnapshoter(Context context, String cameraId, MediaFileRequester requester, SnapshotListener listener) {
        this.context = context.getApplicationContext();
        this.cameraId = cameraId;
        this.requester = requester;
        this.listener = listener;
    }

    private File snapshotFile(String alarmId, boolean positioned) {
        File cacheDir = CameraUtils.getMonAlarmVideosCacheDir(context, cameraId, alarmId);
        // Creates the directory on each call, before saveAndNotify opens the file for writing.
        CameraUtils.createDir(cacheDir);
        return new File(cacheDir, CameraUtils.getAlarmVideoSnapshotFileName(alarmId, positioned));
    }

    /** Keeps the current frame of the box's screen as the box's cover. */
    public void makeSnapshot(AlertVideoBox holder, AlarmTimeline box) {
        if (holder == null || box == null) {
            return;
        }
        final String alarmId = box.getCurrentAlarm().getId();
        // A positive position difference picks the positioned variant of the file name.
        final File outFile = snapshotFile(alarmId, box.getPositionDiff() > 0);
        View screen = holder.getSurfaceView();
        if (screen instanceof TextureView) {
            // The TextureView returns a bitmap of its current frame directly; a null bitmap means
            // nothing is saved.
            Bitmap bitmap = ((TextureView) screen).getBitmap();
            if (bitmap != null) {
                executor.execute(() -> saveAndNotify(bitmap, outFile, alarmId));
            }
        } else if (screen instanceof SurfaceView && screen.getWidth() > 0 && screen.getHeight() > 0) {
            // A SurfaceView needs an asynchronous PixelCopy into a bitmap of its size; the size
            // check above keeps createBitmap from getting a zero width or height.
            SurfaceView surfaceView = (SurfaceView) screen;
            Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                // The copy result arrives on mainHandler; only a successful copy is passed to the
                // executor to be saved.
                PixelCopy.request(surfaceView, bitmap, result -> {
                    if (result == PixelCopy.SUCCESS) {
                        executor.execute(() -> saveAndNotify(bitmap, outFile, alarmId));
                    }
                }, mainHandler);
            } catch (IllegalArgumentException e) {
                // PixelCopy rejects a surface that is not valid; the snapshot is then skipped and
                // logged.
                Log2.rootTree.e("Cannot copy video surface: %s", e.getMessage());
            }
        }
    }

    /** Makes a cover from the first frame of the alarm video, downloading the video if needed. */
    public void addSnapshotRequest(VideoMedia media) {
        final String alarmId = media.getId();
        executor.execute(() -> {
            File videoFile = CameraUtils.getMonAlarmVideoCacheFile(context, cameraId, alarmId);
            if (!videoFile.exists()) {
                try {
                    // Blocks the executor thread for up to 30 seconds on the download task; a
                    // timeout, failure or interruption ends the job here.
                    videoFile = Tasks.await(requester.downloadMediaFile(2, (MediaRecord) media), 30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log2.rootTree.e("Cannot get video %1$s for snapshot: %2$s", alarmId, e.getMessage());
                    return;
                }
            }
            // The download may yield null or a missing file; in that case no cover is made.
            if (videoFile == null || !videoFile.exists()) {
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoFile.getAbsolutePath());
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    // Always uses the unpositioned file name, unlike makeSnapshot.
                    saveAndNotify(frame, snapshotFile(alarmId, false), alarmId);
                }
            } catch (RuntimeException e) {
                Log2.rootTree.e("Cannot read video frame %1$s: %2$s", alarmId, e.getMessage());
            } finally {
                try {
                    // release() can declare IOException, so it and runtime errors are both ignored
                    // here.
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        });
    }

    private void saveAndNotify(Bitmap bitmap, File outFile, String alarmId) {
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            // JPEG at quality 85; try-with-resources closes the stream before the listener is
            // told.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log2.rootTree.e("Cannot store video snapshot %1$s: %2$s", alarmId, e.getMessage());
            // A failed write is only logged, and the listener is not told.
            return;
        }
        mainHandler.post(() -> listener.onSnapshotReady(alarmId));
    }

    public void release() {
        // Drops queued jobs and interrupts a running one, which ends a download wait through the
        // catch in addSnapshotRequest; the executor rejects jobs submitted afterwards.
        executor.shutdownNow();
    }
}
