/*
 * Adapts a zzdq instance to the MeasurementSink interface by forwarding each call to one delegate
 * method with the same arguments. Return values are passed back unchanged, and nothing is cached
 * or checked here. The delegate's overloaded zza, zzb and zzc are told apart only by their
 * parameter types.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdq;

import java.util.List;
import java.util.Map;

public final class MeasurementBridge implements MeasurementSink {
    /**
     * Receives every call; it is public and final, so callers can reach it directly, but it cannot
     * be swapped once the bridge is built.
     */
    public final zzdq delegate;

    public MeasurementBridge(zzdq delegate) {
        this.delegate = delegate;
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        delegate.zza(origin, name, bundle);
    }

    @Override
    public Map getUserProperties(String origin, String name, boolean conditionalOnly) {
        // Uses the three-argument zza overload whose third argument is a boolean, not the Bundle
        // overload that logEvent uses.
        return delegate.zza(origin, name, conditionalOnly);
    }

    @Override
    public void setUserProperty(String origin, String name, Bundle bundle) {
        delegate.zzb(origin, name, bundle);
    }

    @Override
    public List getConditionalUserProperties(String origin, String name) {
        // Uses the two-String zza overload; getMaxUserProperties calls the single-String one.
        return delegate.zza(origin, name);
    }

    @Override
    public int getMaxUserProperties(String appId) {
        return delegate.zza(appId);
    }

    @Override
    public void beginSession(String appId) {
        delegate.zzb(appId);
    }

    @Override
    public void endSession(String appId) {
        delegate.zzc(appId);
    }

    @Override
    public long getCurrentTimeMillis() {
        return delegate.zza();
    }

    @Override
    public String getAppInstanceId() {
        return delegate.zzf();
    }

    @Override
    public String getGmpAppId() {
        return delegate.zzg();
    }

    @Override
    public String getCurrentScreenName() {
        return delegate.zzh();
    }

    @Override
    public String getCurrentScreenClass() {
        return delegate.zzi();
    }

    @Override
    public void setDefaultEventParameters(Bundle bundle) {
        delegate.zza(bundle);
    }
}
