package cz.renrotix.securitycamera.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.List;

import unnamed.GeofenceManager;
import unnamed.Log2;

/**
 * Turns a geofence broadcast into per-geofence transition updates for the current monitor.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.rootTree.d("Receiver received broadcasting about Geofence transition event");

        // Without a monitor id there is nothing to report to, so the event is dropped.
        String monitorId = AppSettings.getInstance(context).getMonitorId();
        if (monitorId == null){
            Log2.rootTree.d("MonitorId is null");
            return;
        }

        // Read the geofencing event from the intent extras; null when the intent carries no
        // geofence list and no error code.
        GeofencingEvent geofencingEvent = intent != null ? GeofencingEvent.fromIntent(intent) : null;

        if (geofencingEvent == null){
            Log2.rootTree.e("Cannot get geofencing event from intent");
            return;
        }

        // Test that the reported transition was of interest.
        int transitionType = geofencingEvent.getGeofenceTransition();
        // Dwell and unknown transitions are ignored; only enter and exit are forwarded.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                break;
            default:
                Log2.rootTree.d("Unsupported geofence transition: %d", transitionType);
                return;
        }

        // Check for an error reported by the geofencing service
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Log2.rootTree.e("GeofenceService return error code %d", errorCode);
            return;
        }

        Log2.rootTree.d("We have geofence transition %s", (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER" : "EXIT"));

        // Get the geofences that were triggered. A single event can trigger multiple geofences.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if (triggeringGeofences == null){
            Log2.rootTree.e("List of geofences is null");
            return;
        }
        GeofenceManager geofences = GeofenceManager.getInstance(context);

        // The local state is updated before the worker is asked to send, once per triggered
        // geofence.
        for (Geofence triggeringGeofence: triggeringGeofences) {
            geofences.setTransitionState(context, triggeringGeofence.getRequestId(), transitionType);
            MonitorWorker.sendGeofence(context, monitorId, triggeringGeofence.getRequestId(), transitionType);
        }
    }

}
