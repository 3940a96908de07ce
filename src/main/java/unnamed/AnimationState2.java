/*
 * Holds one animation's type, duration and interpolator, plus a progress value that callers set
 * and then read back through the interpolator. The class is abstract, so each concrete animation
 * extends it.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class AnimationState2 {

    public final long duration;
    public float progress;
    public final int type;
    public final Interpolator interpolator;

    public AnimationState2(int type, Interpolator interpolator, long duration) {
        this.type = type;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Returns the stored progress unchanged when no interpolator is set. Otherwise it returns the
     * interpolator's mapping of that progress. Progress is not clamped, so values outside 0 to 1
     * pass straight to the interpolator.
     */
    public float getInterpolatedProgress() {
        float p = progress;
        if (interpolator != null) {
            p = interpolator.getInterpolation(p);
        }
        return p;
    }

}
