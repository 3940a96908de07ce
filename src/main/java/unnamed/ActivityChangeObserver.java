/*
 * Routes a LiveData-style change notification to one of several screen handlers, picked by the
 * integer kind given at construction. Kinds 0 to 3 each call a static handler, passing the stored
 * target and the new value cast to the type that handler expects. Any other kind treats the target
 * as a status view holder. A value or target of the wrong type for its kind fails with a
 * ClassCastException when it is cast.
 */
package unnamed;

import androidx.lifecycle.Observer;

import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.monitor.CamerasState;
import cz.renrotix.securitycamera.monitor.ConnectionInfoActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.SnapshotChanges;

public final class ActivityChangeObserver implements Observer<Object> {
    public final int kind;
    public final Object target;

    public ActivityChangeObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        int kind = this.kind;
        Object target = this.target;
        // The kind is fixed per instance, so each observer always forwards to the same handler.
        switch (kind) {
            case 0:
                ConnectionInfoActivity.onConnectionDataChanged((ConnectionInfoActivity) target, (SnapshotChanges) value);
                break;
            case 1:
                ConnectionInfoActivity.ConnectionSpeedData.onWorkInfoChanged((ConnectionInfoActivity.ConnectionSpeedData) target, (StateUpdate) value);
                break;
            case 2:
                MonitorActivity.handleCamerasUpdate((MonitorActivity) target, (CamerasState) value);
                break;
            case 3:
                ScreenSlideActivity.forwardRegistrationState((ScreenSlideActivity) target, (StateUpdate) value);
                break;
            // Every kind outside 0 to 3 lands here, not only kind 4.
            default:
                StatusViewHolder statusViewHolder = (StatusViewHolder) target;
                // The status text is cleared only when the converted error code is 2, and left
                // unchanged for any other code.
                if (((ExceptionConverter) value).code == 2) {
                    statusViewHolder.statusText.setText("");
                }
                break;
        }
    }
}
