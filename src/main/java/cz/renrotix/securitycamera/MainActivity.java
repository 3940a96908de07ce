package cz.renrotix.securitycamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.work.WorkManager;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.camera.CameraService;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;

import java.io.File;
import java.io.IOException;

import unnamed.FileStorage;
import unnamed.AppConfig;
import unnamed.CameraUtils;
import unnamed.ConsentUtils;
import unnamed.Log2;
import unnamed.PermissionUtils;
import unnamed.PreferencesProvider;
import unnamed.CrashReporter;

// The main activity, that starts a proper activity based on user choice.
// This activity itself is not visible to user.
public class MainActivity extends Activity {
    /**
     * This is the last app version saved in the preferences, reduced modulo 1000. It is read in
     * initialize and may be replaced by update122_moveUserPreference. The update steps compare
     * against it.
     */
    private int savedVersion;
    //------------------------------------------------------------------------------------------
    private void initialize() {
        // Step order matters. Migrations keyed on savedVersion run before the login check, so they
        // run even when no user is signed in.
        WorkManager.getInstance(this).cancelAllWorkByTag("exportMedia");   //cancel export if still active

        SharedPreferences prefs = PreferencesProvider.getPreferences(getApplicationContext());
        // Example: a stored 1150 or 150 both become 150. Fresh installs read 0, so every migration
        // runs.
        savedVersion = prefs.getInt("lastAppVersion", 0) % 1000;  //version saved in app from last prefs save, map old version 1xx -> xx
        Log2.rootTree.d("Saved ver.: %d", savedVersion);

        if (savedVersion < 203)
            update203(prefs);

        if (savedVersion < 217)
            update217();

        Log2.rootTree.d("Checking user is logged in...");
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        String userId = appSettings.getUserId();
        if (userId == null) {   //no user, go to Intro
            Log2.rootTree.d("No authenticated user, going to Intro...");
            appSettings.userSignedOut();
            // cancel any periodic work
            WorkManager.getInstance(getApplicationContext()).cancelAllWork();
            startActivityAndFinish(ScreenSlideActivity.class);
            return;
        }
        CrashReporter.getInstance().setUserId(userId);

        //check the preferences is from older version. If yes, move iAm and last version to local prefs
        update122_moveUserPreference(prefs, userId);

        //what is the app doing...
        int iAm = appSettings.getIAm();
        // I am camera, go to CamStatusActivity
        if (iAm == AppSettings.MODE_CAMERA) {
            if (appSettings.getCameraId() == null) {    //Camera mode, but cameraId is null
                Log2.rootTree.d("Camera mode, but cameraId is null");
                // Resetting the mode to MODE_NOT_DECIDED makes the next start land in
                // DecideActivity, not back in camera mode.
                appSettings.setIAm(AppSettings.MODE_NOT_DECIDED);
                // the user selects the mode again
                startActivityAndFinish(DecideActivity.class);
                return;
            }

            update198_askOverlay(prefs);

            // continue to CamStatusActivity
            if (appSettings.getCameraOperationMode() == 0) {
                Log2.rootTree.d("Mode CAMERA - starting CameraService");
                CameraService.startCameraApp(this,false,true);
            }
            Log2.rootTree.d("Starting CamStatusActivity");
            startActivityAndFinish(CamStatusActivity.class);
        }
        else if (iAm == AppSettings.MODE_MONITOR) {
            // cancel any periodic work for CAMERA
            WorkManager.getInstance(getApplicationContext()).cancelAllWork();

            if (ConsentUtils.isApi21Favour()) {
                long bgAdStarted = prefs.getLong("interstitialAdStarted", 0);
                long elapsed = System.currentTimeMillis() - bgAdStarted;
                // If too little time has passed since the interstitial started, the splash or
                // delay screen is shown instead of the monitor.
                if (elapsed < AppConfig.getInstance().INTERSTITIAL_AD_MIN_TIME()) {
                    Log2.rootTree.d("User terminated interstitial ad prematurely (%d, max %d), showing splash screen", elapsed/1000, AppConfig.getInstance().INTERSTITIAL_AD_MIN_TIME() / 1000);
                    startActivityAndFinish(ConsentUtils.getDelayActivityClass());
                    return;
                }

                // continue to Play Ad screen or Monitor Screen
                Log2.rootTree.d("Mode Monitor - starting MonitorActivity");
                startActivityAndFinish(ConsentUtils.getMonitorActivityClass());
            }
            else {
                // When the API check fails, the monitor identity is dropped and the user has to
                // pick a mode again.
                appSettings.deleteMonitorIdentity(userId);
                // the user selects the mode again
                startActivityAndFinish(DecideActivity.class);
            }
        }
        else {  //User is logged in, but not decided what the app is doing-> go to DecideActivity...
            WorkManager.getInstance(getApplicationContext()).cancelAllWork();
            Log2.rootTree.d("User logged in, mode not decided, starting DecideActivity...");
            startActivityAndFinish(DecideActivity.class);
        }
    }
    //------------------------------------------------------------------------------------------
    private void startActivityAndFinish(Class<?> activityClass) {
        // A null class still finishes this activity, so the app just closes.
        if (activityClass != null) {
            final Intent it = new Intent(this, activityClass);
            // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back does not return
            // to this invisible activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        }
        finish();   // finishing this activity, we don't need it anymore
    }
    //------------------------------------------------------------------------------------------
    //check the preferences is from older version. If yes, move iAm and last version to local prefs
    private void update122_moveUserPreference(SharedPreferences prefsLocal, String userId) {
        SharedPreferences prefsUser = getSharedPreferences(userId, Context.MODE_PRIVATE);

        int iAm_old = prefsUser.getInt("iAm", -1);
        // -1 means the per-user file has no old iAm, so nothing is moved.
        if (iAm_old != -1) {
            SharedPreferences.Editor editUser = prefsUser.edit();
            SharedPreferences.Editor editLocal = prefsLocal.edit();

            editLocal.putInt("iAm", iAm_old);   //move to local
            editUser.remove("iAm");         //remove from user pref.
            Log2.rootTree.d("User preference 122 successfully moved: I am %d", iAm_old);

            savedVersion = prefsUser.getInt("lastAppVersion", 0) % 1000;  //version saved in app from last prefs save, map old version 1xx -> xx
            // The version is moved only when it is non-zero. Otherwise savedVersion stays 0 after
            // this step.
            if (savedVersion > 0) {
                editLocal.putInt("lastAppVersion", savedVersion);
                editUser.remove("lastAppVersion");
                Log2.rootTree.d("User preference 122 successfully moved: app version %d", savedVersion);
            }
            // Both editors are applied only after all puts and removes have been staged.
            editUser.apply();
            editLocal.apply();
        }
    }
    //------------------------------------------------------------------------------------------
    /** After an update from a version before 198, user must confirm granting of the "draw over other apps" permission. */
    private void update198_askOverlay(SharedPreferences prefs) {
        // The flag is set only when the device needs the overlay permission, it is not yet
        // granted, and the saved version is older than 198.
        if (PermissionUtils.isOverlayPermissionNeeded() && !PermissionUtils.isOverlayPermissionGranted(this) && savedVersion < 198)
            prefs.edit().putBoolean("askOverlayOfterUpdate", true).apply();
    }
    //------------------------------------------------------------------------------------------
    /** Migrates camera folders and puts storing in webRtcConnector on hold. */
    private void update203(SharedPreferences prefs) {
        FileStorage.getInstance(getApplicationContext()).migrateCameraFolders204();
        // prepare webRtcConnector for the right moment to start storing
        prefs.edit().putBoolean("storingWebRtcOnHold", true).apply();
    }
    //------------------------------------------------------------------------------------------
    /** Moves camera event images from cache to the internal files dir. */
    private void update217() {
        Log2.rootTree.d("+++ update217 starting");
        File cache = getCacheDir();
        File[] contents = cache.listFiles();
        if (contents == null) {
            Log2.rootTree.d("+++ update217, no cache dir");
            return;
        }
        for (File f : contents) {
            Log2.rootTree.d("+++ found in cache: %s", f.getName());
            if (f.isDirectory()) {
                String cameraIdLong = f.getName();
                // Only directories whose names are exactly 20 characters count as camera dirs.
                // Other cache entries are left untouched.
                if (cameraIdLong.length() != 20)
                    continue;
                Log2.rootTree.d("+++ found camera dir in cache: %s", cameraIdLong);
                // we found dir in cache with proper name (cameraId), get the images
                File hot = new File(f, "img_hot_s.jpg");
                File wide = new File(f, "img_wide_s.jpg");
                if (hot.exists() || wide.exists()) {
                    // create corresponding path in Files dir.
                    String imageDirString = getFilesDir().getPath() + File.separator + "ImageHot" + File.separator + cameraIdLong;
                    try {
                        // If a rename fails, only its result is logged. The cache dir is still
                        // deleted below, so an image that was not moved is lost.
                        CameraUtils.createDir(imageDirString);
                        // and move the images
                        if (hot.exists()) {
                            File newHot = new File(imageDirString, "img_hot_s.jpg");
                            boolean result = hot.renameTo(newHot);
                            Log2.rootTree.d("+++ update217, moved hot image from cache: %1$s to files: %2$s, result: %3$s", hot.getPath(), newHot.getPath(), result);
                        }
                        if (wide.exists()) {
                            File newWide = new File(imageDirString, "img_wide_s.jpg");
                            boolean result = wide.renameTo(newWide);
                            Log2.rootTree.d("+++ update217, moved wide image from cache: %1$s to files: %2$s, result: %3$s", wide.getPath(), newWide.getPath(), result);
                        }
                    } catch (IOException e) {
                        Log2.rootTree.e("Error creating path %1$s: %2$s", imageDirString, e.getMessage());
                    }
                }
                // and delete the dir in cache
                CameraUtils.deleteRecursive(f);
            }
        }
        Log2.rootTree.d("+++ update217 done");
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.rootTree.d("Device running Android %s", Build.VERSION.SDK_INT);

        Context context = getApplicationContext();
        // init preferences
        int defaultPrefsResource = R.xml.notif_pref;
        String prefName = PreferencesProvider.getPreferencesName(context);
        SharedPreferences defPrefs = context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
        boolean hasBeenSet = defPrefs.getBoolean("_has_set_default_values", false);
        // Default preference values are inflated only once. A separate flag file records that it
        // has been done.
        if (!hasBeenSet) {
            PreferencesProvider pp = new PreferencesProvider(context);
            pp.preferencesName = prefName;
            pp.sharedPreferences = null;
            pp.inflateFromResource(context, defaultPrefsResource, null);
            defPrefs.edit().putBoolean("_has_set_default_values", true).apply();
        }
        // App initialization
        initialize();
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log2.rootTree.d("Main destroyed");
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        Log2.rootTree.d("Paused");
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        Log2.rootTree.d("Resumed");
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
        Log2.rootTree.d("Started");
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        Log2.rootTree.d("Stopped");
    }
}
