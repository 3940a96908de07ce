/*
 * Runnable whose run chooses one of four actions by kind, which the constructors set: 0 for
 * fragment records, 2 for a lifecycle observer, and whatever the caller passes to the general
 * constructor. It holds its two operands as untyped fields and casts them back when run.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class DeferredAction implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public boolean flag;

    /**
     * record is stored as second and record2 as first, and run reads them back in that order; the
     * callback argument is not kept.
     */
    public DeferredAction(androidx.fragment.app.x record, androidx.fragment.app.x record2, boolean flag, TransitionCallback callback) {
        this.kind = 0;
        this.second = record;
        this.first = record2;
        this.flag = flag;
    }

    public DeferredAction(int i, Object firstTransition, Object secondTransition, boolean fragment) {
        this.kind = i;
        this.first = firstTransition;
        this.second = secondTransition;
        this.flag = fragment;
    }

    /**
     * The getClass calls throw NullPointerException on a null lifecycle or observer; flag starts
     * false.
     */
    public DeferredAction(androidx.lifecycle.a lifecycle, Observer observer) {
        this.kind = 2;
        lifecycle.getClass();
        observer.getClass();
        this.second = lifecycle;
        this.first = observer;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object first = this.first;
        Object second = this.second;
        switch (i) {

            case 0: {
                Fragment newFragment = ((androidx.fragment.app.x) second).c;
                Fragment oldFragment = ((androidx.fragment.app.x) first).c;
                boolean isPop = this.flag;
                TransitionImpl transitionState = TransitionStates.impl;
                // On a pop the outgoing fragment's enter callback is read, otherwise the incoming
                // one's; the result is discarded.
                if (isPop) {
                    oldFragment.getEnterTransitionCallback();
                    return;
                } else {
                    newFragment.getEnterTransitionCallback();
                    return;
                }
            }
            case 1: {
                TransitionHost transition = (TransitionHost) first;
                transition.dispatcher.dispatch((TransitionItem) second, this.flag);
                return;
            }
            case 2: {

                // flag makes the call happen once, and any later run does nothing.
                if (!this.flag) {
                    ((androidx.lifecycle.a) second).e((Observer) first);
                    this.flag = true;
                }
                return;
            }
            default: {
                View view = (View) second;
                SwipeDismissBehavior behavior = (SwipeDismissBehavior) first;
                DragHelper viewDragHelper = behavior.a;
                // While the drag helper is still settling, run reposts itself for the next
                // animation frame; once it settles, onDismiss is called only if flag is set and b
                // is non-null.
                if ((viewDragHelper != null && viewDragHelper.isSettling())) {
                    WeakHashMap viewMap = ViewCache.viewMap;
                    view.postOnAnimation(this);
                } else {
                    if ((this.flag && behavior.b != null)) {
                        behavior.b.onDismiss(view);
                        return;
                    }
                    return;
                }
            }
        }
    }
}
