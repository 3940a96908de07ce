/*
 * Fades the hand, the touch mark and both arrows of a MonitorTipFragment together by driving one
 * image-alpha value from 255 to 0 over 1 s. AllFadeOutEndListener handles the end of the fade.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class AllFadeOutRunnable implements Runnable {
    final MonitorTipFragment fragment;
    public AllFadeOutRunnable(MonitorTipFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Static form of the update step. run() registers updateAllAlpha directly as a method
     * reference.
     */
    public static void onAllFadeUpdate(AllFadeOutRunnable af, ValueAnimator valueAnimator) {
        af.updateAllAlpha(valueAnimator);
    }

    private void updateAllAlpha(ValueAnimator valueAnimator) {
        // ofInt yields boxed Integer values, which are unboxed here. The same value goes to all
        // four views so they fade in step.
        int alpha = (int) valueAnimator.getAnimatedValue();
        MonitorTipFragment.getHandView(this.fragment).setImageAlpha(alpha);
        MonitorTipFragment.getTouchView(this.fragment).setImageAlpha(alpha);
        MonitorTipFragment.getDownArrow(this.fragment).setImageAlpha(alpha);
        MonitorTipFragment.getUpArrow(this.fragment).setImageAlpha(alpha);
    }

    @Override
    public void run() {
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(1000).setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(this::updateAllAlpha);
        animator.addListener(new AllFadeOutEndListener(this));

        animator.start();
    }
}
