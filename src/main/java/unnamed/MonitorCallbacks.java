/*
 * Forwards two callbacks, an activity result and a geofence being added, to static methods of
 * MonitorActivity, passing the activity this object holds.
 */
package unnamed;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

public final class MonitorCallbacks implements ActivityResultCallback<ActivityResult>, GeofenceAddedListener {
    public final MonitorActivity activity;

    public MonitorCallbacks(MonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        MonitorActivity.handleAppUpdateResult(activity, result);
    }

    @Override
    public void onGeofenceAdded() {
        MonitorActivity.doCheckLocationInfo(activity);
    }
}
