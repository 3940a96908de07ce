package cz.renrotix.securitycamera.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.internal.location.zzek;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.GeofenceManager;
import unnamed.GeofencingEvent;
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

        // Read the geofencing event from the intent extras
        GeofencingEvent geofencingEvent;
        if (intent != null) {
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only enter (1), exit (2) and dwell (4) are kept; any other value becomes -1.
            if (transition != 1 && transition != 2 && transition != 4) {
                transition = -1;
            }
            ArrayList serializedGeofences = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList geofenceList;
            if (serializedGeofences == null) {
                geofenceList = null;
            } else {
                geofenceList = new ArrayList<>(serializedGeofences.size());
                int size = serializedGeofences.size();
                for (int i = 0; i < size; i++) {
                    // Each list entry is a marshalled parcel that must be rewound to position 0
                    // before it is read.
                    byte[] bytes = (byte[]) serializedGeofences.get(i);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    zzek geofence = zzek.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    geofenceList.add(geofence);
                }
            }
            Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            // An intent with neither a geofence list nor an error code is not a geofencing event.
            if (geofenceList != null || errorCode != -1) {
                geofencingEvent = new GeofencingEvent();
                geofencingEvent.errorCode = errorCode;
                geofencingEvent.geofenceTransition = transition;
                geofencingEvent.triggeringGeofences = geofenceList;
            } else {
                geofencingEvent = null;
            }
        } else {
            geofencingEvent = null;
        }

        if (geofencingEvent == null){
            Log2.rootTree.e("Cannot get geofencing event from intent");
            return;
        }

        // Test that the reported transition was of interest.
        int transitionType = geofencingEvent.geofenceTransition;
        // Dwell and unknown transitions are ignored; only enter and exit are forwarded.
        switch (transitionType) {
            case 1: // enter
            case 2: // exit
                break;
            default:
                Log2.rootTree.d("Unsupported geofence transition: %d", transitionType);
                return;
        }

        // Check for an error reported by the geofencing service
        if (geofencingEvent.errorCode != -1) {
            int errorCode = geofencingEvent.errorCode;
            Log2.rootTree.e("GeofenceService return error code %d", errorCode);
            return;
        }

        Log2.rootTree.d("We have geofence transition %s", (transitionType == 1 ? "ENTER" : "EXIT"));

        // Get the geofences that were triggered. A single event can trigger multiple geofences.
        List triggeringGeofences = geofencingEvent.triggeringGeofences;
        if (triggeringGeofences == null){
            Log2.rootTree.e("List of geofences is null");
            return;
        }
        GeofenceManager geofences = GeofenceManager.getInstance(context);

        // The local state is updated before the worker is asked to send, once per triggered
        // geofence.
        for (zzek triggeringGeofence: (List<zzek>) triggeringGeofences) {
            geofences.setTransitionState(context, triggeringGeofence.getRequestId(), transitionType);
            MonitorWorker.sendGeofence(context, monitorId, triggeringGeofence.getRequestId(), transitionType);
        }
    }

}
