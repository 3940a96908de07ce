/*
 * Binder proxy for the auth service that passes the remote binder and interface descriptor
 * unchanged to the zza base.
 */
package unnamed;

import android.os.IBinder;

import com.google.android.gms.internal.auth.zza;

public final class AuthServiceProxy extends zza implements AuthService {
	public AuthServiceProxy(IBinder binder, String descriptor) {
		super(binder, descriptor);
	}
}
