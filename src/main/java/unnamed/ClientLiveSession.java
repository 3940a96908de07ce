package unnamed;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HLS client's playlist state. Intro "wait" segments fill the slots that live TS segments do
 * not yet fill, and the playlist is ended after annonceEnd or 30 s without live segments.
 */
public class ClientLiveSession {
    private static final int WAIT_MAX_DURATION_SEC = 30;

    public enum ClientType {
        CHROMECAST,
        USER
    }

    private final ClientType clientType;
    private final long ctime;
    private long mtime;
    // Count of .ts segments in m3u8
    private final int tsCount;
    // index of the last wait segment
    private long waitTsLast;
    // first valid live ts no
    private long firstLiveTsNo;
    // True when we have to send the last .ts segment
    private boolean endTsSegment;
    // Keep the last m3u8 response to send it again once the end segment was reached
    private M3u8File lastM3u8;
    // Transport Stream segment stream
    private LiveTsStream liveStream;
    // Contains intro segment if waitVideoAvailable = true
    private byte[] waitBuffer;
    private final boolean waitVideoAvailable;
    private final Map<Long, TsSegment> waitSegments;
    private final Point waitVideoResolution;
    /**
     * Seconds, from the intro info JSON. It is multiplied by 1000 to compare with millisecond
     * timestamps.
     */
    private float waitVideoDuration;

    private final M3u8PlaylistGenerator m3u8Builder;

    private boolean sessionFinished;

    public ClientLiveSession(Context context, LiveTsStream liveStream, ClientType clientType, int tsCount, CameraSettingsManager cameraSettings, String preferredQuality) {
        // set current time
        this.clientType = clientType;
        ctime = System.currentTimeMillis();
        mtime = ctime;
        this.tsCount = tsCount;
        waitTsLast = 0L;
        firstLiveTsNo = -1L;
        endTsSegment = false;
        lastM3u8 = null;

        // init stream
        setLiveStream(liveStream);
        waitSegments = new HashMap<>();

        // This must follow setLiveStream, because getIntroResolution reads liveStream. Wait video
        // is enabled only if both the .ts file and its duration load.
        waitVideoResolution = getIntroResolution(context, cameraSettings, preferredQuality);
        waitVideoAvailable = loadIntroFile(context, waitVideoResolution) && loadIntroLength(context, waitVideoResolution);

        m3u8Builder = new M3u8PlaylistGenerator(1.8f);

        sessionFinished = false;
    }

    /**
     * Manage waiting segments
     */
    private void manageWaitSegments(int tsCount) {
        String hlsSegmentName;

        // Create new wait segment ?
        long waitFirst = waitTsLast - tsCount;

        // Keeps segments (waitTsLast - tsCount, waitTsLast] present. For waitTsLast 10 and tsCount
        // 3 that is 10, 9 and 8.
        for (long index = waitTsLast; index > waitFirst; --index) {

            // if wait segment is missing
            if (!waitSegments.containsKey(index)) {

                // create segment
                Log2.rootTree.d("+++ adding wait ts segment wait%d.ts", index);
                hlsSegmentName = StringUtils.formatWithNumber("wait", ".ts", index);
                TsSegment newSegment = new TsSegment(hlsSegmentName, getWaitBuffer(index), waitVideoDuration, 0, index, waitVideoResolution);

                // and add it
                waitSegments.put(index, newSegment);
            }
        }

        // Remove previous wait segments
        if (waitSegments.size() > 0) {
            // Get all segments from map as list (create a copy)
            // Without it, we get a ConcurrentModificationException
            List<Long> segments = new ArrayList<>(waitSegments.keySet());
            // get current wait ts number
            long waitTs = (long) ((mtime - ctime) / (waitVideoDuration * 1000));
            for (Long idx : segments) {
                // wait segment already sent ? 1 is used as buffer for old wait segment
                if (idx < (waitTs - 1)) {
                    // log and remove segment from map
                    Log2.rootTree.d("+++ removing wait ts segment wait%d.ts", idx);
                    waitSegments.remove(idx);
                }
            }
        }

    }

    /**
     * Negative indexes have no segment. A hit refreshes the segment's last-use time.
     */
    private TsSegment fetchWaitSegmentByIndex(long index) {
        if (index < 0)
            return null;
        TsSegment tsSegment = waitSegments.get(index);
        if (tsSegment != null) {
            tsSegment.setLastTime(System.currentTimeMillis());
        }
        return tsSegment;
    }

