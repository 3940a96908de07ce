/*
 * Keeps one geofence per camera ID, registered with Google Play services and mirrored in an
 * in-memory list and in SharedPreferences. Entries live in numbered slots geofence_N_id, _lat,
 * _lon and _state, packed from slot 0 and read back by the constructor up to the first empty ID,
 * so list index and prefs slot line up. Adding or removing a camera calls the geofencing client
 * first and updates the list and prefs only in its success callback. List access is guarded by a
 * lock on the list itself, and adds go through one PendingIntent aimed at
 * GeofenceBroadcastReceiver.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import cz.renrotix.securitycamera.monitor.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeofenceManager {

    /**
     * Stored copy of one registration: the camera ID, which is also the geofence request ID, and
     * its coordinates.
     */
    public static class Geofence {
        Location location;
        String id;
        public Geofence(String id, double lat, double lng) {
            this.id = id;
            // The provider string is only a label; the Location just holds latitude and longitude.
            location = new Location("backup");
            location.setLatitude(lat);
            location.setLongitude(lng);
        }
    }

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built manager to other
     * threads.
     */
    private static volatile GeofenceManager instance;
    /**
     * Ordered like the prefs slots; after construction every method that reads or changes it holds
     * synchronized (geofences).
     */
    private final List<Geofence> geofences;
    /**
     * Created lazily by getPendingIntent and then reused by every later add, restore and
     * remove-all.
     */
    private PendingIntent pendingIntent;

    private GeofenceManager(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences prefs = PreferencesProvider.getPreferences(appCtx);

        geofences = new ArrayList<>();
        loop: {
            String camId;
            // Reads slots 0 to 99 and stops at the first slot with no ID, so slots after a gap are
            // never loaded.
            for (int i = 0; i < 100; i++) {
                camId = prefs.getString(String.format(Locale.US, "geofence_%d_id", i), "");
                if (camId.isEmpty()) {
                    break loop;
                }
                String lat = prefs.getString(String.format(Locale.US, "geofence_%d_lat", i), "");
                String lng = prefs.getString(String.format(Locale.US, "geofence_%d_lon", i), "");
                // A lat or lon that does not parse as a double leaves that camera out of the list,
                // and loading goes on with the next slot.
                try {
                    geofences.add(new Geofence(camId, Double.parseDouble(lat), Double.parseDouble(lng)));
                } catch (NumberFormatException ignore) {
                    Log2.rootTree.e("Wrong geofence registration found in preferences, removing");
                    removeRegistration(prefs, camId);
                }
            }
        }
    }

    private PendingIntent getPendingIntent(Context context) {
        if (pendingIntent != null) return pendingIntent;
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT specifies that if a previous
        // PendingIntent already exists, then the current one
        // will update it with the latest intent
        // 0 is passed for requestCode

        int flag = 0;
        // Apps targeting Android 12 (S) or later must state mutability explicitly; a mutable
        // intent lets the system add the transition extras when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //noinspection UnsafeOptInUsageError
            flag |= PendingIntent.FLAG_MUTABLE;
        }
        flag |= PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 and the same target class give the same PendingIntent each time, which
        // removeAllGeofences relies on to drop everything registered through it.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag);
        return pendingIntent;
    }

    private GeofencingRequest getGeofencingRequest(String camId, double lat, double lng) {
        // Out-of-range coordinates are clamped rather than rejected, e.g. lat 95.2 becomes 90 and
        // lng -200 becomes -180, before the builder validates them.
        if (lat > 90) lat = 90;
        if (lat < -90) lat = -90;
        if (lng > 180) lng = 180;
        if (lng < -180) lng = -180;
        // The radius is read from AppConfig at request time, so a changed setting applies to the
        // next add or restore; the geofence never expires and alerts may arrive up to 10000 ms
        // late.
        float radius = (float) AppConfig.getInstance().HOME_RADIUS_IN_METERS();
        Log2.rootTree.d("+++ creating GeofenceRequest for lat: %1$f, lon: %2$f, radius: %3$f", lat, lng, radius);

        // transition types 3 = enter | exit; the builders check the id, coordinates and radius
        com.google.android.gms.location.Geofence geofence = new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(camId)
                .setTransitionTypes(3)
                .setCircularRegion(lat, lng, radius)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(10000)
                .build();

        // initial trigger 1 = enter
        return new GeofencingRequest.Builder()
                .setInitialTrigger(1)
                .addGeofence(geofence)
                .build();
    }

    /**
     * Linear search by camera ID returning the list index, which is also the prefs slot, or -1;
     * every caller holds the geofences lock.
     */
    private int findRegistration(String id) {
        for (int i = 0; i < geofences.size(); i++) {
            if (geofences.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isRegistered(String id) {
        synchronized (geofences) {
            return findRegistration(id) >= 0;
        }
    }

    /**
     * Re-registering a known camera replaces its entry in place, keeping its slot and stored
     * state; a new camera goes at the end. For example, with [A, B] registering C writes slot 2,
     * while registering B again overwrites slot 1.
     */
    private void newRegistration(Context ctx, String camId, double lat, double lng) {
        Geofence geofence = new Geofence(camId, lat, lng);
        int num;
        synchronized (geofences) {
            num = findRegistration(camId);
            if (num < 0) {
                num = geofences.size();
            } else {
                geofences.remove(num);
            }
            geofences.add(num, geofence);
        }
        SharedPreferences prefs = PreferencesProvider.getPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.format(Locale.US, "geofence_%d_id", num), camId);
        editor.putString(String.format(Locale.US, "geofence_%d_lat", num), String.valueOf(lat));
        editor.putString(String.format(Locale.US, "geofence_%d_lon", num), String.valueOf(lng));
        editor.apply();
    }

    /**
     * Removal keeps slots packed from 0. Example: with [A, B, C] removing A gives num 0 and rest
     * [B, C]; slot 0 gets B and slot 1's state, slot 1 gets C and slot 2's state, and slot 2 is
     * cleared. Unknown IDs are ignored.
     */
    private void removeRegistration(SharedPreferences prefs, String camId) {
        int num;
        List<Geofence> rest;
        synchronized (geofences) {
            num = findRegistration(camId);
            if (num < 0) {
                return;
            }
            // Removing from the middle shifts later list entries down one place, so their prefs
            // slots and state keys are moved down with them.
            geofences.remove(num);
            // rest is copied so the prefs rewrite below runs without holding the lock.
            rest = new ArrayList<>(geofences.subList(num, geofences.size()));
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < rest.size(); i++) {
            int slot = num + i;
            Geofence g = rest.get(i);
            editor.putString(String.format(Locale.US, "geofence_%d_id", slot), g.id);
            editor.putString(String.format(Locale.US, "geofence_%d_lat", slot), String.valueOf(g.location.getLatitude()));
            editor.putString(String.format(Locale.US, "geofence_%d_lon", slot), String.valueOf(g.location.getLongitude()));
            String nextState = String.format(Locale.US, "geofence_%d_state", slot + 1);
            // prefs still shows the values from before this edit, since the editor's changes land
            // only at apply(), so the next slot's state is read before it is overwritten.
            if (prefs.contains(nextState)) {
                editor.putInt(String.format(Locale.US, "geofence_%d_state", slot), prefs.getInt(nextState, 0));
            } else {
                editor.remove(String.format(Locale.US, "geofence_%d_state", slot));
            }
        }
        // last is the slot that held the final entry and is now unused.
        int last = num + rest.size();
        editor.remove(String.format(Locale.US, "geofence_%d_id", last));
        editor.remove(String.format(Locale.US, "geofence_%d_lat", last));
        editor.remove(String.format(Locale.US, "geofence_%d_lon", last));
        // The freed slot's state key is dropped too, so a later registration reusing this index
        // starts from state 0.
        editor.remove(String.format(Locale.US, "geofence_%d_state", last));
        editor.apply();
    }

    private void removeRegistration(Context ctx, String camId) {
        removeRegistration(PreferencesProvider.getPreferences(ctx.getApplicationContext()), camId);
    }

    /**
     * The context is used only on the first call, to load stored registrations; later calls ignore
     * it.
     */
    public static GeofenceManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (GeofenceManager.class) {
                if (instance == null) {
                    instance = new GeofenceManager(ctx);
                }
            }
        }
        return instance;
    }

    private static void onAddGeofenceError(Exception e) {
        Log2.rootTree.e("Error adding Geofence: %s", e.getMessage());
    }

    private static void onRemoveGeofenceError(Exception e) {
        Log2.rootTree.e(e, "Error removing geofence: %s", e.getMessage());
    }

    /**
     * The local entry and its prefs slot are dropped only after Play services confirms the
     * removal.
     */
    private void onRemoveGeofenceSuccess(Context ctx, String camId, Void unused) {
        Log2.rootTree.d("Geofence removed");
        removeRegistration(ctx, camId);
    }

    private static void onRestoreGeofenceError(Exception e) {
        Log2.rootTree.e(e, "Error restoring Geofence: %s", e.getMessage());
    }

    private static void onRestoreGeofenceSuccess(Void unused) {
        Log2.rootTree.d("Geofence restored");
    }

    public void addGeofence(Context context, String cameraId, double lat, double lng) {
        addGeofence(context, cameraId, lat, lng, null);
    }

    public void addGeofence(Context context, String cameraId, double lat, double lng, GeofenceAddedListener listener) {
        // A camera already registered within a distance of 20 of this point is left alone; a
        // farther point for the same camera goes on to a new request.
        if (isLocationRegistered(cameraId, lat, lng)) {
            Log2.rootTree.d("Cam %s has already Geofence registered", cameraId);
            return;
        }
        if (!PermissionUtils.checkLocationPositionPermission(context)) {
            Log2.rootTree.e("Cannot add geofence, no location permission");
            return;
        }
        Log2.rootTree.d("Adding new position to Geofence, cam: %1$s, lat: %2$f, lon: %3$f", cameraId, lat, lng);
        try {
            LocationServices.getGeofencingClient(context.getApplicationContext()).addGeofences(getGeofencingRequest(cameraId, lat, lng), getPendingIntent(context.getApplicationContext()))
                    .addOnSuccessListener(unused -> {
                        Log2.rootTree.d("Geofence added");
                        // The list and prefs change only once the request succeeds, and the
                        // listener runs after that.
                        newRegistration(context, cameraId, lat, lng);
                        if (listener != null) listener.onGeofenceAdded();
                    })
                    .addOnFailureListener(GeofenceManager::onAddGeofenceError);
        } catch (SecurityException e) {
            // Unable to add geofence, no permission
            Log2.rootTree.e("Security error adding geofence: %s", e.getMessage());
        }
    }

    /**
     * Unknown cameras and slots without a stored state both read as 0.
     */
    public int getTransitionState(Context ctx, String camId) {
        SharedPreferences prefs;
        int num;
        synchronized (geofences) {
            num = findRegistration(camId);
        }
        if (num < 0) {
            return 0;
        }
        prefs = PreferencesProvider.getPreferences(ctx.getApplicationContext());
        return prefs.getInt(String.format(Locale.US, "geofence_%d_state", num), 0);
    }

    public boolean isLocationRegistered(String cameraId, double lat, double lng) {
        Geofence geofence;
        synchronized (geofences) {
            int num = findRegistration(cameraId);
            if (num < 0) {
                return false;
            }
            geofence = geofences.get(num);
        }
        // The stored entry is fetched under the lock, but the distance is computed after releasing
        // it.
        return CameraUtils.getGeoDistance(geofence.location.getLatitude(), geofence.location.getLongitude(),
                lat, lng) <= 20;
    }

    /**
     * The list and prefs are cleared before the Play services removal is requested, and only
     * exceptions thrown by that call itself are logged.
     */
    public void removeAllGeofences(Context context) {
        if (!PermissionUtils.checkLocationPositionPermission(context)) {
            Log2.rootTree.e("Cannot remove all geofence, no location permission");
            return;
        }
        synchronized (geofences) {
            geofences.clear();
        }
        SharedPreferences prefs = PreferencesProvider.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Clears slots from 0 up to the first empty ID, state keys included.
        for (int i = 0; i < 100; i++) {
            String camId = prefs.getString(String.format(Locale.US, "geofence_%d_id", i), "");
            if (camId.isEmpty()) break;
            editor.remove(String.format(Locale.US, "geofence_%d_id", i));
            editor.remove(String.format(Locale.US, "geofence_%d_lat", i));
            editor.remove(String.format(Locale.US, "geofence_%d_lon", i));
            editor.remove(String.format(Locale.US, "geofence_%d_state", i));
        }
        editor.apply();
        try {
            LocationServices.getGeofencingClient(context.getApplicationContext()).removeGeofences(getPendingIntent(context.getApplicationContext()));
        } catch (Exception e) {
            Log2.rootTree.e("Error removing geofences using pending intent: %s", e.getMessage());
        }
    }

    /**
     * Asks Play services to drop the geofence whose request ID is the camera ID; the local
     * registration goes away in onRemoveGeofenceSuccess.
     */
    public void removeGeofence(Context context, String cameraId) {
        if (!isRegistered(cameraId)) {
            Log2.rootTree.d("Cam %s doesn't have Geofence registered", cameraId);
            return;
        }
        if (!PermissionUtils.checkLocationPositionPermission(context)) {
            Log2.rootTree.e("Cannot remove geofence, no location permission");
            return;
        }
        Log2.rootTree.d("Removing camera %s from Geofence", cameraId);
        ArrayList<String> geofenceIds = new ArrayList<>(1);
        geofenceIds.add(cameraId);
        try {
            LocationServices.getGeofencingClient(context.getApplicationContext()).removeGeofences(geofenceIds)
                    .addOnSuccessListener(n -> onRemoveGeofenceSuccess(context, cameraId, n))
                    .addOnFailureListener(GeofenceManager::onRemoveGeofenceError);
        } catch (Exception e) {
            Log2.rootTree.e(e, "Error removing geofence: %s", e.getMessage());
        }
    }

    /**
     * Play services drops geofences on reboot, so each stored one is submitted again; the list and
     * prefs are not changed here and each request reports its own result.
     */
    public void restoreGeofencesAfterBoot(Context context) {
        Log2.rootTree.d("Restoring Geofences after boot...");
        if (!PermissionUtils.checkLocationPositionPermission(context)) {
            return;
        }
        // The lock is held while all requests are issued, so no add or remove can change the list
        // mid-loop.
        synchronized (geofences) {
            if (geofences.isEmpty()) {
                Log2.rootTree.d("No Geofence to restore");
                return;
            }
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            for (Geofence g : geofences) {
                Log2.rootTree.d("Restoring Geofence camId: %1$s, lat: %2$f, lon: %3$f", g.id, g.location.getLatitude(), g.location.getLongitude());
                try {
                    client
                            .addGeofences(getGeofencingRequest(g.id, g.location.getLatitude(), g.location.getLongitude()), getPendingIntent(context.getApplicationContext()))
                            .addOnSuccessListener(GeofenceManager::onRestoreGeofenceSuccess)
                            .addOnFailureListener(GeofenceManager::onRestoreGeofenceError);
                } catch (SecurityException e) {
                    // Unable to add geofence, no permission
                    Log2.rootTree.e(e, "Security error restoring geofence: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Writes the state into the camera's current slot and drops calls for unregistered cameras;
     * removeRegistration moves the value along when slots shift.
     */
    public void setTransitionState(Context ctx, String camId, int state) {
        int num;
        synchronized (geofences) {
            num = findRegistration(camId);
        }
        if (num < 0) {
            return;
        }
        SharedPreferences prefs = PreferencesProvider.getPreferences(ctx.getApplicationContext());
        prefs.edit().putInt(String.format(Locale.US, "geofence_%d_state", num), state).apply();
    }
}
