/*
 * Binder stub that receives full-screen ad events and forwards each one to an optional
 * FullScreenContentCallback. zzdi maps transaction codes 1 to 5 to failed-to-show, shown,
 * dismissed, impression and clicked, and each handler skips the call when the callback is null.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.internal.ads.zzaya;
import com.google.android.gms.internal.ads.zzayb;

public final class FullScreenCallbackStub extends zzaya implements FullScreenContentCallbackInterface {
	public final FullScreenContentCallback callback;

	public FullScreenCallbackStub(FullScreenContentCallback callback) {
		// Interface descriptor string passed to the zzaya base.
		super("com.google.android.gms.ads.internal.client.IFullScreenContentCallback");
		this.callback = callback;
	}

	@Override
	public final void onFailedToShow(AdResponseInfoParcel error) {
		if (this.callback != null) {
			// The error parcel is converted with getAdapterResponseInfo before it is passed on.
			this.callback.onAdFailedToShowFullScreenContent(error.getAdapterResponseInfo());
		}

	}

	@Override
	public final void zzc() {
		if (this.callback != null) {
			this.callback.onAdShowedFullScreenContent();
		}

	}

	@Override
	public final void zzd() {
		if (this.callback != null) {
			this.callback.onAdDismissedFullScreenContent();
		}

	}

	@Override
	public final boolean zzdi(int code, Parcel data, Parcel reply, int flags) {
		switch(code) {
			case 1:
				// Code 1 reads an AdResponseInfoParcel from the data parcel before dispatching.
				AdResponseInfoParcel error = (AdResponseInfoParcel)zzayb.zzb(data, AdResponseInfoParcel.CREATOR);
				zzayb.zzh(data);
				this.onFailedToShow(error);
				break;
			case 2:
				this.zzc();
				break;
			case 3:
				this.zzd();
				break;
			case 4:
				this.zze();
				break;
			case 5:
				this.zzf();
				break;
			// Unknown codes return false without writing a reply.
			default:
				return false;
		}

		// Known codes write a no-exception marker to the reply and report the transaction as
		// handled.
		reply.writeNoException();
		return true;
	}

	@Override
	public final void zze() {
		if (this.callback != null) {
			this.callback.onAdImpression();
		}

	}

	@Override
	public final void zzf() {
		if (this.callback != null) {
			this.callback.onAdClicked();
		}

	}
}
