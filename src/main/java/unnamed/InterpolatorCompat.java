/*
 * Picks the animation implementation by platform level: from API 30, one built by
 * InterpolatorFactory, otherwise AnimationApi fed the same arguments.
 */
package unnamed;

import android.os.Build;
import android.view.animation.Interpolator;

public final class InterpolatorCompat {

    public AnimationState2 impl;

    public InterpolatorCompat(int i, Interpolator interpolator, long duration) {
        if (Build.VERSION.SDK_INT >= 30) {
            impl = new AnimationApi30(InterpolatorFactory.create(i, interpolator, duration));
        } else {
            impl = new AnimationApi(i, interpolator, duration);
        }
    }
}
