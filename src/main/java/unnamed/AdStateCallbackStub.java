/*
 * Turns each callback into a binder call. Each method fills a Parcel from zza(), writes its
 * argument if it has one, and passes it to zzdf with that callback's own code.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzaxz;
import com.google.android.gms.internal.ads.zzayb;

/** Forwards ad state callbacks to a remote binder. */
public final class AdStateCallbackStub extends zzaxz implements AdStateCallback {
    @Override
    public final void onAdFailed(AdErrorInfo error) throws RemoteException {
        // Only the failure callback carries data, so it is the only one that writes into the
        // parcel before sending.
        Parcel parcel = zza();
        zzayb.zzc(parcel, error);
        zzdf(1, parcel);
    }

    @Override
    public final void zzc() throws RemoteException {
        // Codes 2 to 5 go out with an empty parcel, so the receiving side tells these callbacks
        // apart only by their code.
        zzdf(2, zza());
    }

    @Override
    public final void zzd() throws RemoteException {
        zzdf(3, zza());
    }

    @Override
    public final void zze() throws RemoteException {
        zzdf(4, zza());
    }

    @Override
    public final void zzf() throws RemoteException {
        zzdf(5, zza());
    }

    public AdStateCallbackStub(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }
}
