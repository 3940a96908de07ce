/*
 * Listens to one item's move animation in a RecyclerView and reports its start and finish to the
 * item animator that owns it. On cancel it resets only the axes that moved. On end it detaches
 * itself, reports the move finished, removes the holder from the active move list, and lets the
 * animator check whether everything is done.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

public final class MoveAnimatorListener extends AnimatorListenerAdapter {
    public final ListItemAnimator itemAnimator;
    public final RecyclerView.ViewHolder holder;
    public final int deltaX;
    public final View view;
    public final int deltaY;
    public final ViewPropertyAnimator viewAnimator;

    public MoveAnimatorListener(ListItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator viewAnimator) {
        super();
        this.itemAnimator = itemAnimator;
        this.holder = holder;
        this.deltaX = deltaX;
        this.view = view;
        this.deltaY = deltaY;
        this.viewAnimator = viewAnimator;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        int dX = this.deltaX;
        View view = this.view;
        if (dX != 0) {
            // Only axes with a nonzero delta were translated, so only those are reset to 0.
            view.setTranslationX((float) 0);
        }
        if (this.deltaY != 0) {
            view.setTranslationY((float) 0);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Clearing the listener first stops this instance from firing again if the same
        // ViewPropertyAnimator is reused.
        this.viewAnimator.setListener((Animator.AnimatorListener) null);
        this.itemAnimator.dispatchMoveFinished(this.holder);
        // The holder must leave mMoveAnimations before dispatchFinishedWhenDone runs, so that the
        // check sees this move as finished.
        this.itemAnimator.mMoveAnimations.remove(this.holder);
        this.itemAnimator.dispatchFinishedWhenDone();
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.itemAnimator.dispatchMoveStarting(this.holder);
    }
}
