/*
 * Resets the page 1 tip after the all-views fade-out ends and restarts its loop. The touch mark
 * and both arrows are hidden and set back to full image alpha, leftover view animations are
 * cleared, and the hand fade-in is posted 3 s later.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;

public class AllFadeOutEndListener implements Animator.AnimatorListener {
    final AllFadeOutRunnable owner;
    public AllFadeOutEndListener(AllFadeOutRunnable _owner) {
        this.owner = _owner;
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        MonitorTipFragment.getTouchView(this.owner.fragment).setVisibility(View.INVISIBLE);
        MonitorTipFragment.getTouchView(this.owner.fragment).setImageAlpha(255);
        // Clearing removes the sixfold fill-after scale, so the next press starts at normal size.
        // The hand's 80% fill-after scale is cleared the same way below.
        MonitorTipFragment.getTouchView(this.owner.fragment).clearAnimation();

        MonitorTipFragment.getDownArrow(this.owner.fragment).setVisibility(View.INVISIBLE);
        MonitorTipFragment.getDownArrow(this.owner.fragment).setImageAlpha(255);

        MonitorTipFragment.getUpArrow(this.owner.fragment).setVisibility(View.INVISIBLE);
        MonitorTipFragment.getUpArrow(this.owner.fragment).setImageAlpha(255);

        MonitorTipFragment.getHandView(this.owner.fragment).clearAnimation();

        MonitorTipFragment.getHandView(this.owner.fragment).postDelayed(MonitorTipFragment.getHandFadeInAnimation(this.owner.fragment), 3000);

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }
}
