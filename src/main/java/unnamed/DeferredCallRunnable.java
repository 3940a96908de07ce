/*
 * Runnable that calls one of two static AlertImagesPanel methods on the stored panel. Action 0
 * applies the slider position, and any other value resets whether the slider can move.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.AlertImagesPanel;

public final class DeferredCallRunnable implements Runnable {
    public final int action;
    public final AlertImagesPanel monitor;

    public DeferredCallRunnable(AlertImagesPanel monitor, int action) {
        this.action = action;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                AlertImagesPanel.applySliderPosition(monitor);
                break;
            default:
                AlertImagesPanel.resetSliderCanMove(monitor);
        }
    }
}
