/*
 * Static pass-throughs to the package-signing APIs on PackageInfo, SigningInfo and PackageManager.
 * Each returns the platform result unchanged, and these platform methods need API level 28 or
 * higher.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

public abstract class SigningInfoCompat {
    public static long getLongVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }

    public static Signature[] getSigningHistory(SigningInfo signingInfo) {
        return signingInfo.getSigningCertificateHistory();
    }

    public static Signature[] getApkSigners(SigningInfo signingInfo) {
        return signingInfo.getApkContentsSigners();
    }

    public static boolean hasMultipleSigners(SigningInfo signingInfo) {
        return signingInfo.hasMultipleSigners();
    }

    /**
     * True only if the named package is signed with the given certificate bytes, matched according
     * to type.
     */
    public static boolean hasSigningCertificate(PackageManager packageManager, String packageName, byte[] certificate, int type) {
        return packageManager.hasSigningCertificate(packageName, certificate, type);
    }
}
