package unnamed;

import cz.renrotix.securitycamera.monitor.AlertViewHolder;
import cz.renrotix.securitycamera.monitor.AlertsGroup;

/**
 * Requests of an alerts box holder to the list adapter that are common to image and video boxes:
 * grid mode and width, marking and opening the preview.
 */
public interface AlertGridListener {
    /**
     * isChecked is the new marked state of alert alarmId in the holder's box.
     */
    void onAlertMarkEvent(AlertViewHolder holder, int alarmId, boolean isChecked);

    int onGridModeRequest();

    int onGridWidthRequest();

    void onPreviewClick(AlertViewHolder holder, AlertsGroup group);
}
