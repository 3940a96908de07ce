/*
 * Runs an action once, just before the view's next draw, then unregisters itself. runOnNextPreDraw
 * attaches the listener both as a pre-draw listener and as an attach-state listener. If the view
 * detaches before any draw, the listener unregisters without running the action. Because the
 * view's ViewTreeObserver can change as it attaches, the listener keeps the current observer and
 * falls back to the view's own observer when the stored one is dead.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OnPreDrawOnceListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    public final View view;
    public final Runnable action;

    public ViewTreeObserver observer;

    public OnPreDrawOnceListener(View view, Runnable runnable) {
        this.view = view;
        this.observer = view.getViewTreeObserver();
        this.action = runnable;
    }

    public static void runOnNextPreDraw(View view, Runnable runnable) {
        if (view != null) {
            var preDraw = new OnPreDrawOnceListener(view, runnable);
            view.getViewTreeObserver().addOnPreDrawListener(preDraw);
            view.addOnAttachStateChangeListener(preDraw);
        } else Log2.rootTree.e("view == null");
    }

    @Override
    public boolean onPreDraw() {
        // Removing a listener from a dead observer throws IllegalStateException, hence the
        // fallback to the view's current observer.
        if (this.observer.isAlive()) {
            this.observer.removeOnPreDrawListener(this);
        } else {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.view.removeOnAttachStateChangeListener(this);
        this.action.run();
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        this.observer = v.getViewTreeObserver();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (this.observer.isAlive()) {
            this.observer.removeOnPreDrawListener(this);
        } else {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.view.removeOnAttachStateChangeListener(this);
    }
}