    /**
     * Prefers the stream's own resolution when intro files exist for it. Otherwise it takes the
     * first supported resolution within the camera video size. null disables the wait video.
     */
    private Point getIntroResolution(Context context, CameraSettingsManager cameraSettings, String preferredQuality) {
        // Try to use best supported resolution for the provided video source quality
        if (liveStream != null) {
            if (liveStream.getVideoQuality() != null && CameraUtils.hlsIntroFilesExists(context, liveStream.getVideoQuality().getResolutionX(), liveStream.getVideoQuality().getResolutionY())) {
                return new Point(liveStream.getVideoQuality().getResolutionX(), liveStream.getVideoQuality().getResolutionY());
            }
        }

        // else use best supported quality
        for (Point quality : MediaCodecTester.getSupportedResolutions(context)) {
            if (quality.x <= cameraSettings.getVideoSize().x && quality.y <= cameraSettings.getVideoSize().y) {
                if (CameraUtils.hlsIntroFilesExists(context, quality.x, quality.y)) {
                    return new Point(quality.x, quality.y);
                }
            }
        }
        Log2.rootTree.e("No intro file found for any supported resolution");
        return null;
    }

    private boolean loadIntroFile(Context context, Point videoResolution) {
        if (videoResolution == null) {
            return false;
        }

        Log2.rootTree.d("Loading intro image at %1$dx%2$d", videoResolution.x, videoResolution.y);

        File resourceFile = CameraUtils.getHlsIntroTsFile(context, videoResolution.x, videoResolution.y);
        if (resourceFile == null || !resourceFile.exists() || !resourceFile.canRead()) {
            return false;
        }

        try (InputStream inputStream = new FileInputStream(resourceFile)) {
            // available() is taken as the file size. A read that does not fill the buffer in one
            // call counts as a failure.
            waitBuffer = new byte[inputStream.available()];

            if (inputStream.read(waitBuffer) == waitBuffer.length) {
                return true;
            }
        } catch (IOException e) {
            Log2.rootTree.e("Cannot find intro file: %s", e.getMessage());
        }
        return false;
    }

    private boolean loadIntroLength(Context context, Point videoResolution) {
        if (videoResolution == null) {
            return false;
        }

        File resourceFile = CameraUtils.getHlsIntroInfoFile(context, videoResolution.x, videoResolution.y);
        if (resourceFile == null || !resourceFile.exists() || !resourceFile.canRead()) {
            return false;
        }

        try (InputStream inputStream = new FileInputStream(resourceFile)) {
            int fileLength = inputStream.available();
            byte[] fileContent = new byte[fileLength];

            if (inputStream.read(fileContent) != fileLength) {
                return false;
            }

            JSONObject introInfos = new JSONObject(new String(fileContent, "UTF-8"));
            waitVideoDuration = (float) introInfos.getDouble("duration");
            return true;
        } catch (IOException | JSONException e) {
            Log2.rootTree.e("Cannot find intro file: %s", e.getMessage());
        }
        return false;
    }

    public void annonceEnd() {
        sessionFinished = true;
    }

    public long getCtime() {
        return ctime;
    }

