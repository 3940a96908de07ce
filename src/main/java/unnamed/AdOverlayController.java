/*
 * Chooses how an ad overlay starts from its fixed overlay type. Type 4 is rejected: it logs an
 * error, records closeState 4 and finishes the activity. Every other type defers to the base zzh.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class AdOverlayController extends AdOverlayBase {
    public final int overLayType;

    public AdOverlayController(Activity activity, int overLayType) {
        super(activity);
        this.overLayType = overLayType;
    }

    @Override
    public void zzh(Bundle bundle) {
        switch (overLayType) {
            case 4 :
                AdLog.error("AdOverlayParcel is null or does not contain valid overlay type.");
                this.closeState = 4;
                this.activity.finish();
                break;
            default:
                super.zzh(bundle);
                break;
        }

    }
}
