/*
 * Keeps a view in a ViewGroup overlay while an animation or transition runs and takes it out when
 * they finish. removeOverlay clears the overlay_view tag on tagHolder, removes the view and clears
 * active; a reversed animation start puts all three back. Pause and resume detach and reattach the
 * view, while the transition callbacks either remove it or unregister this listener.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

public final class OverlayRemovalListener extends AnimatorListenerAdapter implements je4 {

    /**
     * Guards g so the view is removed only once; removeOverlay clears it and a reversed start sets
     * it again.
     */
    public boolean active = true;

    public final TransitionHost host;

    public final ViewGroup overlayHost;

    public final View overlayView;

    public final View tagHolder;

    public OverlayRemovalListener(TransitionHost host, ViewGroup overlayHost, View overlayView, View tagHolder) {
        this.host = host;
        this.overlayHost = overlayHost;
        this.overlayView = overlayView;
        this.tagHolder = tagHolder;
    }

    /**
     * Skips removal when an earlier callback has already removed the view.
     */
    @Override
    public void g(Transition2 transition) {
        if (active) {
            removeOverlay();
        }

    }

    /**
     * c and e only unregister this listener and leave the overlay as it is.
     */
    @Override
    public void c(Transition2 transition) {
        transition.removeListener(this);
    }

    @Override
    public void d(Transition2 transition) {
    }

    @Override
    public void b() {
    }

    @Override
    public void f() {
    }

    @Override
    public void e(Transition2 transition) {
        transition.removeListener(this);
    }

    @Override
    public void a(Transition2 transition) {
        throw null;
    }

    public void removeOverlay() {
        tagHolder.setTag(R.id.overlay_view,null);
        overlayHost.getOverlay().remove(overlayView);
        active = false;
    }

    /**
     * A reversed end leaves the view in place. This matches onAnimationStart, which re-adds the
     * view only for reversed runs.
     */
    @Override
    public void onAnimationEnd(Animator animation, boolean isReverse) {
        if (!isReverse) {
            removeOverlay();
        }
    }

    /**
     * Removes the view without touching active or the tag, so a later resume can restore it.
     */
    public void onAnimationPause(Animator animation) {
        overlayHost.getOverlay().remove(overlayView);
    }

    /**
     * A view with no parent is put back into the overlay. A view that already has a parent makes
     * the host cancel instead of being added twice.
     */
    public void onAnimationResume(Animator animation) {
        View overlayView = this.overlayView;
        if (overlayView.getParent() == null) {
            overlayHost.getOverlay().add(overlayView);
        } else {
            host.cancel();
        }
    }

    public void onAnimationStart(Animator animation, boolean isReverse) {
        if (isReverse) {
            tagHolder.setTag(R.id.overlay_view,overlayView);
            overlayHost.getOverlay().add(overlayView);
            active = true;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        removeOverlay();
    }
}
