/*
 * Shows a tip screen that swallows touches so nothing beneath reacts, pads itself by the
 * system-bar and cutout insets, and sets the same bottom margin on a hand image and a done button.
 * Two runnables hand control to each other through animation end callbacks. The hand rises by
 * activity_standard_margin and falls back; after three such moves it pauses three seconds, then
 * starts over. handMoveCounter is the only state they share. Both animations are built in
 * onCreate, before onCreateView posts the first rise two seconds after the view is made.
 */
package unnamed;

import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;

import cz.renrotix.securitycamera.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Tip preview that animates a hand gesture above the done button.
 */
public class MarginInsets extends BaseTipFragment {
    /**
     * Number of up-and-down moves in one burst before the three-second pause.
     */
    private static final int HAND_MOVE_COUNT = 3;

    private ImageView handView;
    private TranslateAnimation handYUpAnimation;
    private TranslateAnimation handYDownAnimation;
    /**
     * Counts completed down moves in the current burst and is reset to 0 once it reaches
     * HAND_MOVE_COUNT.
     */
    private int handMoveCounter;

    private final Runnable runHandYUpAnimation = new Runnable() {
        @Override
        public void run() {
            // The listener is set again on each run and replaces the earlier one on the same
            // animation object. On end it posts the down move, so up and down alternate without
            // overlapping.
            handYUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no-op
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handView.post(runHandYDownAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no-op
                }
            });
            handView.startAnimation(handYUpAnimation);
        }
    };

    private final Runnable runHandYDownAnimation = new Runnable() {
        @Override
        public void run() {
            handYDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no-op
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Trace: the first and second down moves leave the counter at 1 and 2, so the
                    // next rise follows at once. The third makes it 3, resets it to 0 and waits
                    // 3000 ms; the cycle then repeats with no end.
                    handMoveCounter++;
                    if (handMoveCounter < HAND_MOVE_COUNT) {
                        handView.post(runHandYUpAnimation);
                    }
                    else {
                        handMoveCounter = 0;
                        handView.postDelayed(runHandYUpAnimation, 3000L);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no-op
                }
            });
            handView.startAnimation(handYDownAnimation);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Negated so the Y delta points up the screen; the down animation covers the same distance
        // back to 0.
        int top = -getResources()
                .getDimensionPixelSize(R.dimen.activity_standard_margin);
        handYUpAnimation = new TranslateAnimation(0f, 0f, 0f, top);
        handYUpAnimation.setDuration(500L);
        // Fill-after keeps the hand at its end position between the two animations, so it does not
        // jump back to its layout place before the next one starts.
        handYUpAnimation.setFillAfter(true);
        handYUpAnimation.setInterpolator(new DecelerateInterpolator(2f));

        handYDownAnimation = new TranslateAnimation(0f, 0f, top, 0f);
        handYDownAnimation.setDuration(500L);
        handYDownAnimation.setFillAfter(true);
        handYDownAnimation.setInterpolator(new DecelerateInterpolator(2f));

        handMoveCounter = 0;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // returns the view itself.
        View root = inflater.inflate(LayoutRes.fragment_tip_preview, container, false);

        // Set the insets padding handler.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> applyInsets(root, view, insets));

        // Consume all touch events on this view.
        root.setOnTouchListener(MarginInsets::consumeTouch);

        // Position components.
        handView = root.findViewById(ViewIds.help_gesture_hand);
        // The cast requires the hand's parent to give it margin-based layout params.
        ViewGroup.MarginLayoutParams handParams = (ViewGroup.MarginLayoutParams) handView.getLayoutParams();
        // The bottom margin is one button_standard height plus activity_standard_05_margin; hand
        // and button share it, so both sit at the same height.
        int handMarginBottom = getResources().getDimensionPixelSize(R.dimen.button_standard)
                + getResources().getDimensionPixelSize(R.dimen.activity_standard_05_margin);
        // Keeps the existing left margin and zeroes the top and right ones.
        handParams.setMargins(handParams.leftMargin, 0, 0, handMarginBottom);
        handView.setLayoutParams(handParams);
        Button finishButton = root.findViewById(ViewIds.help_gesture_btn_done);
        ViewGroup.MarginLayoutParams btnFinishParams = (ViewGroup.MarginLayoutParams) finishButton.getLayoutParams();
        // The button keeps its right margin and zeroes left and top, mirroring the hand on the
        // other side.
        btnFinishParams.setMargins(0, 0, btnFinishParams.rightMargin, handMarginBottom);
        finishButton.setLayoutParams(btnFinishParams);

        prepareButtons(root);

        // Only the first rise is scheduled here; later bursts restart on their own through the
        // down listener.
        handView.postDelayed(runHandYUpAnimation, 2000L);

        return root;
    }

    /**
     * Returning true marks every touch as handled, so views behind the tip never receive it.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    // Pads the root view by the window insets and consumes them.
    private static WindowInsetsCompat applyInsets(View v, View root, WindowInsetsCompat insets) {
        // Uses the combined system-bar and display-cutout insets so content stays clear of both;
        // returning CONSUMED keeps them from being dispatched to child views.
        Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
