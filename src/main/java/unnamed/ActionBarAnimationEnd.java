/*
 * Finishes an action bar container animation, with the mode given at construction choosing the
 * clean-up. Mode 0 ends a hide: it resets translations, hides the container, stops its
 * transitioning state and hands any pending target back to its listener. Any other mode only
 * clears the current animation and asks the container for a new layout.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ActionBarAnimationEnd extends AnimatorEndListener {
    public final ActionBarController actionBar;
    public final int mode;

    public ActionBarAnimationEnd(ActionBarController controller, int mode) {
        super();
        
        this.mode = mode;
        this.actionBar = controller;
    }

    @Override
    public final void onAnimationEnd() {
        int mode = this.mode;
        ActionBarController controller = this.actionBar;
        switch (mode) {
            case 0:
                // reset translations, hide the container and release the pending listener
                if (controller.animateContent && controller.contentView != null) {
                    controller.contentView.setTranslationY(0.0f);
                    controller.container.setTranslationY(0.0f);
                }
                // Visibility 8 is View.GONE, so the hidden container also gives up its layout
                // space.
                controller.container.setVisibility(8);
                controller.container.setTransitioning(false);
                controller.currentAnimation = null;
                // The pending pair is cleared after onRelease, so a later animation end with mode
                // 0 does not release the same target again.
                AnimationListener listener = controller.pendingListener;
                if (listener != null) {
                    listener.onRelease(controller.pendingTarget);
                    controller.pendingTarget = null;
                    controller.pendingListener = null;
                }
                // The overlay layout is only refreshed when one is attached; otherwise the method
                // ends the same way.
                if (controller.overlayLayout != null) {
                    WeakHashMap cache = ViewCache.cache;
                    LayoutRefresher.refresh(controller.overlayLayout);
                    return;
                }
                return;
            default:
                controller.currentAnimation = null;
                controller.container.requestLayout();
                return;
        }
    }
}
