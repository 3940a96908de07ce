/*
 * Animator listener for a snackbar. When an animation ends, every mode passes originalEvent to
 * dispatchDismiss. At the start in mode 1, it fades the layout's view a, and view b if visible,
 * from full opacity to zero over the snackbar's duration with interpolator c. Other modes keep the
 * default start behaviour.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.google.android.material.snackbar.SnackbarContentLayout;

public final class SnackbarAnimationListener extends AnimatorListenerAdapter {

    public final SnackbarHost snackbar;

    public final int originalEvent;

    public final int mode;

    public SnackbarAnimationListener(SnackbarHost snackbar, int originalEvent, int mode) {
        this.mode = mode;
        this.snackbar = snackbar;
        this.originalEvent = originalEvent;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (this.mode) {
            case 0: {
                this.snackbar.dispatchDismiss(this.originalEvent);
                break;
            }
            default: {
                this.snackbar.dispatchDismiss(this.originalEvent);
                break;
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (this.mode) {

            case 1: {
                SnackbarContentLayout contentLayout = snackbar.contentLayout;
                int duration = snackbar.duration;

                View contentView = contentLayout.a;

                // Alpha is reset to 1 first, so the fade always starts from fully opaque whatever
                // an earlier animation left.
                contentView.setAlpha(1f);

                // A start delay of 0 makes the fade run alongside the animation that fired this
                // callback.
                ViewPropertyAnimator contentAnimator =
                        contentView.animate()
                                .alpha(0f)
                                .setDuration(duration)
                                .setInterpolator(contentLayout.c)
                                .setStartDelay(0);

                // start the animation
                contentAnimator.start();

                // b is faded only while VISIBLE, so invisible or gone views are left alone.
                if (contentLayout.b.getVisibility() == View.VISIBLE) {
                    contentLayout.b.setAlpha(1f);

                    ViewPropertyAnimator actionAnimator =
                            contentLayout.b.animate()
                                    .alpha(0f)
                                    .setDuration(duration)
                                    .setInterpolator(contentLayout.c)
                                    .setStartDelay(0);


                    actionAnimator.start();
                }
                return;

            }
            default: {
                super.onAnimationStart(animator);
                break;
            }
        }

    }
}
