/*
 * Carries every request of the alerts list. The adapter asks for play speeds, grid settings and
 * the video file requester, and reports header taps, preview taps, marking and media file
 * requests. Images and videos have separate speed getters and setters; the image speed is read as
 * an int and the video speed as a float.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.AlertHeaderViewHolder;
import cz.renrotix.securitycamera.monitor.AlertImagesPanel;
import cz.renrotix.securitycamera.monitor.AlertViewHolder;
import cz.renrotix.securitycamera.monitor.AlertsGroup;
import cz.renrotix.securitycamera.monitor.DayHeader;
import cz.renrotix.securitycamera.monitor.ImageBox;
import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Implemented by AlarmsFragment: what the alerts list adapter (AlertBoxAdapter) asks of and reports
 * to the list screen.
 */
public interface AdapterInteractionListener {
    MediaFileRequester getVideoFileRequester();

    /**
     * Marking of a whole box at an adapter position, with isLongClick passed along.
     */
    void onAlertMarkEvent(AlertsGroup box, int position, boolean isLongClick);

    void onAlertMarkEvent(AlertImagesPanel panel, ImageBox box, int markItems);

    String onGetPlaySpeedImagesText();

    int onGetPlaySpeedImagesValue();

    String onGetPlaySpeedVideoText();

    float onGetPlaySpeedVideoValue();

    int onGridModeRequest();

    int onGridWidthRequest();

    void onHeaderClick(AlertHeaderViewHolder holder, DayHeader day);

    void onHeaderLongClick(AlertHeaderViewHolder holder, DayHeader day);

    void onMediaFileRequest(int mediaType, MediaRecord alarm);

    void onPreviewClick(AlertViewHolder holder, AlertsGroup box);

    void onSetPlaySpeedImages(int value);

    void onSetPlaySpeedVideo(int value);
}
