/*
 * Drives a host's progress target through a ValueAnimator. On the first frame it captures the
 * current progress and a goal computed by the subclass. It then sets linearly interpolated whole
 * values on each frame and, at the end, lands on the goal.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

// animation listener
public abstract class ProgressAnimatorListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
    public boolean started;
    public float startValue;
    public float endValue;
    public final AnimationHost host;

    public ProgressAnimatorListener(AnimationHost host) {
        this.host = host;
    }

    public abstract float computeTarget();

    @Override
    public final void onAnimationEnd(Animator unused) {
        // values are truncated to whole numbers
        float n = (int) this.endValue;
        ProgressTarget target = this.host.target;
        if (target != null) {
            target.setProgress(n);
        }
        // Cleared so that a rerun of the animator reads the start and goal again.
        started = false;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Lazy-init on first frame
        if (!this.started) {
            ProgressTarget target = this.host.target;
            startValue = (target == null) ? 0f : target.state.progress;
            endValue = computeTarget();
            started = true;
        }
        float old = this.startValue;
        float fraction = animation.getAnimatedFraction();
        // Example: start 10, end 50 and fraction 0.3 give 22; the int cast truncates toward zero.
        float value = (int) ((endValue - old) * fraction + old);
        ProgressTarget target = this.host.target;
        if (target != null) {
            target.setProgress(value);
        }
    }
}
