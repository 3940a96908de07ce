/*
 * Keeps a rolling cache of transport-stream segments for one live stream and serves them for a
 * playlist. The constructor picks a segmenter by stream type, and start initializes it and turns
 * segmenting on. After that, addEncodedPacket passes each packet through the segmenter, numbers
 * every finished segment from an atomic counter and evicts old ones. getLiveTsSegments lists the
 * newest tsCount segments, and fetchTsSegmentByIndex serves one segment and stamps its access
 * time. stop closes the segmenter but keeps the cache, while close also clears it.
 */
package unnamed;

import android.graphics.Point;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 表示一个直播频道（流）
 */
public class LiveTsStream {
    public static final int STREAM_TYPE_AAC = 1;
    public static final int STREAM_TYPE_H264 = 11;
    public static final int STREAM_TYPE_AAC_H264_MIXED = 21;

    private final long streamId;
    private final int streamType;
    private final int tsCount; // m3u8包含的ts数量
    private final int tsKeepBeforeDelete; // 在包含的ts之外保留至少多少个ts
    // 由streamType决定
    private TsSegmenter tsSegmenter = null;
    private final Map<Long, TsSegment> tsSegments = new ConcurrentHashMap<>();
    private final AtomicLong tsIndexGen = new AtomicLong(0); // ts索引号生成器
    private boolean running = false;
    private VideoQuality videoQuality;
    private final long ctime = System.currentTimeMillis();
    private boolean discontinue;
    private long mtimeAudio = ctime, mtimeVideo = ctime; // 音视频最后修改时间

