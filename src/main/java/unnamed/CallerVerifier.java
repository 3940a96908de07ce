/*
 * Binder interface with three remote calls that each take an AdRequestInfo; zze and zzg return a
 * boolean, and all three may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface CallerVerifier extends IInterface {
	boolean zze(AdRequestInfo info, String packageName, String isPackaged) throws RemoteException;
	void zzf(AdRequestInfo info) throws RemoteException;
	boolean zzg(AdRequestInfo info, VerificationListener listener) throws RemoteException;
}
