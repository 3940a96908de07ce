/*
 * Holds a static service API reference that is set once when the class is initialized.
 */
package unnamed;

import com.google.android.gms.internal.location.zzaf;
import com.google.android.gms.internal.location.zzaj;

public abstract class LocationApiHolder {

    public static final ServiceApi locationApi;

    static {
        locationApi = zzaj.zzb;
        new zzaf();
    }
}
