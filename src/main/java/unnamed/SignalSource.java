/*
 * Abstract source offering two accessors, one returning SignalData and one returning a zzfib
 * object.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzfib;

public abstract class SignalSource {
    public abstract SignalData getPrimaryData();

    public abstract zzfib getSecondaryData();
}
