package unnamed;

import android.location.Location;

/** Significant changes of the camera position (CameraStates location updates). */
public interface LocationChangeListener {
    /**
     * Gets the new camera position after a significant change.
     */
    void onLocationChanged(Location location);

    void onLocationRemoved();
}
