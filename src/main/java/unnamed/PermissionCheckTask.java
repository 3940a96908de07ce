/*
 * Checks a permission for a request and, if it is granted, posts a result task to the executor.
 * When the check fails, it only requests the permission and returns without posting any result.
 * Mode 0 posts result code 4; every other mode posts code 3.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzgpd;

public final class PermissionCheckTask implements Runnable {
	public final int mode;
	public final PermissionRequest request;
	public final zzgpd executor;
	public PermissionCheckTask(PermissionRequest request, zzgpd executor, int mode) {
		this.mode = mode;
		this.request = request;
		this.executor = executor;
	}
	@Override
	public void run() {
		final ServiceRegistry instance = ServiceRegistry.INSTANCE;
		switch (this.mode) {
		case 0:
            // Checked against the registry's shared permission checker using the request's
            // context, scope and options.
            if (!instance.permissionChecker.check(this.request.context, this.request.scope, this.request.options)) {
            	instance.permissionChecker.requestPermission(this.request.context, this.request.scope, this.request.options);
                return;
            }
            this.executor.execute(new PermissionResultTask(this.request, 4));
            break;
		default:
            if (!instance.permissionChecker.check(this.request.context, this.request.scope, this.request.options)) {
            	instance.permissionChecker.requestPermission(this.request.context, this.request.scope, this.request.options);
                return;
            }
            this.executor.execute(new PermissionResultTask(this.request, 3));
		}
	}
}