    public LiveTsStream(long streamId, int streamType, int tsCount, int tsKeepBeforeDelete) {
        this.streamId = streamId;
        this.streamType = streamType;
        this.tsCount = tsCount;
        this.tsKeepBeforeDelete = tsKeepBeforeDelete;
        switch (streamType) {
            case STREAM_TYPE_AAC:
                tsSegmenter = new AacTsSegmenter();
                break;
            case STREAM_TYPE_H264:
                tsSegmenter = new AvcFrameAssembler();
                break;
            case STREAM_TYPE_AAC_H264_MIXED:
                tsSegmenter = new MixedTsSegmenter();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the cached keys, sorts them ascending and keeps only the newest tsCount; with keys
     * 3..10 and tsCount 5 it returns 6..10.
     */
    private long[] fetchTsIndexs() {
        Set<Long> tsIndexSet = new LinkedHashSet<>(tsSegments.keySet());
        long[] tsIndexArr = new long[tsIndexSet.size()];
        int i = 0;
        for (long idx : tsIndexSet) {
            tsIndexArr[i++] = idx;
        }
        Arrays.sort(tsIndexArr);

        if (tsIndexArr.length > tsCount) {
            long[] arr = new long[tsCount];
            System.arraycopy(tsIndexArr, tsIndexArr.length - tsCount, arr, 0, tsCount);
            return arr;
        } else {
            return tsIndexArr;
        }
    }

    /**
     * Returns null when the stream is stopped, has no segmenter, or the segmenter has not yet
     * completed a segment for this packet.
     */
    public synchronized TsSegment addEncodedPacket(byte btag, byte[] data, long pts) {
        // Packets are tagged with their stream type. The modify times are updated even while the
        // stream is stopped.
        if (btag == STREAM_TYPE_H264) {
            mtimeVideo = System.currentTimeMillis();
        } else if (btag == STREAM_TYPE_AAC) {
            mtimeAudio = System.currentTimeMillis();
        }
        if (tsSegmenter != null && this.running) {
            byte[] tsData = tsSegmenter.getTsBuf(btag, data, pts);
            if (tsData == null) {
                return null;
            }
            // The counter starts at 0, so the first segment gets index 1, and getLastIndex reports
            // 0 until a segment exists.
            long tsIndex = tsIndexGen.incrementAndGet();
            TsSegment tsSeg = new TsSegment(
                    "live" + tsIndex + ".ts",
                    tsData,
                    tsSegmenter.getTsSegTime(),
                    tsSegmenter.getCurrentTimeStamp(),
                    tsIndex,
                    new Point(videoQuality.getResolutionX(), videoQuality.getResolutionY()));
            tsSeg.setDiscontinue(discontinue);
            // start sets the flag, so only the first segment after each start is marked
            // discontinuous.
            discontinue = false; // 只有m3u8上只有一个discontinue项
            tsSegments.put(tsIndex, tsSeg);
            Log2.rootTree.i("##streamId=%1$d, add ts %2$s, total: %3$d",
                    streamId, tsSeg.toString(), tsSegments.size());
            // Keeps the newest tsCount + tsKeepBeforeDelete segments, so segments just dropped
            // from the playlist can still be fetched for a while. With tsCount 3, keep 2 and cache
            // 2..6, adding 7 makes six entries, the threshold becomes 7 - 5 = 2, and index 2 is
            // removed, leaving 3..7.
            if (tsSegments.size() > tsCount + tsKeepBeforeDelete) {
                // Removing through the key-set iterator deletes the entry from the map itself.
                for (Iterator<Long> it = tsSegments.keySet().iterator(); it.hasNext(); ) {
                    Long idx = it.next();
                    if (idx <= tsIndex - (tsCount + tsKeepBeforeDelete)) {
                        it.remove();
                        Log2.rootTree.i("##streamId=%1$d,  remove ts index=%2$d,  cache size=%3$d", streamId, idx, tsSegments.size());
                    }
                }
            }
            return tsSeg;
        }
        return null;
    }

    public synchronized void close() {
        stop();
        tsSegments.clear();
    }

    /**
     * 返回null表示ts不存在，否则返回ts分段
     */
    public TsSegment fetchTsSegmentByIndex(long tsIndex) {
        synchronized (this) {
            // A negative index returns null without a lookup.
            if (tsIndex >= 0) {
                TsSegment tsSeg = tsSegments.get(tsIndex);
                if (tsSeg != null) {
                    tsSeg.setLastTime(System.currentTimeMillis());
                }
                return tsSeg;
            }
        }
        return null;
    }

    public long getLastIndex() {
        return tsIndexGen.get();
    }

    /**
     * Appends the playlist segments to segs in ascending index order and returns the first listed
     * index, or -1 when the cache is empty.
     */
    public synchronized long getLiveTsSegments(List<TsSegment> segs) {
        long firstIndex = -1;
        long[] tsIndexs = fetchTsIndexs();
        for (long tsIndex : tsIndexs) {
            // Going through fetchTsSegmentByIndex also refreshes each segment's last access time;
            // the lock is re-entrant, so the nested synchronized block does not block.
            TsSegment tsSeg = fetchTsSegmentByIndex(tsIndex);
            if (tsSeg != null) {
                segs.add(tsSeg);
            } else {
                // 由于缓存限制可能导致m3u8中部分ts不存在
                Log2.rootTree.d("get m3u8 err: ts index=%d not found", tsIndex);
            }
        }
        if (tsIndexs.length > 0) {
            firstIndex = tsIndexs[0];
        }
        return firstIndex;
    }

    public long getMtime() {
        // For a mixed stream the older of the two times is used, so it counts as idle as soon as
        // either audio or video stops arriving.
        if (streamType == STREAM_TYPE_AAC) {
            return mtimeAudio;
        } else if (streamType == STREAM_TYPE_H264) {
            return mtimeVideo;
        }
        return Math.min(mtimeAudio, mtimeVideo);
    }

    public long getStreamId() {
        return streamId;
    }

    public int getStreamType() {
        return streamType;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Is ignored when either parameter is null or the stream is AAC-only. Unlike start, it takes
     * no lock.
     */
    public void setAvcStreamParams(byte[] sps, byte[] pps) {
        if (tsSegmenter != null && sps != null && pps != null) {
            if (tsSegmenter instanceof MixedTsSegmenter) {
                ((MixedTsSegmenter) tsSegmenter).setAvcStreamParams(sps, pps);
            } else if (tsSegmenter instanceof AvcFrameAssembler) {
                ((AvcFrameAssembler) tsSegmenter).setAvcStreamParams(sps, pps);
            }
        }
    }

    /**
     * audioConstants表示音频信息，在streamType=AAC或AAC_H264_MIXED时需要
     */
    public synchronized void start(AudioConstants audioConstants, VideoQuality videoQuality) {
        // Resetting both times stops a restarted stream from looking idle because of the time
        // before the restart.
        mtimeVideo = mtimeAudio = System.currentTimeMillis();
        this.videoQuality = videoQuality;
        // The casts match the segmenter that the constructor created for the same streamType.
        switch (streamType) {
            case STREAM_TYPE_AAC:
                ((AacTsSegmenter) tsSegmenter).initialize(audioConstants);
                break;
            case STREAM_TYPE_H264:
                ((AvcFrameAssembler) tsSegmenter).initialize(videoQuality);
                break;
            case STREAM_TYPE_AAC_H264_MIXED:
                ((MixedTsSegmenter) tsSegmenter).initialize(audioConstants, videoQuality);
                break;
            default:
                break;
        }
        discontinue = true;
        running = true;
    }

    /**
     * Segments already cached stay fetchable after stop; later packets only update the modify
     * times until start is called again.
     */
    public synchronized void stop() {
        if (tsSegmenter != null) {
            tsSegmenter.close();
        }
        running = false;
    }

}
