/*
 * A list item for one day of media. It keeps UI flags (expanded, loading, marked, today) and two
 * lazily created records keyed by id. One record maps marked ids to list places, and the other
 * holds a list of "bck" positions with millisecond offsets. Each getter treats a collection that
 * was never created as empty.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.MediaSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DayViewItem extends NamedItem {

    /**
     * Stays null until the first addBckMarked or setBckMarked call; resetBckMarked sets it back to
     * null.
     */
    private HashMap<String, Integer> bckMarked;

    /**
     * A list, so the same id can be added more than once; isBckPosition only checks membership.
     */
    private List<String> bckPositions;

    private HashMap<String, Integer> bckPositionsDiffMs;

    private final MediaSummary dayData;

    private boolean expanded;

    private boolean loading;

    private boolean marked;

    private boolean today;



    public static final int BCK_MARKED_IMAGE = 0;

    public static final int BCK_MARKED_VIDEO = 1;


    public DayViewItem(MediaSummary dayData) {
        super(dayData.getId());
        this.dayData = dayData;
        this.expanded = false;
        this.loading = false;
        this.marked = false;

        // today is set once, at construction, by comparing the id with the current day part. It
        // does not update if the item outlives that day.
        this.today = getId().equals(CameraUtils.getTimeStampDayPart());
    }

    public void addBckMarked(String id, int placeInListId) {
        if (bckMarked == null) {
            bckMarked = new HashMap<>();
        }
        bckMarked.put(id, placeInListId);
    }

    /**
     * A null id is ignored. A repeated id adds another list entry, but its offset replaces the old
     * one in the map.
     */
    public void addBckPosition(String id, int diffMs) {
        if (id == null) {
            return;
        }
        addBckPosition(id);
        if (bckPositionsDiffMs == null) {
            bckPositionsDiffMs = new HashMap<>();
        }
        bckPositionsDiffMs.put(id, diffMs);
    }

    public void cleanBckMarked() {
        if (bckMarked != null) {
            bckMarked.clear();
        }
    }

    public void cleanBckPositions() {
        if (bckPositions != null) {
            bckPositions.clear();
        }
        if (bckPositionsDiffMs != null) {
            bckPositionsDiffMs.clear();
        }
    }

    public HashMap<String, Integer> getBckMarked() {
        return bckMarked;
    }

    public int getBckMarkedCount() {
        if (bckMarked == null) {
            return 0;
        } else {
            return bckMarked.size();
        }
    }

    /**
     * Gives 0 both for an unknown id and for an id stored with 0.
     */
    public int getBckPositionDiffMs(String id) {
        if (bckPositionsDiffMs == null) {
            return 0;
        }
        Integer r = bckPositionsDiffMs.get(id);
        if (r != null) {
            return r;
        } else {
            return 0;
        }
    }

    public MediaSummary getDayData() {
        return dayData;
    }

    /**
     * Checking also consumes the mark: the first call for an id removes it and returns true, and
     * later calls return false.
     */
    public boolean isBckMarked(String id) {
        if (bckMarked == null) {
            return false;
        }
        if (bckMarked.containsKey(id)) {
            bckMarked.remove(id);
            return true;
        }
        return false;
    }

    public boolean isBckPosition(String id) {
        return bckPositions != null && bckPositions.contains(id);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isToday() {
        return today;
    }

    /**
     * Unlike cleanBckMarked, which empties the map but keeps it, this drops the map.
     */
    public void resetBckMarked() {
        bckMarked = null;
    }

    /**
     * Keeps the caller's map itself, so later changes on either side are shared.
     */
    public void setBckMarked(HashMap<String, Integer> bckMarked) {
        this.bckMarked = bckMarked;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * A null id is ignored, and the list is created on first use.
     */
    public void addBckPosition(String id) {
        if (id == null) {
            return;
        }
        if (bckPositions == null) {
            bckPositions = new ArrayList<>();
        }
        bckPositions.add(id);
    }
}
