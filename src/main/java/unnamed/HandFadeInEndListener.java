/*
 * When the hand fade-in ends, this posts the page 1 press step on the hand view 1 s later. The
 * other callbacks do nothing.
 */
package unnamed;

import android.animation.Animator;

public class HandFadeInEndListener implements Animator.AnimatorListener {
    final HandFadeInRunnable owner;
    public HandFadeInEndListener(HandFadeInRunnable _owner) {
        this.owner = _owner;
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        MonitorTipFragment.getHandView(owner.fragment).postDelayed(MonitorTipFragment.getRunHandDownAnimation(owner.fragment), 1000);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }
}
