/*
 * Supplies the bytes of each playlist segment to the Media3 HLS player. open takes a timestamp
 * from the segment URI path and uses the cached clip file, or asks the requester to download it
 * and waits up to 10 seconds. It then delegates to a FileDataSource, or to a bundled raw resource
 * video if no file results. read goes to whichever delegate the last open chose, and close closes
 * both. The nested Factory serves manifest requests from the generated playlist string and creates
 * a new instance for every other request.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.R;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;

import unnamed.CameraUtils;
import unnamed.Log2;
import unnamed.MediaFileRequester;

public class AlarmVideoDataSource extends BaseDataSource {

    private final Context context;
    private final String cameraId;
    private final MediaFileRequester requester;

    private FileDataSource fileDataSource;
    private RawResourceDataSource rawResDataSource;
    /**
     * Set by each open to pick the delegate that read uses.
     */
    private boolean isFallback;

    private Uri uri;

    public AlarmVideoDataSource(Context context, String cameraId, MediaFileRequester requester) {
        // Tells BaseDataSource that this source counts as network-based.
        super(true);

        this.context = context;
        this.cameraId = cameraId;
        this.requester = requester;

        fileDataSource = new FileDataSource();
        rawResDataSource = new RawResourceDataSource(context);
        isFallback = false;
    }



    /**
     * Returns null for a missing or unparsable name, or when the download fails or does not finish
     * within 10 seconds; the wait blocks the calling thread.
     */
    private File loadVideoFile(String fileName) {
        if (fileName == null) {
            Log2.rootTree.e("Missing dataSpec file name");
            return null;
        }

        String ts = CameraUtils.getTimeStampFromString(fileName);
        if (ts == null) {
            Log2.rootTree.e("wrong dataSpec file name %s", fileName);
            return null;
        }

        Log2.rootTree.d("+++ loading video file %s", ts);
        File videoFile = CameraUtils.getMonAlarmVideoCacheFile(context, cameraId, ts);
        if (videoFile.exists()) {
            Log2.rootTree.d("+++ video file %s found in cache", ts);
            return videoFile;
        } else {
            Log2.rootTree.d("+++ requesting video file %s and waiting 10 seconds", ts);
            Task<File> task = requester.downloadMediaFile(2, ts);
            try {
                // Tasks.await throws on failure, timeout or interruption, and each of these ends
                // in null here; on success the task is complete, so getResult does not block.
                Tasks.await(task, 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log2.rootTree.e("Error downloading video file: %s", e.getMessage());
                return null;
            }

            return task.getResult();
        }
    }


    @Override
    public void close() throws IOException {
        Log2.rootTree.d("+++ close");

        // Both delegates are closed, whichever one was opened.
        if (fileDataSource != null) {
            fileDataSource.close();
        }

        if (rawResDataSource != null) {
            rawResDataSource.close();
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String fileName = uri.getPath();

        File videoFile = loadVideoFile(fileName);

        // The existence check also covers a downloaded result that is null or no longer on disk.
        if (videoFile != null && videoFile.exists()) {
            Log2.rootTree.d("Video file %s found, showing", fileName);

            // Only the URI is replaced, so the position and length of the request carry over to
            // the cached file.
            DataSpec spec = dataSpec.buildUpon().setUri(Uri.parse(videoFile.toURI().toString())).build();
            isFallback = false;
            return fileDataSource.open(spec);
        } else {
            Log2.rootTree.d("Video file %s not found, showing fallback", fileName);

            // The URI path is the numeric resource id, a form that RawResourceDataSource accepts.
            Uri uriRes = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).path(Integer.toString(R.raw.black1280x720)).build();
            DataSpec spec = dataSpec.buildUpon().setUri(uriRes).build();
            isFallback = true;
            return rawResDataSource.open(spec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (isFallback) {
            return rawResDataSource.read(buffer, offset, readLength);
        } else {
            return fileDataSource.read(buffer, offset, readLength);
        }
    }



    public static final class Factory implements HlsDataSourceFactory {
        private final Context context;
        private final String cameraId;
        private final String m3u8;
        private final MediaFileRequester requester;

        public Factory(Context context, String cameraId, String m3u8, MediaFileRequester requester) {
            this.context = context;
            this.cameraId = cameraId;
            this.m3u8 = m3u8;
            this.requester = requester;
        }

        @Override
        public DataSource createDataSource(int dataType) {
            // the manifest request is served from the generated playlist
            if (dataType == C.DATA_TYPE_MANIFEST) {
                // No file backs the playlist; its text is handed over as bytes.
                return new ByteArrayDataSource(m3u8.getBytes());
            } else {
                // Each segment request gets a fresh data source.
                return new AlarmVideoDataSource(context, cameraId, requester);
            }

        }
    }

}
