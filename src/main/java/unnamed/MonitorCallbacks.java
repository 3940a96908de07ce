package unnamed;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

/**
 * Routes an activity result and a geofence-added event back to the one MonitorActivity passed in
 * at construction.
 */
public final class MonitorCallbacks implements ActivityResultListener, GeofenceAddedListener {
    public final MonitorActivity activity;

    public MonitorCallbacks(MonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        MonitorActivity.handleAppUpdateResult(activity, (ActivityResultData) result);
    }

    @Override
    public void onGeofenceAdded() {
        MonitorActivity.doCheckLocationInfo(activity);
    }
}
