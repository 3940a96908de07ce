/*
 * Handles binder calls under the ad-metadata listener interface name and passes transaction code 1
 * on to the wrapped listener.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.internal.ads.zzaya;

public final class AdMetadataListenerStub extends zzaya implements RemoteService {
    public final AdMetadataListener listener;

    public AdMetadataListenerStub(AdMetadataListener listener) {
        super("com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
        this.listener = listener;
    }

    @Override
    public final boolean zzdi(int code, Parcel data, Parcel reply, int flags) {
        // Only code 1 is handled. Any other code returns false and stays unhandled. A null
        // listener still gets a no-exception reply.
        if(code == 1) {
            this.disconnect();
            reply.writeNoException();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void disconnect() {
        if(this.listener != null) {
            this.listener.onAdMetadataChanged();
        }

    }
}
