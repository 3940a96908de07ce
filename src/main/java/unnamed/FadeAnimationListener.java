/*
 * Animator listener that completes a caption cross-fade on a CaptionViewController. On start it
 * makes the incoming view visible but fully transparent. On end it records the target state,
 * clears the controller's running animator, hides the outgoing view and resets the incoming view's
 * offset and opacity.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

public final class FadeAnimationListener extends AnimatorListenerAdapter {

public FadeAnimationListener(CaptionViewController owner , int endState , TextView hiddenView , int mode , TextView shownView)
        {

        super();
        this.owner = owner;
        this.endState = endState;
        this.hiddenView = hiddenView;
        this.mode = mode;
        this.shownView = shownView;

        }

@Override
public final void onAnimationEnd(Animator animator)
        {

        int i = this.endState;
        CaptionViewController owner = this.owner;
        owner.currentState = i;
        owner.runningAnimator = null;
        View hidden = this.hiddenView;
        if(hidden != null)
        {
        // 4 is View.INVISIBLE, so the outgoing view keeps its layout space while hidden.
        hidden.setVisibility(4);
        // Mode 1 also clears the controller's message text, but only when there is an outgoing
        // view.
        if(this.mode == 1)
        {
        TextView message = owner.messageView;
        if(message != null)
        message.setText(null);
        }
        }
        View shown = this.shownView;
        if(shown != null)
        {
        shown.setTranslationY(0.0F);
        shown.setAlpha(1.0F);
        }

        }

@Override
public final void onAnimationStart(Animator animator)
        {

        View view = this.shownView;
        if(view != null)
        {
        // 0 is View.VISIBLE; alpha 0 starts it fully transparent.
        view.setVisibility(0);
        view.setAlpha(0.0F);
        }

        }

    public final CaptionViewController owner;
    public final int endState;
    public final TextView hiddenView;
    public final int mode;
    public final TextView shownView;
}
