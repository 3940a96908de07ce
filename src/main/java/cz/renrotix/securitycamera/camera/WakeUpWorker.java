/*
 * Runs as a WorkManager job that restarts camera operation when it is not running, using the
 * operation mode stored in AppSettings to decide whether to start anything and how.
 */
package cz.renrotix.securitycamera.camera;

import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.renrotix.securitycamera.common.AppSettings;

import unnamed.Log2;
import androidx.work.ListenableWorker;

public class WakeUpWorker extends Worker {

    public WakeUpWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log2.rootTree.d("We have WakeUpWorker alive");
        Context context = getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(context);

        // operation mode 2 is the mixed mode, 0 is the service mode
        if (appSettings.getCameraOperationMode() == 2) {
            if (!CameraService.isServiceRunning(context)) {
                CameraService.startCameraAppModeMixed(context, false);
            }
        } else if (appSettings.getCameraOperationMode() == 0) {
            // In service mode the app is only started here below Android 12. On Android 12 and
            // later this worker leaves it stopped. The worker always returns success, so
            // WorkManager never retries it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !CameraService.isServiceRunning(context)) {
                CameraService.startCameraApp(context, false, false);
            }
        }
        return ListenableWorker.Result.success();
    }


}
