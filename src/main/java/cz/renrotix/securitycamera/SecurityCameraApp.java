package cz.renrotix.securitycamera;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import java.util.concurrent.Executors;

import cz.renrotix.securitycamera.common.AppSettings;

import unnamed.Log2;
import unnamed.LogTree;

/**
 * The application: plants the log tree and gives WorkManager its configuration, so that the first
 * WorkManager.getInstance(context) anywhere in the app initialises it on demand (no library
 * startup provider initialises it here). Work runs on background executors. It also applies the
 * dark mode chosen in the drawer.
 */
public class SecurityCameraApp extends Application implements Configuration.Provider {

    /**
     * Plants the debug tree only when no tree is planted yet, so a second plant never doubles
     * every log line. The stored night mode is applied before any activity exists, so the first
     * screen already draws in it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Log2.trees.length == 0) {
            Log2.plant(new LogTree.DebugTree());
        }
        AppCompatDelegate.setDefaultNightMode(AppSettings.getInstance(this).getPreferredDarkMode());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Every call builds new pools, but WorkManager asks only once, at its first getInstance.
        // Workers run on four threads and its internal tasks on one.
        return new Configuration.Builder()
                .setExecutor(Executors.newFixedThreadPool(4))
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .build();
    }
}
