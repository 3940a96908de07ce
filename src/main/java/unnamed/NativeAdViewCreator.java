/*
 * Offers three ways to build a native ad view delegate from the stored content, container and
 * context. It can return a stub after reporting a fallback, use the broker's nativeAdViewFactory,
 * or call a remote client API. createViaBroker checks a flag first: when the flag is false the
 * factory is used, and when it is true a creator is instantiated from a dynamically loaded module
 * instead. Failures on the module path are reported and give null.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.util.client.zzr;
import com.google.android.gms.internal.ads.zzbci;
import com.google.android.gms.internal.ads.zzbfz;
import com.google.android.gms.internal.ads.zzbgc;
import com.google.android.gms.internal.ads.zzbgd;
import com.google.android.gms.internal.ads.zzbhs;
import com.google.android.gms.internal.ads.zzbtt;
import com.google.android.gms.internal.ads.zzbtv;

import java.util.Objects;

public final class NativeAdViewCreator extends AdObjectFactory {
    public final NativeAdLayout nativeAdContent;
    public final FrameLayout adContainer;
    public final Context context;
    public final ClientApiBroker broker;

    public NativeAdViewCreator(ClientApiBroker broker, NativeAdLayout nativeAdContent, FrameLayout adContainer, Context context) {
        super();
        this.nativeAdContent = nativeAdContent;
        this.adContainer = adContainer;
        this.context = context;
        this.broker = Objects.requireNonNull(broker);
    }

    @Override
    public final Object createStub() {
        ClientApiBroker.reportFallback(context, "native_ad_view_delegate");
        return new NativeAdViewDelegateStub();
    }

    @Override
    public final Object createViaBroker() {
        zzbci.zza(this.context);
        // zzbci.zza runs with the context before the flag zzlx is read from
        // ClientSingletons.instance.flags.
        if (!(Boolean) ClientSingletons.instance.flags.zzd(zzbci.zzlx)) {
            return ((zzbhs) this.broker.nativeAdViewFactory).zza(this.context, this.nativeAdContent, this.adContainer);
        }

        try {
            WrappedObject contextWrapper = new WrappedObject(this.context);
            WrappedObject contentWrapper = new WrappedObject(this.nativeAdContent);
            WrappedObject containerWrapper = new WrappedObject(this.adContainer);
            zzbgd creator;
            try {
                // Any exception while loading the module or instantiating the creator class is
                // wrapped in zzr, so the handler below deals with it.
                creator = zzbgc.zzb((IBinder) ModuleLoader.load(this.context)
                        .instantiate("com.google.android.gms.ads.ChimeraNativeAdViewDelegateCreatorImpl"));
            } catch (Exception lookupError) {
                throw new zzr(lookupError);
            }
            return zzbfz.zzdK(creator.zze(contextWrapper, contentWrapper, containerWrapper, 253410000));
        } catch (zzr wrapperError) {
            // Each handler gets a reporter for the context, stores it on the broker as
            // errorReporter, records the error under the same tag and returns null, so callers
            // must accept a null delegate.
            zzbtv reporter = zzbtt.zza(this.context);
            this.broker.errorReporter = reporter;
            reporter.zzh(wrapperError, "ClientApiBroker.createNativeAdViewDelegate");
            return null;
        } catch (RemoteException remoteError) {
            zzbtv reporter = zzbtt.zza(this.context);
            this.broker.errorReporter = reporter;
            reporter.zzh(remoteError, "ClientApiBroker.createNativeAdViewDelegate");
            return null;
        } catch (NullPointerException nullError) {
            zzbtv reporter = zzbtt.zza(this.context);
            this.broker.errorReporter = reporter;
            reporter.zzh(nullError, "ClientApiBroker.createNativeAdViewDelegate");
            return null;
        }
    }

    @Override
    public final Object createFromRemote(RemoteClientApi remote) throws RemoteException {
        // Unlike the other paths, this one does not pass the context; only the content and
        // container are wrapped.
        return remote.createNativeAdViewDelegate(new WrappedObject(this.nativeAdContent), new WrappedObject(this.adContainer));
    }
}
