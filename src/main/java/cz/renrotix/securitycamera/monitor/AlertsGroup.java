/*
 * Abstract named group of alert records, keyed by the id of its first record. It carries the
 * group's view state: the selected alert index, a timeline position, a marked count, a mark-all
 * flag and a minimum image ratio.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.List;

import unnamed.NamedItem;

public abstract class AlertsGroup extends NamedItem {

    final List<MediaRecord> alarmsData;
    float minImageRatio;
    private long timelinePosition;
    public int alertPosition;
    public int markedCount;
    public boolean readyToMarkAll;

    public AlertsGroup(List<MediaRecord> items, float minRatio) {
        // The list must be non-empty, because get(0) throws otherwise; the list is stored as
        // given.
        super(items.get(0).getId());
        alarmsData = items;
        minImageRatio = minRatio;
        alertPosition = 0;
        timelinePosition = 0;
        markedCount = 0;
        readyToMarkAll = false;
    }

    public List<MediaRecord> getAlarmsData() {
        return alarmsData;
    }

    public MediaRecord getCurrentAlarm() {
        // alertPosition must be a valid index into alarmsData.
        return alarmsData.get(alertPosition);
    }

    public float getMinImageRatio() {
        return minImageRatio;
    }

    public void setMinImageRatio(float minImageRatio) {
        this.minImageRatio = minImageRatio;
    }

    public long getTimelinePosition() {
        return timelinePosition;
    }

    public void setTimelinePosition(long timelinePosition) {
        this.timelinePosition = timelinePosition;
    }

}
