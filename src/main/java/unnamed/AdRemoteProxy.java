/*
 * Implements RemoteService's disconnect by handing code 1 and the result of zza() to the inherited
 * zzdf call.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzaxz;

public final class AdRemoteProxy extends zzaxz implements RemoteService {
    @Override
    public final void disconnect() throws RemoteException {
        zzdf(1, zza());
    }

    public AdRemoteProxy(IBinder iBinder, String str) {
        super(iBinder, str);
    }
}
