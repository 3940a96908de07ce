/*
 * Three static checks on the Google Play services package. checkAvailability turns a nonzero error
 * code from AvailabilityChecker into one of two exceptions. isGmsUsable runs a signature check
 * once and keeps the result in the shared static flags. isGmsPackageKnown looks first at pending
 * install sessions and then at the installed application's enabled flag.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GooglePlayServicesHelper {

    /**
     * Holds the cached outcome of the signature check. Once gmsChecked is true, isGmsUsable
     * returns this value without querying the package manager again.
     */
    public static boolean gmsPresent = false;
    /**
     * This is set in a finally block, so a lookup that throws NameNotFoundException still counts
     * as checked and is not retried.
     */
    public static boolean gmsChecked = false;

    public static final int SUCCESS = 0;
    public static final AtomicBoolean primaryFlag = new AtomicBoolean();
    public static final AtomicBoolean secondaryFlag = new AtomicBoolean();

    /**
     * Throws when Google Play services is not available for the given version. The repairable
     * exception carries a resolution intent when one exists.
     */
    public static void checkAvailability(Context context, int version) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        AvailabilityChecker checker = AvailabilityChecker.INSTANCE;
        int gpsAvailable = checker.getErrorCode(context, version);
        if (gpsAvailable != SUCCESS) {
            // A null intent means no resolution exists, which selects the non-repairable exception
            // below.
            Intent resolutionIntent = checker.getResolutionIntent(context, gpsAvailable, "e");
            // The literal prefix is 46 characters, so the builder is presized to fit the whole
            // message. For error 2 the code length is 1, giving a capacity of 47, exactly the
            // message length.
            int codeLength = String.valueOf(gpsAvailable).length();
            Log.e("GooglePlayServicesUtil", new StringBuilder(codeLength + 46)
                    .append("GooglePlayServices not available due to error ").append(gpsAvailable).toString());
            if (resolutionIntent == null)
                throw new GooglePlayServicesNotAvailableException(gpsAvailable);
            throw new GooglePlayServicesRepairableException(resolutionIntent, gpsAvailable);
        }
    }

    /**
     * Checks the signatures of the Google Play services package once and caches the result.
     *
     * <p>Returns {@code true} if the check succeeded, or on any build whose {@link Build#TYPE}
     * is not "user".
     */
    public static boolean isGmsUsable(Context context) {
        if (!gmsChecked) {
            try {
                @SuppressWarnings("deprecation")
                PackageInfo packageInfo = PackageLookup.forContext(context).getPackageInfo(
                        Build.VERSION.SDK_INT >= 28
                                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                                : PackageManager.GET_SIGNATURES,
                        "com.google.android.gms");

                SignatureVerifier.init(context);
                // The package counts as present only if it exists, fails matches with false, and
                // passes matches with true. Every other combination stores false.
                if (packageInfo != null
                        && !SignatureVerifier.matches(packageInfo, false)
                        && SignatureVerifier.matches(packageInfo, true)) {
                    gmsPresent = true;
                } else {
                    gmsPresent = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // gmsPresent keeps its previous value here, which is false on the first run.
                Log.w("GooglePlayServicesUtil", "Cannot find Google Play services package name.", e);
            } finally {
                gmsChecked = true;
            }
        }
        // Any build type other than "user", such as "eng", returns true whatever the cached check
        // found.
        return gmsPresent || !"user".equals(Build.TYPE);
    }

    /**
     * Returns true while an install session for the Google Play services package exists,
     * otherwise whether the installed package is enabled. Returns false on any failure.
     */
    public static boolean isGmsPackageKnown(Context context) {
        List<PackageInstaller.SessionInfo> mySessions;
        try {
            // Any failure while listing sessions returns false at once, without trying the
            // application info lookup below.
            mySessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        } catch (Exception e) {
            return false;
        }
        // A session for the package returns true even before the package is installed.
        for (PackageInstaller.SessionInfo info : mySessions) {
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                return true;
            }
        }

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo gmsInfo =
                    pm.getApplicationInfo("com.google.android.gms", PackageManager.GET_UNINSTALLED_PACKAGES);
            return gmsInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
