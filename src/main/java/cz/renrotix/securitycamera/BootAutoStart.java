/*
 * Reacts to a broadcast by checking that it is the boot-completed action, initializing Firebase
 * and reading the stored user ID and app mode. In camera mode, if the permission check and both
 * start-after-boot flags pass, startCamera enqueues a WorkManager job that UniversalWorker runs
 * one minute later. In monitor mode it only restores geofences. Any error is caught and logged, so
 * the receiver never throws.
 */
package cz.renrotix.securitycamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.common.UniversalWorker;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.firebase.FirebaseApp;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.ConsentUtils;
import unnamed.Log2;
import unnamed.PermissionUtils;
import unnamed.CrashReporter;

public class BootAutoStart extends BroadcastReceiver {

    /**
     * Does not start the camera service itself. It schedules a one-time work request that runs one
     * minute later. If the permission check fails, the SCException is caught below and no work is
     * enqueued.
     */
    private void startCamera(Context context) {
        try {
            if (!PermissionUtils.checkCameraEssentialPermissions(context))
                throw new SCException("Not all permissions");

            Log2.rootTree.d("Postponing starting camera service by 1 minutes");
            // pouzijeme UniversalWorker, ten vybere prislusnou operaci podle Tagu
            OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class)
                    .setInitialDelay(1L, TimeUnit.MINUTES);
            LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
            // The only input data for the worker is the value "startCameraService" stored under
            // this key.
            dataMap.put("cz.renrotix.securitycamera.workerManagerTag", "startCameraService");
            // Building the data validates it (size limit). If it throws, the catch below logs the
            // failure and nothing is enqueued.
            Data inputData = new Data.Builder().putAll(dataMap).build();
            workBuilder.setInputData(inputData);
            WorkRequest workRequest = workBuilder.build();
            WorkManager.getInstance(context).enqueue(workRequest);
        } catch (Exception e) {
            Log2.rootTree.e(e, "Cannot autostart service: %s", e.getMessage());
        }
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // One try block catches Throwable, so no exception or error escapes onReceive and failures
        // are only logged.
        try {
            Log2.rootTree.d("Autostart received");
            String action = intent.getAction();
            // Null is tested before equals. Any other action, or a missing one, throws and ends in
            // the catch, so nothing else runs.
            if (action == null || !action.equals(Intent.ACTION_BOOT_COMPLETED))
                throw new SCException("received fake intent: " + action);

            FirebaseApp.initializeApp(context.getApplicationContext());

            AppSettings appSettings = AppSettings.getInstance(context);
            String userId = appSettings.getUserId();
            // Without a stored user nothing is scheduled and geofences are not restored, whatever
            // the mode.
            if (userId == null) {
                Log2.rootTree.e("No authenticated user");
                return;
            }
            CrashReporter.getInstance().setUserId(userId);

            int iAm = appSettings.getIAm();
            if (iAm == AppSettings.MODE_CAMERA) {
                // Both gates must pass. If canStartAfterBoot is false, the user's own
                // start-after-boot choice is never consulted.
                if (!appSettings.canStartAfterBoot()) {
                    Log2.rootTree.d("Skipping camera start after boot on Android %d due to restricted access to camera and mic in foreground service", Build.VERSION.SDK_INT);
                    return;
                }
                if (!appSettings.isStartAfterBoot()) {
                    Log2.rootTree.d("Start after boot not allowed by user");
                    return;
                }
                Log2.rootTree.d("Trying to start camera after boot");
                startCamera(context);
            }
            else if (iAm == AppSettings.MODE_MONITOR) {
                ConsentUtils.geofenceRegistrationRestoreGeofencesAfterBoot(context);
            }
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Cannot autostart after boot: %s", e.getMessage());
        }
    }
}
