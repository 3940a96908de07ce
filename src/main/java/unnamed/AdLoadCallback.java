/*
 * Ad load callback that reacts only to failures. When a non-null error arrives, the callback was
 * built with type 2 and its message is non-empty, the error goes to a CaseRunnable with case 4.
 * Payloads passed to zze are ignored.
 */
package unnamed;

import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.internal.ads.zzbzh;
import com.google.android.gms.internal.ads.zzdel;

public final class AdLoadCallback implements zzdel {
    public final int type;
    public final String message;
    public final AdEventSource listener;

    public AdLoadCallback(AdEventSource listener, int type, String message) {
        this.listener = listener;
        this.type = type;
        this.message = message;
    }

    @Override
    public final void zze(String payload) {
    }

    @Override
    public final void zzd(AdLoadResult error) {
        if (error != null && (this.type == 2) && !TextUtils.isEmpty(this.message)) {
            CaseRunnable task = new CaseRunnable(4, this, error);
            AdsUtilities executor = AdsGlobals.utilities;
            // On the main thread the task is handed to zzbzh.zza. On any other thread it runs
            // inline on the calling thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                zzbzh.zza.execute(task);
            } else {
                task.run();
            }
        }
    }
}
