/*
 * Reads an installed package's signatures from PackageManager with flag 64, GET_SIGNATURES; an
 * unknown package name throws NameNotFoundException to the caller.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class PackageSignatureProvider extends ClientHolder {
    @Override
    public final Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    public PackageSignatureProvider(int i) {
        super(i);
    }
}
