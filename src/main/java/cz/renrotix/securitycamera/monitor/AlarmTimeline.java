/*
 * Joins a list of alarm clips into one continuous timeline. Each clip gets a start offset on that
 * timeline and a wall-clock start, and its block values become TimelineBlock entries placed
 * relative to it. An HLS playlist lists every clip as its own segment. The constructor builds all
 * of this once. Afterwards, setPositionMs stores the player position through AlertsGroup and
 * updates two indexes: alertPosition for the current clip and blocksPosition for the current block
 * entry. setPositionIdAndDiff and getPositionIdAndDiff translate between a position and a clip id
 * plus an offset in ms.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AlarmDataCodec.VideoBlockData;
import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.Log2;
import androidx.core.util.Pair;

public class AlarmTimeline extends AlertsGroup {

    /**
     * A null-data entry is only inserted for an uncovered stretch longer than 500 ms, and a block
     * starting less than this distance after a resolution change is moved to that change.
     */
    private static final int BLOCKS_GRID_MIN_GAP = 500;
    /**
     * A block starts this many ms before the event it shows, so it appears on the timeline
     * slightly ahead of the event.
     */
    private static final int BLOCKS_GRID_PREPOS_MS = 1000;
    /**
     * Each block counts as covering the timeline until this many ms after its event, and
     * blockPosLimitMs is set from it.
     */
    private static final int BLOCKS_GRID_POSTPOS_MS = 1500;

    /**
     * Start of each clip on the joined timeline in ms, built by summing the durations of the clips
     * before it; the Arrays.binarySearch calls rely on this order.
     */
    private final long[] timelineListMs;
    /**
     * Wall-clock start of each clip in epoch ms, indexed like timelineListMs.
     */
    private final long[] timeStartListMs;
    /**
     * Entries in insertion order, following the clips and their block lists, where null data marks
     * a stretch with no alarm block; the stepping and Collections.binarySearch in
     * setBlocksListPosition assume ascending times.
     */
    private final List<TimelineBlock> timeLineAlertBlocks;
    private final List<String> gDriveTimestamps;
    /**
     * Index into timeLineAlertBlocks of the entry that holds the current timeline position.
     */
    private int blocksPosition;
    private final long clipDuration;
    private final String m3u8;

    public AlarmTimeline(List<VideoMedia> reducedData, float blockSize) {
        // The raw cast hands the list to AlertsGroup, and the methods below cast alarmsData
        // entries back to VideoMedia.
        super((List) reducedData, blockSize);

        timelineListMs = new long[reducedData.size()];
        timeStartListMs = new long[reducedData.size()];
        timeLineAlertBlocks = new ArrayList<>();
        gDriveTimestamps = new ArrayList<>();
        blocksPosition = 0;


        StringBuilder sb = new StringBuilder(1024);
        sb.setLength(0);
        sb.append("#EXTM3U");
        sb.append("\n#EXT-X-VERSION:3");
        // The target duration needs the longest clip, which is only known after the loop, so it is
        // inserted at this offset at the end.
        int targetDurationPosition = sb.length();
        sb.append("\n#EXT-X-INDEPENDENT-SEGMENTS");


        float maxDuration = 0;
        int lastResX = 0;
        int lastResY = 0;
        long timelineOffset = 0;
        // Timeline ms of the latest resolution change; blocks are not placed before it.
        long resChangeMs = 0;
        // Timeline ms up to which the last block covers; gaps are measured from here.
        long blockPosLimitMs = 0;

        for (int n=0; n<reducedData.size(); n++) {
            VideoMedia video = reducedData.get(n);

            // timelineOffset is kept in microseconds
            timelineListMs[n] = (int)(timelineOffset / 1000);
            timeStartListMs[n] = video.getDate().getTime();

            // Since lastResX and lastResY start at 0, the first clip counts as a change unless it
            // reports 0x0, which sets resChangeMs to 0.
            if (video.getResolutionX() != lastResX || video.getResolutionY() != lastResY) {
                resChangeMs = timelineListMs[n];
                Log2.rootTree.d("+++ resolution change time %1$.3f %2$dx%3$d -> %4$dx%5$d", resChangeMs / 1000.0F, lastResX, lastResY, video.getResolutionX(), video.getResolutionY());
                lastResX = video.getResolutionX();
                lastResY = video.getResolutionY();
                // If the previous block's coverage reaches past the new resolution's start, it is
                // cut back to the change, so a gap entry begins no later than there.
                blockPosLimitMs = Math.min(blockPosLimitMs, resChangeMs);
            }


            boolean landscapeBlock = video.getResolutionX() >= video.getResolutionY();

            List<VideoBlockData> blocksList = video.getBlockValuesList();
            for (int i=0; blocksList != null && i<blocksList.size(); i++ ) {
                VideoBlockData bd = blocksList.get(i).clone();
                // timeDiff is relative to the clip start. For a clip at 12000 on the timeline and
                // 1000000 on the clock, timeDiff 3000 gives timeStampMs 1003000 and timeDiff
                // 15000.
                bd.timeStampMs = timeStartListMs[n] + bd.timeDiff;
                bd.timeDiff += timelineListMs[n];

                //apply limits
                long blockPos = bd.timeDiff - BLOCKS_GRID_PREPOS_MS;
                // A block that would start before the change or less than 500 ms after it snaps to
                // the change; with the change at 12000 and an event at 12800, 11800 is below
                // 12500, so the block starts at 12000.
                if (blockPos < resChangeMs + BLOCKS_GRID_MIN_GAP) {
                    blockPos = resChangeMs;
                }
                // An event at 5000 sets the limit to 6500; a next event at 9000 gives blockPos
                // 8000, which is above 7000, so a null-data entry is added at 6500 to mark the
                // uncovered stretch.
                if (blockPos > blockPosLimitMs + BLOCKS_GRID_MIN_GAP) {
                    timeLineAlertBlocks.add(new TimelineBlock(blockPosLimitMs, null, false));
                }

                TimelineBlock tb = new TimelineBlock(blockPos, bd, landscapeBlock);
                timeLineAlertBlocks.add(tb);

                blockPosLimitMs = bd.timeDiff + BLOCKS_GRID_POSTPOS_MS;
            }

            // Seconds to microseconds: 4.5 s gives 4500000, which moves the next clip's start by
            // 4500 ms.
            int durationMs = (int)(video.getDuration() * 1000000);
            timelineOffset += durationMs;
            maxDuration = Math.max(maxDuration, video.getDuration());


            // Every clip is its own segment after a discontinuity tag, with its duration in
            // seconds and a file URI whose path AlarmVideoDataSource parses when the segment is
            // opened.
            sb.append("\n#EXT-X-DISCONTINUITY");
            sb.append("\n#EXTINF:");
            sb.append(video.getDuration());
            sb.append(",");
            sb.append("\nfile:///");
            sb.append(CameraUtils.getAlarmVideoFileName(video.getId(), video.isEncrypted()));
            if (video.isStoredGDrive()) {
                gDriveTimestamps.add(video.getId());
            }
        }

        // Longest clip rounded up, so 4.2 s gives 5.
        sb.insert(targetDurationPosition, "\n#EXT-X-TARGETDURATION:" + (int)Math.ceil(maxDuration));
        sb.append("\n#EXT-X-ENDLIST");


        clipDuration = timelineOffset / 1000;

        //check first alarm grid
        if ( !timeLineAlertBlocks.isEmpty() && TimelineBlock.getTime(timeLineAlertBlocks.get(0)) != 0) {
            timeLineAlertBlocks.add(0, new TimelineBlock(0, null, false));
        }

        //check last alarm grid
        if (timeLineAlertBlocks.isEmpty()) {
            timeLineAlertBlocks.add(new TimelineBlock(0, null, false));
        } else if (blockPosLimitMs < clipDuration - BLOCKS_GRID_MIN_GAP && TimelineBlock.getBlocksValueData(timeLineAlertBlocks.get(timeLineAlertBlocks.size() - 1)) != null) {
            timeLineAlertBlocks.add(new TimelineBlock(blockPosLimitMs, null, false));
        }

        m3u8 = sb.toString();
    }


    /**
     * Finds the clip that holds the timeline position and stores its index in alertPosition.
     * Staying put or moving one clip forward or back is checked directly, and any other jump uses
     * a binary search.
     */
    private void setAlertPosition() {
        long timelinePosition = getTimelinePosition();
        if (timelinePosition >= timelineListMs[alertPosition]) {
            if (timelinePosition >= timelineListMs[alertPosition] &&
                    (alertPosition + 1 >= timelineListMs.length || timelinePosition < timelineListMs[alertPosition + 1])) {
                return; //unchanged
            } else if (alertPosition < timelineListMs.length - 1 && timelinePosition >= timelineListMs[alertPosition + 1] &&
                        (alertPosition + 2 >= timelineListMs.length || timelinePosition < timelineListMs[alertPosition + 2])) {
                alertPosition++;
                return;
            }
        } else {
            if (alertPosition > 0 && timelinePosition >= timelineListMs[alertPosition - 1]) {
                alertPosition--;
                return;
            }
        }

        // A miss gives -(insertion point) - 1, which turns into insertion point - 1, the clip
        // starting before the position: with starts 0, 5000, 9000 and position 7000 the search
        // returns -3, so index 1. Only a position before the first start stays negative.
        int index = Arrays.binarySearch(timelineListMs, timelinePosition);
        if (index < 0) {
            index = index * -1 - 2;
        }
        if (index >= 0) {
            alertPosition = index;
        } else {
            ErrorReporter.report("Error in timeline list");
        }
    }


    /**
     * Same scheme as setAlertPosition over timeLineAlertBlocks, except that a position equal to
     * the next entry's time keeps the current entry in the first check.
     */
    private void setBlocksListPosition() {
        if (timeLineAlertBlocks.isEmpty()) {
            return;
        }

        long playerPosMs = getTimelinePosition();
        long currentBlockPos = TimelineBlock.getTime(timeLineAlertBlocks.get(blocksPosition));
        if (playerPosMs >= currentBlockPos) {
            if (blocksPosition + 1 >= timeLineAlertBlocks.size() ||
                    playerPosMs <= TimelineBlock.getTime(timeLineAlertBlocks.get(blocksPosition + 1))) {
                return; //unchanged
            } else if (blocksPosition + 1 < timeLineAlertBlocks.size() &&
                        playerPosMs >= TimelineBlock.getTime(timeLineAlertBlocks.get(blocksPosition + 1)) &&
                        (blocksPosition + 2 >= timeLineAlertBlocks.size() || playerPosMs < TimelineBlock.getTime(timeLineAlertBlocks.get(blocksPosition + 2)))) {
                blocksPosition++;
                return;
            }
        } else if (blocksPosition > 0 && playerPosMs >= TimelineBlock.getTime(timeLineAlertBlocks.get(blocksPosition - 1))) {
            blocksPosition--;
            return;
        }

        // TimelineBlock compares itself with a Long, so the list is searched directly with the
        // position in ms; a miss is converted as in setAlertPosition.
        int index = Collections.binarySearch(timeLineAlertBlocks, playerPosMs);
        if (index < 0) {
            index = index * -1 - 2; //set the position of falling alarm grid
        }
        if (index >= 0) {
            blocksPosition = index;
        } else {
            StringBuilder sb = new StringBuilder();
            for (TimelineBlock bd : timeLineAlertBlocks) {
                sb.append(TimelineBlock.getTime(bd));
                sb.append(", ");
            }
            throw new RuntimeException("Error in searching " + playerPosMs + " at pos " + index + " timeline list: " + sb);
        }
    }


    public long getClipDuration() {
        return clipDuration;
    }

    public TimelineBlock getCurrentBlocksData() {
        return blocksPosition < timeLineAlertBlocks.size() ? timeLineAlertBlocks.get(blocksPosition) : null;
    }

    public List<String> getGDriveTimestamps() {
        return gDriveTimestamps;
    }

    public String getM3u8() {
        return m3u8;
    }

    public int getPositionDiff() {
        // Offset in ms of the position from the start of the clip at alertPosition.
        return (int)(getTimelinePosition() - timelineListMs[alertPosition]);
    }

    /**
     * With no clips the id is null. A clip count that differs from timelineListMs, or a position
     * before the first start, gives the first clip with offset 0, and an exact clip start also
     * gives offset 0.
     */
    public Pair<String, Integer> getPositionIdAndDiff() {
         if (alarmsData.size() == 0) {
             return new Pair<>(null, 0);
         } else if (timelineListMs.length != alarmsData.size()) {
             return new Pair<>(((VideoMedia) alarmsData.get(0)).getId(), 0);
         } else {
             int index = Arrays.binarySearch(timelineListMs, getTimelinePosition());
             if (index >= 0) {
                 return new Pair<>(((VideoMedia) alarmsData.get(index)).getId(), 0);
             } else if (index == -1) {
                 Log2.rootTree.e("Error: timeline does not start with 0");
                 return new Pair<>(((VideoMedia) alarmsData.get(0)).getId(), 0);
             } else {
                 index = (index * -1 - 2);
                 int diff = (int)(getTimelinePosition() - timelineListMs[index]);
                 return new Pair<>(((VideoMedia) alarmsData.get(index)).getId(), diff);
             }
         }
    }

    public long[] getTimeStartListMs() {
        return timeStartListMs;
    }

    public long[] getTimelineListMs() {
        return timelineListMs;
    }

    /**
     * Missing input or a size mismatch resets the position and both indexes to 0. alarmsData is
     * binary-searched by id, so it must be sorted in that order, and for an unknown id the offset
     * is ignored.
     */
    public void setPositionIdAndDiff(String id, int diff) {
        if (id == null || alarmsData == null || alarmsData.size() == 0 || timelineListMs.length != alarmsData.size()) {
            setTimelinePosition(0);
            alertPosition = 0;
            blocksPosition = 0;
        } else {
            int index = Collections.binarySearch(alarmsData, id);
            int shift = 1;
            if (index >= 0) {
                setTimelinePosition(timelineListMs[index] + diff);
            } else {
                // resIndex is the insertion point. Past the last clip, the position goes to that
                // clip's start plus its duration in ms. Otherwise it goes to the start of the clip
                // that would follow the id, so insertion point 2 gives timelineListMs[2].
                index *= -1;
                int resIndex = index - 1;
                if (resIndex == alarmsData.size()) {
                    VideoMedia vd = (VideoMedia) alarmsData.get(resIndex - 1);
                    setTimelinePosition(timelineListMs[alarmsData.size() - 1] + (int) (vd.getDuration() * 1000));
                } else {
                    setTimelinePosition(timelineListMs[resIndex]);
                    shift = 0;
                }
                index = resIndex - shift;
            }

            alertPosition = index;
            // alertPosition was set directly above, so only the block index is recomputed.
            setBlocksListPosition();
        }
    }


    /**
     * setTimelinePosition runs first because both index updates read getTimelinePosition(), and an
     * unchanged position skips the work.
     */
    public void setPositionMs(long positionMs) {
        if (positionMs == getTimelinePosition()) {
            return;
        }
        setTimelinePosition(positionMs);

        setAlertPosition();
        setBlocksListPosition();
    }



    /**
     * Holds the start in ms on the joined timeline, the block data shown or null for an empty
     * stretch, and whether the clip is landscape; comparing with a Long lets
     * Collections.binarySearch look up a position.
     */
    public record TimelineBlock(long time, VideoBlockData blocksValueData, boolean landscapeImage) implements Comparable<Long> {

        public static VideoBlockData getBlocksValueData(AlarmTimeline.TimelineBlock tl) {
            return tl.blocksValueData;
        }

        public static long getTime(AlarmTimeline.TimelineBlock tl) {
            return tl.time;
        }

        @Override
        public int compareTo(Long otherMs) {
            // The argument is unboxed, so a null argument throws NullPointerException.
            if (this.time < otherMs) {
                return -1;
            } else if (this.time == otherMs) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
