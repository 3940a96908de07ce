/*
 * Fades the page 1 hand from image alpha 0 to 255 over 500 ms, after which HandFadeInEndListener
 * schedules the press step. The fragment posts it first after 2 s, and AllFadeOutEndListener posts
 * it again at the end of each loop.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class HandFadeInRunnable implements Runnable {
    final MonitorTipFragment fragment;
    public HandFadeInRunnable(MonitorTipFragment _fragment) {
        this.fragment = _fragment;
    }

    public static void onHandFadeUpdate(HandFadeInRunnable runnable, ValueAnimator valueAnimator) {
        runnable.updateHandAlpha(valueAnimator);
    }

    private void updateHandAlpha(ValueAnimator valueAnimator) {
        int alpha = (int) valueAnimator.getAnimatedValue();
        MonitorTipFragment.getHandView(this.fragment).setImageAlpha(alpha);
    }


    @Override
    public void run() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(500).setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(this::updateHandAlpha);
        animator.addListener(new HandFadeInEndListener(this));

        // Alpha is zeroed before the hand becomes visible, so the hand never shows at full opacity
        // before the first update arrives.
        MonitorTipFragment.getHandView(this.fragment).setImageAlpha(0);
        MonitorTipFragment.getHandView(this.fragment).setVisibility(View.VISIBLE);

        animator.start();
    }
}
