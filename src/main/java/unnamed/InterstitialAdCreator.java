/*
 * Offers three ways to build an interstitial ad object from the same stored context, request
 * parameters, ad unit id and config. It can return a stub after reporting a fallback tagged
 * "interstitial", call the broker's interstitial factory, or call a remote client API with the
 * context wrapped.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzbot;

import java.util.Objects;

public final class InterstitialAdCreator extends AdObjectFactory {
    public final Context context;
    public final AdRequestParams adRequestParams;
    public final String adUnitId;
    public final zzbot adConfig;
    public final ClientApiBroker broker;

    public InterstitialAdCreator(ClientApiBroker broker, Context context, AdRequestParams adRequestParams, String adUnitId,  zzbot adConfig) {
        super();
        this.context = context;
        this.adRequestParams = adRequestParams;
        this.adUnitId = adUnitId;
        this.adConfig = adConfig;
        // A null broker fails here with NullPointerException rather than later in createViaBroker.
        this.broker = Objects.requireNonNull(broker);
    }

    @Override
    public final Object createStub() {
        ClientApiBroker.reportFallback(context, "interstitial");
        return new InterstitialAdStub();
    }

    @Override
    public final Object createViaBroker() {
        InterstitialAdFactory factory = (InterstitialAdFactory)this.broker.interstitialFactory;
        zzbot config = this.adConfig;
        return factory.create(this.context, this.adRequestParams, this.adUnitId, config, 2);
    }

    @Override
    public final Object createFromRemote(RemoteClientApi remote) throws RemoteException {
        zzbot config = this.adConfig;
        return remote.createInterstitialAdManager(new WrappedObject(this.context), this.adRequestParams, this.adUnitId, config, 253410000);
    }
}
