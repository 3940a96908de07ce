/*
 * ProtoBase variant that reports itself required and not lazy, with its count read from
 * descriptor.zza(), so descriptor must be set before getCount.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzff;

public final class ProtoReaderProvider extends ProtoBase {
    public zzff.zze descriptor;

    @Override
    public final boolean isRequired() {
        return true;
    }

    @Override
    public final boolean isLazy() {
        return false;
    }

    @Override
    public final int getCount() {
        return this.descriptor.zza();
    }
}
