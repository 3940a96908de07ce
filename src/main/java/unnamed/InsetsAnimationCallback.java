/*
 * Moves a view vertically while a window insets animation runs. On each progress call it finds the
 * first running animation whose type mask includes bit value 8. It then sets the view's
 * translationY from offset and that animation's interpolated fraction, using Interpolators.lerp
 * with 0 as the other end. Other animations are ignored, and the view is untouched when none
 * matches.
 */
package unnamed;

import android.view.View;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public final class InsetsAnimationCallback {
    public int offset;
    public int flags;
    public Object view;
    public Object state;
    public Serializable tag;

    public InsetsAnimationCallback() {
    }

    public final void onProgress(WindowInsetsCompat insets, List<InterpolatorCompat> runningAnimations) {
        Iterator<InterpolatorCompat> iterator = runningAnimations.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            InterpolatorCompat anim = iterator.next();
            // Stops at the first matching animation, so only one animation drives the translation
            // per frame.
            if ((anim.impl.getTypeMask() & 8) != 0) {
                int offset = this.offset;
                float fraction = anim.impl.getInterpolatedFraction();
                float translationY = Interpolators.lerp(fraction, offset, 0);
                ((View) this.view).setTranslationY(translationY);
                break;
            }
        }
    }

}
