/*
 * Obtains an ads signal generator either by loading a dynamic module and asking its creator, or
 * through a supplied remote creator. Both paths pass the context wrapped in a WrappedObject
 * together with the stored configuration.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.util.client.zzr;
import com.google.android.gms.internal.ads.zzbot;
import com.google.android.gms.internal.ads.zzbyg;
import com.google.android.gms.internal.ads.zzbyh;

import java.util.Objects;

public final class RemoteSignalGeneratorCreator extends SignalCallTask {

    public final Context context;
    public final zzbot signalConfig;

    public RemoteSignalGeneratorCreator(AdsClientEnv env, Context context, zzbot signalConfig) {
        this.context = context;
        this.signalConfig = signalConfig;
        // env is only null-checked and not stored.
        Objects.requireNonNull(env);
    }

    @Override
    public final Object loadRemoteSignalGenerator() {
        Context context = this.context;
        WrappedObject wrapper = new WrappedObject(context);
        try {
            zzbyh creator;
            try {
                // Any failure while loading or instantiating the module is rethrown as zzr, so the
                // outer catch turns it into a null result.
                creator = zzbyg.zzb((IBinder) GmsUtils.loadModule(context).instantiate("com.google.android.gms.ads.DynamiteSignalGeneratorCreatorImpl"));
            } catch (Exception e) {
                throw new zzr(e);
            }
            return creator.zze(wrapper, this.signalConfig, 253410000);
        } catch (zzr | RemoteException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public final Object generateSignalRemotely(SignalGeneratorService remoteCreator) throws RemoteException {
        return remoteCreator.newSignalGenerator(new WrappedObject(this.context), this.signalConfig, 253410000);
    }

    @Override
    public final Object fallbackSignal() {
        return null;
    }
}
