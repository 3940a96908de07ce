/*
 * Creates an ad overlay for an AdActivity in one of three ways. create() uses the holder's overlay
 * factory when the zzbci.zzlx flag is false; otherwise it uses a creator loaded by class name, and
 * on failure it records a reporter and returns null. createWithClient() asks an AdClientApi, and
 * onFallback() reports the overlay as unavailable and returns null.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.internal.util.client.zzr;
import com.google.android.gms.internal.ads.zzbci;
import com.google.android.gms.internal.ads.zzbst;
import com.google.android.gms.internal.ads.zzbsv;
import com.google.android.gms.internal.ads.zzbsy;
import com.google.android.gms.internal.ads.zzbsz;
import com.google.android.gms.internal.ads.zzbtt;
import com.google.android.gms.internal.ads.zzbtv;

import java.util.Objects;

public final class OverlayTask extends ClientApiCall {
    public final AdActivity activity;
    public final AdApiBroker holder;

    public OverlayTask(AdApiBroker holder, AdActivity activity) {
        this.activity = activity;
        // A null holder fails here rather than later.
        Objects.requireNonNull(holder);
        this.holder = holder;
    }

    @Override
    public final Object onFallback() {
        AdApiBroker.reportUnavailable(activity, "ad_overlay");
        return null;
    }

    @Override
    public final Object create() {
        AdActivity activity = this.activity;
        zzbci.zza(activity);
        if (!((Boolean) AdClientSingletons.instance.flags.zzd(zzbci.zzlx)).booleanValue()) {
            return ((zzbst) this.holder.overlayFactory).zza(activity);
        }
        try {
            BinderWrapper wrappedActivity = new BinderWrapper(activity);
            zzbsz overlayCreator;
            try {
                // Any loading failure is rewrapped as zzr so that it reaches the shared failure
                // handling below.
                overlayCreator = zzbsy.zzb((IBinder) ModuleLoader.forContext(activity).newInstance("com.google.android.gms.ads.ChimeraAdOverlayCreatorImpl"));
            } catch (Exception e) {
                // loading failures are reported as zzr
                throw new zzr(e);
            }
            return zzbsv.zzI(overlayCreator.zze(wrappedActivity));
        } catch (zzr e) {
            // All three failure kinds store a fresh reporter on the holder, log under the same
            // label and return null.
            zzbtv zza = zzbtt.zza(activity.getApplicationContext());
            this.holder.reporter = zza;
            zza.zzh(e, "ClientApiBroker.createAdOverlay");
            return null;
        } catch (RemoteException e2) {
            zzbtv zza2 = zzbtt.zza(activity.getApplicationContext());
            this.holder.reporter = zza2;
            zza2.zzh(e2, "ClientApiBroker.createAdOverlay");
            return null;
        } catch (NullPointerException e3) {
            zzbtv zza3 = zzbtt.zza(activity.getApplicationContext());
            this.holder.reporter = zza3;
            zza3.zzh(e3, "ClientApiBroker.createAdOverlay");
            return null;
        }
    }

    @Override
    public final Object createWithClient(AdClientApi client) throws RemoteException {
        // The activity crosses the client call wrapped in a BinderWrapper.
        return client.zzg(new BinderWrapper(this.activity));
    }

}
