package unnamed;

/**
 * Told by GeofenceManager once a camera geofence has been registered.
 */
public interface GeofenceAddedListener {

    void onGeofenceAdded();
}
