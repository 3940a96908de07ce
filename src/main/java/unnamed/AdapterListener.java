/*
 * Holder events of the alerts list that its adapter must handle, on top of those of
 * AlertGridListener. All seven methods here have the same signatures as methods of
 * AdapterInteractionListener, so each can be passed straight on to the list screen.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.AlertHeaderViewHolder;
import cz.renrotix.securitycamera.monitor.AlertImagesPanel;
import cz.renrotix.securitycamera.monitor.DayHeader;
import cz.renrotix.securitycamera.monitor.ImageBox;
import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Implemented by AlertBoxAdapter: events of the day header holders and of the image box holders.
 */
public interface AdapterListener extends AlertGridListener {
    void onHeaderClick(AlertHeaderViewHolder holder, DayHeader section);

    void onHeaderLongClick(AlertHeaderViewHolder holder, DayHeader section);

    void onAlertMarkEvent(AlertImagesPanel panel, ImageBox box, int markItems);

    String onGetPlaySpeedImagesText();

    int onGetPlaySpeedImagesValue();

    void onMediaFileRequest(int mediaType, MediaRecord alarm);

    void onSetPlaySpeedImages(int value);
}
