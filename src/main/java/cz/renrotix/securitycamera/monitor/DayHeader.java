package cz.renrotix.securitycamera.monitor;

import java.util.HashMap;
import java.util.Map;

import unnamed.CameraUtils;
import unnamed.NamedItem;

/**
 * One day row of the alerts list, keyed by its day id ("yyyyMMdd"). It keeps the day's media summary,
 * its expanded/loading/marked state and, while its boxes are removed (collapsed), the alarms marked in
 * them (id to media type: 0 image, 1 video) and the selected positions of its boxes (id to
 * playback offset in ms), so they can be restored when the day is opened again.
 */
public class DayHeader extends NamedItem {
    private final MediaSummary dayData;
    private boolean expanded;
    private boolean loading;
    private boolean marked;
    private Map<String, Integer> bckMarked = new HashMap<>();
    private Map<String, Integer> bckPositions = new HashMap<>();

    public DayHeader(MediaSummary dayData) {
        super(dayData.getId());
        this.dayData = dayData;
    }

    public MediaSummary getDayData() {
        return dayData;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isToday() {
        // Checked against the clock on every call, so the answer changes once the day part of the
        // current time moves on.
        return getId().equals(CameraUtils.getTimeStampDayPart(System.currentTimeMillis()));
    }

    public int getBckMarkedCount() {
        return bckMarked.size();
    }

    /**
     * Returns the live map, so changes made by the caller change this header.
     */
    public Map<String, Integer> getBckMarked() {
        return bckMarked;
    }

    public void setBckMarked(Map<String, Integer> marked) {
        // The given map is copied, so later changes to it do not reach this header; null gives an
        // empty map.
        bckMarked = marked != null ? new HashMap<>(marked) : new HashMap<>();
    }

    public void addBckMarked(String alarmId, int mediaType) {
        bckMarked.put(alarmId, mediaType);
    }

    public boolean isBckMarked(String alarmId) {
        return bckMarked.containsKey(alarmId);
    }

    /**
     * A new map replaces the old one, so a map taken earlier from getBckMarked keeps its content.
     */
    public void resetBckMarked() {
        bckMarked = new HashMap<>();
    }

    public void cleanBckMarked() {
        bckMarked = new HashMap<>();
    }

    public void addBckPosition(String alarmId) {
        addBckPosition(alarmId, 0);
    }

    public void addBckPosition(String alarmId, int diffMs) {
        // Null ids are never stored, so isBckPosition(null) stays false.
        if (alarmId != null) {
            bckPositions.put(alarmId, diffMs);
        }
    }

    public boolean isBckPosition(String alarmId) {
        return bckPositions.containsKey(alarmId);
    }

    public int getBckPositionDiffMs(String alarmId) {
        Integer diff = bckPositions.get(alarmId);
        // An unknown id reads as 0, the same as an id added without an offset; only isBckPosition
        // tells them apart.
        return diff == null ? 0 : diff;
    }

    public void cleanBckPositions() {
        bckPositions = new HashMap<>();
    }
}
