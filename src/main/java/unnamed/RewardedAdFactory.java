/*
 * Supplies a rewarded-ad object for a RemoteCallTask in three ways. Remotely, it goes through
 * AdClientApi with a context handle, the ad unit id, the adapter source and a fixed number.
 * Locally, it goes through zzbwm.zza. As a fallback, it returns a FallbackRewardedAd after
 * recording the fallback.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzbot;
import com.google.android.gms.internal.ads.zzbwm;

public final class RewardedAdFactory extends RemoteCallTask {

    public final Context context;
    public final String adUnitId;
    public final zzbot adapterSource;

    public RewardedAdFactory(AdFormatHelper helper, Context context, String str, zzbot zzbotVar) {
        this.context = context;
        this.adUnitId = str;
        this.adapterSource = zzbotVar;
    }

    @Override
    public final Object createFallback() {
        // Records the fallback under the "rewarded" label before returning the fallback object.
        AdFormatHelper.recordFallback(this.context, "rewarded");
        return new FallbackRewardedAd();
    }

    @Override
    public final Object createLocally() {
        return zzbwm.zza(this.context, this.adUnitId, this.adapterSource);
    }

    @Override
    public final Object createRemotely(AdClientApi clientApi) throws RemoteException {
        ContextHandle handle = new ContextHandle(this.context);
        zzbot source = this.adapterSource;
        return clientApi.createRewardedAd(handle, this.adUnitId, source, 253410000);
    }
}
