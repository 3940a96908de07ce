/*
 * Routes a click on a camera box to one of four static CameraBoxViewHolder handlers, chosen by the
 * action code fixed at construction, passing the stored holder, entry and clicked view.
 */
package unnamed;

import android.view.View;

import cz.renrotix.securitycamera.monitor.CameraBoxViewHolder;

public final class MonitorClickListener2 implements View.OnClickListener {

    public final CameraBoxViewHolder controller;
    public final MonitorEntry item;
    public final int action;

    public MonitorClickListener2(CameraBoxViewHolder controller, MonitorEntry item, int action) {
        this.controller = controller;
        this.item = item;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                CameraBoxViewHolder.callBoxClick(controller, item, v);
                break;
            case 1:
                CameraBoxViewHolder.callAlertsClick(controller, item, v);
                break;
            case 2:
                CameraBoxViewHolder.callSettingsClick(controller, item, v);
                break;
            // Any code other than 0, 1 or 2 lands here, so an unrecognized value still triggers
            // the video handler.
            default:
                CameraBoxViewHolder.callVideoClick(controller, item, v);
                break;
        }
    }

}
