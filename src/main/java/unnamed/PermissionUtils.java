/*
 * Wraps the platform permission checks and requests for the camera and monitor roles, with version
 * gates that treat a permission the running system lacks as granted or skip its request. The
 * camera's essential and full dangerous sets are built as lists and filtered through missing. That
 * result is packed into an int with one bit per CODE_PERMISSIONS entry, which a monitor unpacks
 * with getAllMissingCameraPermissionsFromCode and turns into text. Settings screens are opened by
 * intents for this package; a resolve check can run first, and a caught ActivityNotFoundException
 * is the fallback.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the camera and the monitor: checks, requests, the settings screens, and
 * the bit code in which a camera reports its missing permissions to the monitors.
 */
public final class PermissionUtils {
    /** Bits of the missing-permission code: camera, microphone, storage, location. */
    private static final String[] CODE_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private PermissionUtils() {}

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionAllResultsGranted(int[] grantResults) {
        // Null and an empty array, as an interrupted request returns, both count as not granted;
        // otherwise every single entry must be granted.
        if (grantResults == null || grantResults.length == 0) return false;
        for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    public static void askForPermission(Activity activity, String permission, int requestCode) {
        // The answer arrives in the activity's permission result callback under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void askForPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Storage is written through MediaStore from Android 10 on, without the permission. */
    public static boolean checkWriteExternalStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static List<String> cameraEssentialPermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.RECORD_AUDIO);
        // Storage is required only below Android 10, matching checkWriteExternalStoragePermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new list on every call, so callers may append to it, as
        // getCameraMissingAllDangerousPermissions does.
        return list;
    }

    private static List<String> missing(Context context, List<String> permissions) {
        List<String> result = new ArrayList<>();
        // Keeps the input order and returns an empty list when everything is granted.
        for (String p : permissions) if (!checkPermission(context, p)) result.add(p);
        return result;
    }

    /** Camera, microphone and (before Android 10) storage: the camera cannot work without them. */
    public static List<String> getCameraMissingEssentialsPermissions(Context context) {
        return missing(context, cameraEssentialPermissions());
    }

    public static boolean checkCameraEssentialPermissions(Context context) {
        return getCameraMissingEssentialsPermissions(context).isEmpty();
    }

    /** The essential permissions plus location. */
    public static List<String> getCameraMissingAllDangerousPermissions(Context context) {
        List<String> all = cameraEssentialPermissions();
        // Only fine location is added here, so a coarse-only grant still reports location as
        // missing.
        all.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return missing(context, all);
    }

    /** The camera's missing permissions as bits (see CODE_PERMISSIONS), as sent in its status. */
    public static int getAllMissingCameraPermissionsCode(Context context) {
        int code = 0;
        List<String> missing = getCameraMissingAllDangerousPermissions(context);
        // Bit i stands for CODE_PERMISSIONS[i], so that array's order is the format shared with
        // the monitors: missing microphone and location give 2 | 8 = 10. From Android 10 on,
        // storage is never in the list, so bit 4 stays clear.
        for (int i = 0; i < CODE_PERMISSIONS.length; i++) {
            if (missing.contains(CODE_PERMISSIONS[i])) code |= 1 << i;
        }
        return code;
    }

    public static List<String> getAllMissingCameraPermissionsFromCode(int code) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < CODE_PERMISSIONS.length; i++) {
            // Reverses the code: 10 gives microphone, then location; bits above 8 are ignored, and
            // 0 gives an empty list.
            if ((code & (1 << i)) != 0) list.add(CODE_PERMISSIONS[i]);
        }
        return list;
    }

    /** "camera, microphone" for the given permissions. */
    public static String getMissingEssentialPermissionsText(Context context, List<String> permissions) {
        StringBuilder sb = new StringBuilder();
        for (String p : permissions) {
            int res;
            // Any permission other than camera, microphone or storage is named as location; an
            // empty list gives an empty string.
            if (Manifest.permission.CAMERA.equals(p)) res = StringResources.camera_dangerous_perms_camera;
            else if (Manifest.permission.RECORD_AUDIO.equals(p)) res = StringResources.camera_dangerous_perms_microphone;
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p)) res = StringResources.camera_dangerous_perms_storage;
            else res = StringResources.camera_dangerous_perms_location;
            if (sb.length() > 0) sb.append(", ");
            sb.append(context.getString(res));
        }
        return sb.toString();
    }

    public static boolean checkLocationPositionPermission(Context context) {
        // Either fine or coarse location counts as a position permission.
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkLocationBackgroundPermission(Context context) {
        // Below Android 10 there is no separate background permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean checkLocationAllPermissions(Context context) {
        return checkLocationPositionPermission(context) && checkLocationBackgroundPermission(context);
    }

    public static void askLocationPositionPermissions(Activity activity, int requestCode) {
        askForPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    public static void askLocationBackgroundPermission(Activity activity, int requestCode) {
        // Below Android 10 nothing is asked and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            askForPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestCode);
        }
    }

    /** Android 13 asks for the notification permission; before that notifications only need to be enabled. */
    public static boolean isMonitorNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return checkPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void askMonitorNotificationPermission(Activity activity, int requestCode) {
        // Does nothing below Android 13, so no result callback follows there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) askForPermission(activity, Manifest.permission.POST_NOTIFICATIONS, requestCode);
    }

    /** Drawing over other apps is needed to start the camera from the background (Android 10+). */
    public static boolean isOverlayPermissionNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isOverlayPermissionGranted(Context context) {
        return Settings.canDrawOverlays(context);
    }

    private static Intent overlayIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    private static Intent appSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean canNavigateToOverlayPermission(Context context) {
        // Checks that some activity handles the intent before the screen is offered;
        // openOverlayPermissions still catches the case where none does.
        return overlayIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean canNavigateToAppSettings(Context context) {
        return appSettingsIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the overlay settings of this app; false when the device has no such screen. */
    public static boolean openOverlayPermissions(Activity activity) {
        return start(activity, overlayIntent(activity));
    }

    public static boolean openAppSettings(Activity activity) {
        return start(activity, appSettingsIntent(activity));
    }

    /**
     * A failed launch is logged with the intent action and reported as false instead of thrown.
     */
    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log2.rootTree.e("No activity for %s", intent.getAction());
            return false;
        }
    }

    /** A Google API failure as "status code: message". */
    public static String getGoogleErrorMessage(Exception e) {
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            return ae.getStatusCode() + ": " + ae.getMessage();
        }
        // Other exceptions give their message, which becomes the text "null" when there is none; a
        // null exception gives "unknown".
        return e == null ? "unknown" : String.valueOf(e.getMessage());
    }
}
