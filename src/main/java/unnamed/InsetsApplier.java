/*
 * Tip-dialog page that plays a looping hand-gesture demo for pages 2 and 3. onCreateView works out
 * where the hand sits and builds the scale, translate and alpha animations; onViewCreated places
 * the hand, sets the text and starts the chain. Each step is a Runnable posted on handView whose
 * animation listener posts the next step, so the fields below act as a small state machine. Page 2
 * shows two long presses in a row and repeats after a pause, while page 3 slides the hand up, does
 * one long press, fades out and starts over. The root view also pads itself for system bar and
 * cutout insets and swallows every touch.
 */
package unnamed;

import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.monitor.AlertsActivity;

/**
 * Fragment shown inside tips dialog
 */
public class InsetsApplier extends BaseTipFragment {

    /**
     * Hand image size in dp; half of it is subtracted from the dialog center to center the hand
     * horizontally.
     */
    private static final int HAND_SIZE_DP = 100;
    private int handLeftMargin;
    private int handPosYStart;
    private int handPosYMove;

    private ImageView touchView;
    private ImageView handView;
    private ScaleAnimation handZDownAnimation;
    private ScaleAnimation handZUpAnimation;
    private ScaleAnimation longTouchAnimation;
    private TranslateAnimation handYMoveAnimation;
    private AlphaAnimation handFadeOutAnimation;
    /**
     * When true, the press-and-release cycle runs twice before runWhenFinished; handDownCounter
     * counts completed releases and is reset to 0 after the last one.
     */
    private boolean animateDoubleLongPress;
    private int handDownCounter;
    /**
     * Set per page in onViewCreated and posted after the final release to schedule the next loop.
     */
    private Runnable runWhenFinished;

    public InsetsApplier() {
        // Required empty public constructor
    }

    // Animations