    /**
     * Every call refreshes mtime. Once the end segment is set, the cached playlist is returned
     * unchanged.
     */
    public M3u8File getM3u8File(HttpServer.Credentials credentials) {
        // set modification time
        mtime = System.currentTimeMillis();

        // empty segment list
        final List<TsSegment> segments = new LinkedList<>();

        // if end sent
        if (endTsSegment) {
            Log2.rootTree.d("response m3u8, %s", lastM3u8);

            // re-send lastM3u8
            return lastM3u8;
        }

        final long firstAvailableTs;

        if (liveStream != null) {
            // else regular response get last available ts number
            firstAvailableTs = liveStream.getLiveTsSegments(segments);
        } else {
            firstAvailableTs = -1;
        }

        // use available TS count to adjust # of wait.ts
        final int available = segments.size();
        // Slots left for wait segments. If live segments exceed tsCount this goes negative and no
        // wait segments are added.
        final int remainingTs = tsCount - available;

        // configure first available ts
        // only if we have at least a new segment
        if (available > 0 && firstLiveTsNo < 0) {
            // Set only once, on the first response with live segments.
            firstLiveTsNo = firstAvailableTs;

            if (waitVideoAvailable) {
                // artificially jump WAIT segments to add filler video during eventual delay
                // set a start for WAIT segments we seek the difference between current time and stream time
                long waitTsStartNo = (long) ((mtime - ctime) / (waitVideoDuration * 1000));
                // and make sure we jump before first available segment
                waitTsLast = Math.max(waitTsLast, waitTsStartNo + remainingTs);
            }
        }

        // if no new TS, adjust lastWaitTs timer
        if (available == 0 && waitVideoAvailable) {
            // set a start for WAIT segments we seek the difference between current time and stream time
            waitTsLast = (long) ((mtime - ctime) / (waitVideoDuration * 1000)) + remainingTs;
        }

        // Waiting management
        if (waitVideoAvailable) {
            // Manage wait segments
            manageWaitSegments(remainingTs);

            // Add wait segments in segments list
            for (long index = waitTsLast; index > (waitTsLast - remainingTs); --index) {
                TsSegment segment = fetchWaitSegmentByIndex(index);
                if (segment != null) {
                    segment.setDiscontinue(index > 1);
                    segments.add(0, segment);
                }
            }
        }

        // WAITING segments use initial TS numbering for playlist
        long mediaSequence = Math.max(waitTsLast - remainingTs + 1, 1);

        // once live content is available
        if (available >= tsCount) {
            // increment mediaSequence with actual stream sequence count
            mediaSequence += firstAvailableTs - firstLiveTsNo;
        }

        // use stored firstLiveTsNo, if WAIT content is available firstLiveTsNo is higher
        // to keep flow of TS numbering
        long basePlaylistTs = firstLiveTsNo;
        // waitTsLast stays 0 when there is no wait video.
        if (waitTsLast == 0) {
            // if WAIT content is not available, count indexes from mediaSequence
            // to avoid discontinuity when playing from list
            basePlaylistTs += 999999999;
        }

        // set discontinuities
        for (int index = 0; index < available; ++index) {
            // each time the live index reaches a multiple of 1000000000
            segments.get((segments.size() - available) + index).setDiscontinue(((firstAvailableTs + index - basePlaylistTs) % 1000000000) == 0L);
        }

        long firstPlaylistTs = Math.max(waitTsLast - remainingTs - 1, 0);
        // once live content is available track m3u8 file start address
        if (available >= tsCount) {
            // Ceiling division. An offset of 0 adds 0, and any offset from 1 to 1000000000 adds 1.
            firstPlaylistTs += (firstAvailableTs - basePlaylistTs + 999999999) / 1000000000;
        }


        // when end detected
        if ((sessionFinished) || ((available == 0) && (mtime - ctime) > (WAIT_MAX_DURATION_SEC * 1000))) {
            // confirm end
            endTsSegment = true;
        }

        String queryParams = null;
        // Credentials are put into segment URLs only when the client sent them as query
        // parameters. They are URL-encoded.
        if(credentials != null && credentials.fromParams) {
            if(credentials.clientType == ClientType.CHROMECAST && credentials.sid != null) {
                queryParams = "?sid=" + encodeQueryValue(credentials.sid);
            } else if(credentials.clientType == ClientType.USER && (credentials.user != null & credentials.pwd != null)) {
                queryParams = "?user=" + encodeQueryValue(credentials.user) + "&pwd=" + encodeQueryValue(credentials.pwd);
            }
        }
        // create & generate m3u8 playlist
        lastM3u8 = m3u8Builder.generateM3u8(mediaSequence, firstPlaylistTs, segments, endTsSegment, queryParams);

        // log
        Log2.rootTree.d("response m3u8, %s", lastM3u8);

        // return this playlist
        return lastM3u8;
    }

    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on Java, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public long getMtime() {
        return mtime;
    }

    /**
     * Refreshes mtime on every fetch. Returns null when no wait video is loaded.
     */
    public byte[] getWaitBuffer(long waitTs) {
        this.mtime = System.currentTimeMillis();
        return waitVideoAvailable ? waitBuffer : null;
    }

    public void setLiveStream(LiveTsStream liveStream) {
        this.liveStream = liveStream;
    }

    @Override
    public String toString() {
        return "HlsClientSession: ctime=" + ctime + ", mtime=" + mtime;
    }

}
