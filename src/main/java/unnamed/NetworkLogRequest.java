/*
 * Issues a request for a URL, logging the request, the response status, non-2xx outcomes and the
 * body through EventLogger when logging is enabled, then hands the response to the callback. zzr
 * wraps the raw response with a value computed from it by zzaqe, and zzs does the logging and
 * delivery.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzapd;
import com.google.android.gms.internal.ads.zzaph;
import com.google.android.gms.internal.ads.zzapn;
import com.google.android.gms.internal.ads.zzaqe;
import com.google.android.gms.internal.ads.zzbzm;

import java.util.Map;

public final class NetworkLogRequest extends zzaph {
    public final EventLogger eventLogger;
    public final zzbzm callback;
    public NetworkLogRequest(String url, zzbzm callback) {
        // The callback is used twice: wrapped in an ObjectAdapter for the superclass, and kept
        // here for delivery in zzs; the request is logged as a GET.
        super(0, url, new ObjectAdapter(callback, 20));
        this.callback = callback;
        this.eventLogger = new EventLogger();
        EventLogger eventLogger = this.eventLogger;
        if (EventLogger.isEnabled()) {
            RequestLogEntry requestLogEntry = new RequestLogEntry(url, "GET", null, null, 6);
            eventLogger.log("onNetworkRequest", requestLogEntry);
        }
    }
    @Override
    public final zzapn zzr(zzapd response) {
        return zzapn.zza(response, zzaqe.zza(response));
    }
    @Override
    public final void zzs(Object obj) {
        zzapd response = (zzapd) obj;
        Map headers = response.zzc;
        int statusCode = response.zza;
        EventLogger eventLogger = this.eventLogger;
        eventLogger.getClass();
        if (EventLogger.isEnabled()) {
            DataHolder dataHolder = new DataHolder(statusCode, headers, 14);
            eventLogger.log("onNetworkResponse", dataHolder);
            // Statuses outside 200 to 299 add an error entry: 404 does, 204 does not.
            if (statusCode < 200 || statusCode >= 300) {
                ErrorLogEntry errorLogEntry = new ErrorLogEntry(null, 4);
                eventLogger.log("onNetworkRequestError", errorLogEntry);
            }
        }
        byte[] body = response.zzb;
        if (EventLogger.isEnabled() && body != null) {
            BodyLogEntry bodyLogEntry = new BodyLogEntry(body, 25);
            eventLogger.log("onNetworkResponseBody", bodyLogEntry);
        }
        // Runs whether or not logging is enabled and whether or not the status was an error.
        this.callback.zzc(response);
    }
}
