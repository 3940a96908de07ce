/*
 * Sends a click on a preview screen view to one of three static handlers of the activity, chosen
 * by the index given at construction.
 */
package unnamed;

import android.view.View;

import cz.renrotix.securitycamera.monitor.PreviewHotActivity;

public final class PreviewClickListener2 implements View.OnClickListener {
    public final int index;
    public final PreviewHotActivity activity;

    public PreviewClickListener2(PreviewHotActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        switch (this.index) {

            case 0: {
                PreviewHotActivity.handleImmersiveToggle(this.activity, v);
                return;
            }

            case 1: {
                PreviewHotActivity.handleNavigationClick(this.activity, v);
                return;
            }

            // Any index other than 0 or 1 goes to the share handler.
            default:
                PreviewHotActivity.handleShareClick(this.activity, v);
        }
    }
}
