/*
 * Groups a count and a last timestamp under an id, together with the image query source and the
 * video day source the summary refers to. Everything except the count is fixed at construction;
 * setCount lets the total change while the summary keeps its identity.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel.AlarmQuerySource;
import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel.MediaDaySource;

public class MediaSummary {
    private int count;
    private final String id, lastTimeStamp;
    private final AlarmQuerySource sourceImages;
    private final MediaDaySource sourceVideos;

    public MediaSummary(String id, int count, String lastTimeStamp, AlarmQuerySource query, MediaDaySource mapSource){
        this.id = id;
        this.count = count;
        this.lastTimeStamp = lastTimeStamp;
        this.sourceImages = query;
        this.sourceVideos = mapSource;
    }

    public AlarmQuerySource getSourceImages() {
        return sourceImages;
    }

    public MediaDaySource getSourceVideos() {
        return sourceVideos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getLastTimeStamp() {
        return lastTimeStamp;
    }
}
