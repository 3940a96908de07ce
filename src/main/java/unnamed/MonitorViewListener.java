/*
 * Declares the callbacks a monitor view uses to ask its host for grid settings and playback
 * speeds, to request media and video files, and to report alert mark events and clicks on previews
 * and day headers.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.AlertHeaderViewHolder;
import cz.renrotix.securitycamera.monitor.AlertImagesPanel;
import cz.renrotix.securitycamera.monitor.AlertViewHolder;
import cz.renrotix.securitycamera.monitor.AlertsGroup;
import cz.renrotix.securitycamera.monitor.MediaRecord;

public interface MonitorViewListener {
    int onGridModeRequest();
    int onGridWidthRequest();
    void onMediaFileRequest(int pos, MediaRecord rec);
    VideoFileRequester getVideoFileRequester();
    /**
     * Overloaded: this form reports a whole alert group with a type and an add or remove flag,
     * while the next one reports a single image panel with its mark info.
     */
    void onAlertMarkEvent(AlertsGroup alert, int type, boolean add);
    void onAlertMarkEvent(AlertImagesPanel pane, AlertMarkInfo info, int type);
    void onPreviewClick(AlertViewHolder holder, AlertsGroup alert);
    void onHeaderClick(AlertHeaderViewHolder holder, DayViewItem item);
    void onHeaderLongClick(AlertHeaderViewHolder holder, DayViewItem item);
    int onGetPlaySpeedImagesValue();
    String onGetPlaySpeedImagesText();
    void onSetPlaySpeedImages(int value);
    /**
     * Unlike the image speed, the video speed is read as a float but set as an int.
     */
    float onGetPlaySpeedVideoValue();
    String onGetPlaySpeedVideoText();
    void onSetPlaySpeedVideo(int value);
}
