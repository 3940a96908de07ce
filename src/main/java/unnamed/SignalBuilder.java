/*
 * Chained builder that takes an ad configuration and request info, then produces a SignalSource.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzcvb;

public abstract interface SignalBuilder
{

    public abstract SignalBuilder setAdConfig(zzcvb config);

    public abstract SignalBuilder setRequestInfo(ParsedEntry requestInfo);

    public abstract SignalSource build();

}
