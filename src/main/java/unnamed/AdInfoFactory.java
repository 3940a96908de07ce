/*
 * Builds an AdInfoProvider on each zzb call. It pulls a context, a timeout, package info, a
 * request config and a scheduled executor from five suppliers held since construction, and passes
 * them to the provider's constructor. Every call reads all five suppliers again and makes a new
 * provider.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.internal.ads.zzchd;
import com.google.android.gms.internal.ads.zzhpx;
import com.google.android.gms.internal.ads.zzhqg;

import java.util.concurrent.ScheduledExecutorService;

public final class AdInfoFactory implements zzhpx {

    public final zzhqg contextSupplier;
    public final zzhqg timeoutSupplier;
    public final zzhqg packageInfoSupplier;
    public final zzhqg configSupplier;
    public final zzhqg executorSupplier;

    /**
     * The context supplier comes in as a zzchd but is stored in a zzhqg field, so a zzchd must be
     * usable as a zzhqg.
     */
    public AdInfoFactory(zzchd contextSupplier, zzhqg timeoutSupplier,
                         zzhqg packageInfoSupplier, zzhqg configSupplier, zzhqg executorSupplier) {
        this.contextSupplier = contextSupplier;
        this.timeoutSupplier = timeoutSupplier;
        this.packageInfoSupplier = packageInfoSupplier;
        this.configSupplier = configSupplier;
        this.executorSupplier = executorSupplier;
    }

    @Override
    public final Object zzb() {
        // This supplier is cast back to zzchd and read through zza rather than zzb, so the field
        // must still hold the zzchd given to the constructor.
        Context context = ((zzchd) contextSupplier).zza();
        // Unboxing throws NullPointerException if the supplier yields null, and a value that is
        // not a Long fails the cast.
        long timeout = (Long) timeoutSupplier.zzb();
        PackageInfo packageInfo = (PackageInfo) packageInfoSupplier.zzb();
        AdRequestConfig config = (AdRequestConfig) configSupplier.zzb();
        ScheduledExecutorService executor = (ScheduledExecutorService) executorSupplier.zzb();
        return new AdInfoProvider(context, timeout, packageInfo, config, executor);
    }

}
