/*
 * Wraps Android calls that use the typed Parcelable getters, the flag-object overloads of
 * PackageManager and the back-invoked dispatcher, each in a small static method.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class CompatUtils {

    public static PackageManager.ApplicationInfoFlags getApplicationInfoFlags() {
        // GET_META_DATA makes the returned ApplicationInfo include its manifest meta-data bundle.
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        // Zero asks for package info with no optional sections.
        return PackageManager.PackageInfoFlags.of(0);
    }

    public static OnBackInvokedCallback asBackInvokedCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static Object getCameraData(Intent intent) {
        // Returns null when the intent has no such extra.
        return intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData", DemoCameraSettings.class);
    }

    public static Object getDialogIntent(Bundle savedInstanceState) {
        return savedInstanceState.getParcelable("dialog.intent", PendingIntent.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // PRIORITY_OVERLAY makes this callback get the back gesture before callbacks registered at
        // default priority.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, onBackInvokedCallback);
    }

    public static Object getClientCallbackMessenger(Intent intent) {
        return intent.getParcelableExtra("ClientCallbackMessenger", Messenger.class);
    }
}
