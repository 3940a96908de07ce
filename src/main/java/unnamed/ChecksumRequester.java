/*
 * Static wrappers around PackageManager.requestChecksums that differ only in their list and
 * listener parameter types. Each makes the same call with the same flag and required-type
 * arguments, so results arrive later through the listener, not as a return value.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.OnChecksumsReadyListener;

import com.google.android.gms.internal.ads.zzatp;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class ChecksumRequester {
    public static void requestChecksums(PackageManager pkgMgr, String pkgName, ArrayList checksums,
                                        OnChecksumsReadyListener listener)
            throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // includeSplits is false, so only the base package is covered; the list is passed as the
        // trusted-installer certificate list, which is why CertificateEncodingException can be
        // thrown.
        pkgMgr.requestChecksums(pkgName, false, 8, checksums, listener);
    }

    public static void requestChecksumsLegacy(PackageManager pkgMgr, String pkgName, ArrayList checksums,
                                              zzatp listener)
            throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // zzatp is accepted where an OnChecksumsReadyListener is required, so it must implement
        // that interface.
        pkgMgr.requestChecksums(pkgName, false, 8, checksums, listener);
    }

    /**
     * Same call, taking any List instead of only an ArrayList.
     */
    public static void requestChecksumsList(PackageManager pkgMgr, String pkgName, List checksums,
                                            OnChecksumsReadyListener listener)
            throws PackageManager.NameNotFoundException, CertificateEncodingException {
        pkgMgr.requestChecksums(pkgName, false, 8, checksums, listener);
    }
}
