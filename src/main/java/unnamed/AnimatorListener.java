/*
 * One animator listener class serves several unrelated callers, and kind picks the behaviour. Kind
 * 0 calls c on the owning DrawerLayout with the NavigationView target and resets its scrim color
 * when the animation ends. Kind 1 adds the animator to the target's F on start, then removes it
 * from both F and the owner map at end. Kind 2 forwards start, end and cancel to
 * AnimationCallbacks. Any other kind calls the owner's a.d(1.0f) and dispatches an end event for
 * the target view. Because owner and target are untyped, each constructor must pair them with the
 * kind whose casts expect them.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public final class AnimatorListener extends AnimatorListenerAdapter {

    public final Object target;
    public final Object owner;
    public final int kind;

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (this.kind) {
            case 2: {
                ((AnimationCallbacks) this.owner).onCancel();
                return;
            }
            default: {
                super.onAnimationCancel(animator);
            }
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0: {
                ((DrawerLayout) this.owner).c((NavigationView) this.target, false);
                ((DrawerLayout) this.owner).setScrimColor(-1728053248);
                return;
            }
            case 1: {
                ((AnimatorMap) this.owner).remove(animator);
                ((le4) this.target).F.remove(animator);
                return;
            }
            case 2: {
                ((AnimationCallbacks) this.owner).onEnd();
                return;
            }
            default: {
                ((qs4) this.owner).a.d(1.0f);
                ViewAnimationEvents.dispatchEnd((View) this.target);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (this.kind) {
            case 1: {
                ((le4) this.target).F.add(animator);
                return;
            }
            case 2: {
                ((AnimationCallbacks) this.owner).onStart();
                return;
            }
            default: {
                super.onAnimationStart(animator);
            }
        }
    }

    /**
     * Fixes kind 1, so the transition is the target and the map is the owner.
     */
    public AnimatorListener(le4 transition, AnimatorMap animators) {
        this.kind = 1;
        this.target = transition;
        this.owner = animators;
    }

    /**
     * Used for the other kinds; if obj does not match the cast for n, a ClassCastException is
     * thrown only when the callback runs.
     */
    public AnimatorListener(View view, int n, Object obj) {
        this.kind = n;
        this.owner = obj;
        this.target = view;
    }
}
