/*
 * Client-side Binder proxy for the IAdManagerCreator interface. newAdManager writes its arguments
 * into a Parcel in a fixed order and sends it through the base class with code 2. It then returns
 * the binder read back from the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzaxz;
import com.google.android.gms.internal.ads.zzayb;
import com.google.android.gms.internal.ads.zzbox;

public final class AdManagerCreatorProxy extends zzaxz {

    public AdManagerCreatorProxy(IBinder impl) {
        super(impl, "com.google.android.gms.ads.internal.client.IAdManagerCreator");
    }

    public final IBinder newAdManager(WrappedObject context, AdSizeInfo adSize, String adUnitId, zzbox nativeAdViewDelegate, int encodedClientVersion) throws RemoteException {
        Parcel parcel = zza();
        zzayb.zze(parcel, context);
        zzayb.zzc(parcel, adSize);
        parcel.writeString(adUnitId);
        zzayb.zze(parcel, nativeAdViewDelegate);
        // The fixed int is written before encodedClientVersion. The receiver reads fields by
        // position, so reordering or dropping any write here breaks the call.
        parcel.writeInt(253410000);
        parcel.writeInt(encodedClientVersion);
        // The parcel returned by zzde is the one the binder is read from. It is recycled only
        // after the read, because reading from a recycled parcel is not valid.
        parcel = zzde(2, parcel);
        IBinder strongBinder = parcel.readStrongBinder();
        parcel.recycle();
        return strongBinder;
    }
}