    private final Runnable runHandDownAnimation = new Runnable() {
        @Override
        public void run() {
            // The listener is attached right before each start, so the end callback continues the
            // chain: it shows the touch ring, grows it, and lifts the hand one second later.
            handZDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nothing here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    touchView.setVisibility(View.VISIBLE);
                    touchView.startAnimation(longTouchAnimation);
                    handView.postDelayed(runHandUpAnimation, 1000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing here
                }
            });
            handView.startAnimation(handZDownAnimation);
        }
    };

    private final Runnable runHandUpAnimation = new Runnable() {
        @Override
        public void run() {
            startHandZUpAnimation();
        }
    };

    private void startHandZUpAnimation() {
        handZUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing here
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With a double press the first release (counter 1) posts another press; the
                // second release (counter 2), or the first one for a single press, resets the
                // counter and posts runWhenFinished.
                handDownCounter++;
                if (animateDoubleLongPress && handDownCounter < 2) {
                    handView.post(runHandDownAnimation);
                } else {
                    handDownCounter = 0;
                    handView.post(runWhenFinished);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing here
            }
        });
        // The ring's fill-after scale is cleared and the ring hidden before the hand lifts, so it
        // does not stay enlarged on screen while the hand is up.
        touchView.clearAnimation();
        touchView.setVisibility(View.INVISIBLE);
        handView.startAnimation(handZUpAnimation);
    }

    private final Runnable runHandMoveAnimation = new Runnable() {
        @Override
        public void run() {
            startHandYMoveAnimation();
        }
    };

    private void startHandYMoveAnimation() {
        handYMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing here
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handView.post(runHandDownAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing here
            }
        });
        // The static offset set in onViewCreated is removed because the translate animation itself
        // starts at handPosYMove and ends at 0, so the hand slides up without a jump.
        handView.setTranslationY(0f);
        handView.startAnimation(handYMoveAnimation);
    }

    private final Runnable runFadeOutAnimation = new Runnable() {
        @Override
        public void run() {
            startFadeOutAnimation();
        }
    };

    private void startFadeOutAnimation() {
        handFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing here
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fade the hand waits 700 ms before the slide restarts; starting a new
                // animation on handView replaces the faded-out one.
                handView.postDelayed(runHandMoveAnimation, 700);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing here
            }
        });
        handView.startAnimation(handFadeOutAnimation);
    }

    // consumes every touch event
    private static boolean consumeTouchEvent(View view, MotionEvent motionEvent) {
        // Returning true marks each event as handled, so nothing under the tip receives it.
        return true;
    }

    private void scheduleFadeOut() {
        // Page 3 loop: three seconds after the last release the hand fades out.
        handView.postDelayed(runFadeOutAnimation, 3000);
    }

    private void scheduleHandDown() {
        // Page 2 loop: three seconds after the second release the double press starts again.
        handView.postDelayed(runHandDownAnimation, 3000);
    }

    static WindowInsetsCompat applyInsetsPadding(View v, View target, WindowInsetsCompat windowInsets) {
        // Pads the root by the combined system-bar and display-cutout insets, then returns
        // CONSUMED so the insets are not passed on to child views.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // used only for pages 2 and 3
        if (page != 2 && page != 3) {
            return null;
        }

        // dialog width
        int tipW = CameraUtils.getWindowSize(mActivity).x;

        // Only AlertsActivity reports a column count, and any other host counts as one column;
        // with two or more columns the width is halved, for example 1080 px becomes 540 px.
        int gridCols = mActivity instanceof AlertsActivity ? ((AlertsActivity)mActivity).getGridColumnsCount() : 1;
        if (gridCols > 1) {
            // in case of double width, we need to trim layout as well
            tipW = tipW / 2;
        }

        // action bar
        TypedValue tv = new TypedValue();
        // 56 dp is the fallback when the theme does not resolve actionBarSize; otherwise the theme
        // value converted to pixels replaces it.
        int actionBarHeight = (int) CameraUtils.dpToPx(mActivity, 56);
        if (mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // offset of camera grid.
        // To simplify, the offset is the height of header in alerts screen
        int baseOffset = getResources().getDimensionPixelSize(R.dimen.alerts_header_height);

        // bundle help
        if (page == 2) {
            // two alerts
            handPosYStart = actionBarHeight + baseOffset + baseOffset;
        } else if (page == 3) {
            // day details
            handPosYStart = actionBarHeight + baseOffset / 2;
            // Example with a 168 px action bar and a 120 px header: page 2 puts the hand at 168 +
            // 240 = 408 px, and page 3 puts it at 168 + 60 = 228 px with a 120 px slide.
            handPosYMove = baseOffset;
        }

        // X
        handLeftMargin = (tipW / 2) - (int)CameraUtils.dpToPx(mActivity, HAND_SIZE_DP/2);


        // Centering example: a 1080 px dialog and a 150 px half-hand give 540 - 150 = 390 px for
        // handLeftMargin. The press scales around a point 30% across the top edge of the hand.
        final float hotSpotX = 0.3f;
        final float hotSpotY = 0f;

        // hand animations
        handZDownAnimation = new ScaleAnimation(
                1f, 0.8f, // Start and end values for the X axis scaling
                1f, 0.8f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, hotSpotX, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, hotSpotY); // Pivot point of Y scaling
        handZDownAnimation.setDuration(250); // animation duration in ms
        handZDownAnimation.setFillAfter(true); // remain in end value

        handZUpAnimation = new ScaleAnimation(
                0.8f, 1f, // Start and end values for the X axis scaling
                0.8f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, hotSpotX, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, hotSpotY); // Pivot point of Y scaling
        handZUpAnimation.setDuration(250); // animation duration in ms
        handZUpAnimation.setFillAfter(true); // remain in end value

        longTouchAnimation = new ScaleAnimation(
                1f, 6f, // Start and end values for the X axis scaling
                1f, 6f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        longTouchAnimation.setDuration(800); // animation duration in ms
        longTouchAnimation.setFillAfter(true); // remain in end value
        // Deceleration makes the ring grow quickly, then settle at six times its size.
        longTouchAnimation.setInterpolator(new DecelerateInterpolator(2));

        // Starts handPosYMove pixels below the laid-out position and ends on it.
        handYMoveAnimation = new TranslateAnimation(0, 0, handPosYMove, 0);
        handYMoveAnimation.setDuration(750);
        handYMoveAnimation.setFillAfter(true); // remain in end value
        handYMoveAnimation.setInterpolator(new DecelerateInterpolator(1.5f));

        handFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        handFadeOutAnimation.setDuration(600);
        handFadeOutAnimation.setFillAfter(true);

        // The press count starts at 0 for each new view.
        handDownCounter = 0;

        // The layout variant depends on whether the grid has more than one column.
        return inflater.inflate(gridCols > 1 ? LayoutRes.fragment_tip_alerts_a_2 : LayoutRes.fragment_tip_alerts_a_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // apply insets
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> applyInsetsPadding(view, target, insets));

        // add empty touch listener, so no touch event are registered below the dialog
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return consumeTouchEvent(view, motionEvent);
            }
        });

        // find views
        handView = view.findViewById(R.id.help_gesture_hand);
        touchView = view.findViewById(R.id.help_gesture_touch);
        // The touch ring stays hidden until the first press ends.
        touchView.setVisibility(View.INVISIBLE);
        prepareButtons(view);
        TextView textView = view.findViewById(R.id.help_gesture_text1);

        // set texts
        if (page == 2) {
            // two alerts
            textView.setText(getString(R.string.two_lines,
                    getString(R.string.tips2_alerts_select_bundle),
                    getString(R.string.tips2_alerts_delete_share)));
        } else if (page == 3) {
            // day details
            textView.setText(getString(R.string.two_lines,
                    getString(R.string.tips2_alerts_select_day),
                    getString(R.string.tips2_alerts_delete_share)));
        }

        // locate hand
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) handView.getLayoutParams();
        // Places the hand by its top-left margins, which requires the parent to use margin layout
        // params for the cast above to succeed.
        lp.setMargins(handLeftMargin,handPosYStart, 0, 0);
        handView.setLayoutParams(lp);

        // animations
        if (page == 2) {
            animateDoubleLongPress = true;
            runWhenFinished = new Runnable() {
                @Override
                public void run() {
                    scheduleHandDown();
                }
            };
            // First press after two seconds; from then on the chain loops through runWhenFinished.
            handView.postDelayed(runHandDownAnimation, 2000);
        } else if (page == 3) {
            animateDoubleLongPress = false;
            runWhenFinished = new Runnable() {
                @Override
                public void run() {
                    scheduleFadeOut();
                }
            };
            // Shifts the hand down by handPosYMove to match the start of the slide that begins two
            // seconds later.
            handView.setTranslationY(handPosYMove);
            handView.postDelayed(runHandMoveAnimation, 2000);
        }

    }



}
