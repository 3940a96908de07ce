package cz.renrotix.securitycamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.common.UniversalWorker;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.AppInitializer;
import unnamed.ConsentUtils;
import unnamed.InputData;
import unnamed.InputValidator;
import unnamed.Log2;
import unnamed.OneTimeWorkRequestBuilder;
import unnamed.PermissionUtils;
import unnamed.SessionTracker;
import unnamed.WorkManagerHelper;
import unnamed.WorkRequest;
import unnamed.WorkRequestBuilderBase;

/**
 * Boot receiver. Only restarts work that the stored mode needs: the camera (iAm 1) or restored
 * geofences (iAm 2). Any other intent action is rejected.
 */
public class BootAutoStart extends BroadcastReceiver {

    private void startCamera(Context context) {
        try {
            if (!PermissionUtils.checkCameraEssentialPermissions(context))
                throw new SCException("Not all permissions");

            Log2.rootTree.d("Postponing starting camera service by 1 minutes");
            // pouzijeme UniversalWorker, ten vybere prislusnou operaci podle Tagu
            WorkRequestBuilderBase workBuilder = new OneTimeWorkRequestBuilder(UniversalWorker.class)
                    .setInitialDelay(1L, TimeUnit.MINUTES);
            LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
            dataMap.put("cz.renrotix.securitycamera.workerManagerTag", "startCameraService");
            InputData inputData = new InputData(dataMap);
            // Validation runs before the data is attached to the work spec. If it throws, the
            // catch below logs the failure and nothing is enqueued.
            InputValidator.validate(inputData);
            workBuilder.workSpec.input = inputData;
            WorkRequest workRequest = workBuilder.build();
            WorkManagerHelper.getInstance(context).enqueue(workRequest);
        } catch (Exception e) {
            // Failures are only logged. Missing permissions also end here, so a boot with missing
            // permissions just leaves the camera stopped.
            Log2.rootTree.e(e, "Cannot autostart service: %s", e.getMessage());
        }
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log2.rootTree.d("Autostart received");
            String action = intent.getAction();
            // Only BOOT_COMPLETED is accepted. A null action or any other action is logged as a
            // fake intent.
            if (action == null || !action.equals(Intent.ACTION_BOOT_COMPLETED))
                throw new SCException("received fake intent: " + action);

            // Initialization is done with the application context before AppSettings or
            // SessionTracker is touched.
            AppInitializer.initialize(context.getApplicationContext());

            AppSettings appSettings = AppSettings.getInstance(context);
            String userId = appSettings.getUserId();
            // Without a stored user there is nothing to restore. This also runs before the mode is
            // read.
            if (userId == null) {
                Log2.rootTree.e("No authenticated user");
                return;
            }
            SessionTracker.getInstance().setUserId(userId);

            int iAm = appSettings.getIAm();
            if (iAm == 1) {
                // The platform check comes before the user's own setting. Both must pass before
                // the camera is scheduled.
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
            else if (iAm == 2) {
                ConsentUtils.geofenceRegistrationRestoreGeofencesAfterBoot(context);
            }
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Cannot autostart after boot: %s", e.getMessage());
        }
    }
}
