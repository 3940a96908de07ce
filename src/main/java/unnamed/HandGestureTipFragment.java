/*
 * Shows a tip screen where a hand image repeatedly slides diagonally up and back to demonstrate a
 * gesture. onCreate builds the two reusable translate animations. onCreateView inflates the
 * layout, swallows touches and schedules the first move after two seconds. The two runnables then
 * pass control to each other through animation-end listeners, sharing a counter that groups moves
 * into pairs separated by a longer pause.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class HandGestureTipFragment extends BaseTipFragment {

    /**
     * Number of up-and-down moves played back to back before the longer pause; with 2, the hand
     * moves twice and then waits three seconds.
     */
    private static final int HAND_MOVE_COUNT = 2;

    private ImageView handView;
    private TranslateAnimation handUpAnimation;
    private TranslateAnimation handDownAnimation;
    private int handMoveCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int margin = getResources().getDimensionPixelSize(R.dimen.activity_standard_margin);
        // Moves the hand one margin right and one margin up; fill-after keeps it at that offset
        // until the down animation starts from the same point.
        handUpAnimation = new TranslateAnimation(0, margin, 0, -margin);
        handUpAnimation.setDuration(500);
        handUpAnimation.setFillAfter(true);
        handUpAnimation.setInterpolator(new DecelerateInterpolator(2.0f));

        // Exact reverse of the up move, returning the hand to its layout position so consecutive
        // moves line up without a jump.
        handDownAnimation = new TranslateAnimation(margin, 0, -margin, 0);
        handDownAnimation.setDuration(500);
        handDownAnimation.setFillAfter(true);
        handDownAnimation.setInterpolator(new DecelerateInterpolator(2.0f));

        handMoveCounter = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.fragment_tip_rtc, container, false);
        // consume all touches on the tip
        view.setOnTouchListener((View v, MotionEvent event) -> true);
        handView = (ImageView) view.findViewById(ViewIds.help_gesture_hand);

        prepareButtons(view);

        // Only the first move is delayed from view creation; every later move is chained from
        // animation-end listeners.
        handView.postDelayed(runHandUpAnimation, 2000);
        return view;
    }

    private final Runnable runHandUpAnimation = new Runnable() {
        @Override
        public void run() {
            // The listener is set on each run, so the end of every up move queues the matching
            // down move.
            handUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handView.post(runHandDownAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            handView.startAnimation(handUpAnimation);
        }
    };

    private final Runnable runHandDownAnimation = new Runnable() {
        @Override
        public void run() {
            handDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Counts finished down moves: after the first, the next up move follows at
                    // once; after the second, the counter resets and the cycle restarts after
                    // three seconds.
                    handMoveCounter++;
                    if (handMoveCounter < HAND_MOVE_COUNT)
                        handView.post(runHandUpAnimation);
                    else {
                        handMoveCounter = 0;
                        handView.postDelayed(runHandUpAnimation, 3000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            handView.startAnimation(handDownAnimation);
        }
    };

}
