/*
 * Supplies the three ways its base class may obtain a search object. newRemoteInstance prepares
 * the loader for "search" and returns a new SearchResult. createAdInfo asks the loader's service
 * to create one. createRemoteEntry asks a remote service for an instance, wrapping the context.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import java.util.Objects;

public final class SearchRequestFactory extends SdkRequestBase {
    public final Context context;
    public final AdConfig config;
    public final String adUnit;
    public final LoaderClient loader;

    public SearchRequestFactory(LoaderClient loader, Context context, AdConfig config, String adUnit) {
        this.context = context;
        this.config = config;
        this.adUnit = adUnit;
        // A null loader fails here with NullPointerException, before the object is constructed.
        Objects.requireNonNull(loader);
        this.loader = loader;
    }


    @Override
    public final Object newRemoteInstance() {
        LoaderClient.prepare(this.context, "search");
        return new SearchResult();
    }


    @Override
    public final Object createAdInfo() {
        return ((AdService)this.loader.service).create(this.context, this.config, this.adUnit, null, 3);
    }

    @Override
    public final Object createRemoteEntry(RemoteAdService remoteSdkService) throws RemoteException {
        return ((RemoteAdService)remoteSdkService).createInstance(new RemoteContext(this.context), this.config, this.adUnit, 253410000);
    }
}
