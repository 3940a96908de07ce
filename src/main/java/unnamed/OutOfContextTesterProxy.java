/*
 * Client-side Binder proxy for a remote ads tester interface, identified by the descriptor string
 * passed to the base class.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzaxz;
import com.google.android.gms.internal.ads.zzayb;

public final class OutOfContextTesterProxy extends zzaxz implements OutOfContextTester {
    public OutOfContextTesterProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IOutOfContextTester");
    }

    @Override // unnamed.OutOfContextTester
    public final void runOutOfContextTest(String value, AdRequestInfo firstInfo, AdRequestInfo secondInfo) throws RemoteException {
        Parcel parcel = zza();
        parcel.writeString(value);
        zzayb.zze(parcel, firstInfo);
        zzayb.zze(parcel, secondInfo);
        zzdf(1, parcel);
    }
}
