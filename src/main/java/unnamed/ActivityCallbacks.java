/*
 * Passes every newly created activity to LifecycleReporter.inject as soon as its creation callback
 * fires.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityCallbacks extends ActivityLifecycleAdapter {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        int i = LifecycleReportState.marker;
        LifecycleReporter.inject(activity);
    }
}
