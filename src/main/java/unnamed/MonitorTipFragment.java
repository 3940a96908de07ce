/*
 * Shows one page of an animated gesture tip over the monitor screen, chosen by the inherited page
 * value. Page 0 slides a hand back and forth, and page 1 plays a press-and-hold sequence followed
 * by two arrows. onCreateView sizes the animations from the window width, inflates a one- or
 * two-column layout and posts the first runnable. Each later step is started from an animation end
 * callback, so the sequence repeats with no further calls. HandFadeInRunnable, AllFadeOutRunnable
 * and their end listeners reach the views and runnables through the static getters here.
 */
package unnamed;

import androidx.core.graphics.Insets;

import cz.renrotix.securitycamera.R;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

public class MonitorTipFragment extends BaseTipFragment {
    /**
     * Hand size in dp. It is subtracted from the travel width on page 0 so the hand stops at the
     * right margin instead of past it.
     */
    private static final int HAND_SIZE_DP = 100;

    private ImageView handView;
    private ImageView touchView;
    private ImageView downArrow;
    private ImageView upArrow;
    private TranslateAnimation handMoveRightAnimation;
    private TranslateAnimation handMoveLeftAnimation;
    private ScaleAnimation handZDownAnimation;
    private ScaleAnimation longTouchAnimation;
    /**
     * Pixel offsets applied as the hand's layout margins. The top one is computed the same way for
     * both pages; the left one depends on the page.
     */
    private int handLeftMargin;
    private int handTopMargin;
    /**
     * Shared by both arrows. Each arrow runnable replaces its listener just before starting it, so
     * the end callback that fires belongs to the arrow just started.
     */
    private AlphaAnimation arrowAlphaAnimation;

    /**
     * Page 0 loop: slide right, wait 3 s, slide left, wait 3 s, then repeat. The listener is set
     * again on every run, and only the last listener set on an animation object is active.
     */
    private final Runnable runHandRightAnimation = new Runnable() {

        @Override
        public void run() {
            handMoveRightAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handView.postDelayed(runHandLeftAnimation, 3000);
                }
            });
            handView.startAnimation(handMoveRightAnimation);
        }
    };

    private final Runnable runHandLeftAnimation = new Runnable() {

        @Override
        public void run() {
            handMoveLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handView.postDelayed(runHandRightAnimation, 3000);
                }
            });
            handView.startAnimation(handMoveLeftAnimation);
        }
    };

    /**
     * The page 1 entry point. Like the other runnables it is built with the fragment, but it uses
     * views that onCreateView assigns, so it must not run before then.
     */
    private final Runnable handFadeInAnimation = new HandFadeInRunnable(this);

    /**
     * Uses handZDownAnimation, longTouchAnimation and arrowAlphaAnimation, which are built only
     * when page is 1; on page 0 they stay null.
     */
    private final Runnable runHandDownAnimation = new Runnable() {

        @Override
        public void run() {
            handZDownAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The touch mark appears and grows as soon as the press ends. The down arrow
                    // waits 1 s from that same moment, so the 800 ms growth finishes 200 ms before
                    // the arrow starts.
                    touchView.setVisibility(View.VISIBLE);
                    touchView.startAnimation(longTouchAnimation);
                    downArrow.postDelayed(runDownArrowAnimation, 1000);
                }
            });
            handView.startAnimation(handZDownAnimation);
        }
    };

    private final Runnable runDownArrowAnimation = new Runnable() {

        @Override
        public void run() {
            arrowAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    upArrow.postDelayed(runUpArrowAnimation, 1000);
                }
            });

            // The arrow is made visible before the fade starts, and the animation then takes its
            // alpha from 0 to 1 over 500 ms.
            downArrow.setVisibility(View.VISIBLE);
            downArrow.startAnimation(arrowAlphaAnimation);
        }
    };

    private final Runnable runUpArrowAnimation = new Runnable() {

        @Override
        public void run() {
            arrowAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 3 s after the up arrow's fade ends, everything fades out.
                    // AllFadeOutEndListener then re-posts the hand fade-in, which closes the loop.
                    handView.postDelayed(allFadeOutAnimation, 3000);
                }
            });
            upArrow.setVisibility(View.VISIBLE);
            upArrow.startAnimation(arrowAlphaAnimation);
        }
    };

    private final Runnable allFadeOutAnimation = new AllFadeOutRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pixel width of the area the tip covers. It is halved below when the monitor grid has
        // more than one column, the same test that later picks the two-column layout.
        int screenWidth = CameraUtils.getWindowSize(mActivity).x;
        if(mActivity instanceof MonitorActivity && ((MonitorActivity)mActivity).getGridColumnsCount() > 1) {
            // two-column layout
            screenWidth = screenWidth / 2;
        }

        // compute top margin
        TypedValue value = new TypedValue();
        // Falls back to 56 dp when the theme does not resolve an action bar size.
        int helpHeight = (int) CameraUtils.dpToPx(mActivity, 56);
        if (mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            helpHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        int mediumMargin = getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin);
        // Integer division truncates at each step. For example, with helpHeight 150, margin 10 and
        // width 1000: (1000 - 20) * 3 = 2940, then 2940 / 4 = 735, then 735 / 5 = 147, giving 150
        // + 10 + 147 = 307.
        handTopMargin = helpHeight + mediumMargin + (screenWidth - mediumMargin*2)*3/4/5;

        // animation
        if (page == 0) {
            handLeftMargin = getResources().getDimensionPixelSize(R.dimen.activity_standard_3_margin);
            // Travel distance between the two side margins less the hand's own width. For example,
            // with a width of 1000 px, a margin of 60 px and 100 dp converting to 200 px, the
            // result is 1000 - 120 - 200 = 680 px.
            int moveWidth = screenWidth - handLeftMargin*2 - (int)CameraUtils.dpToPx(mActivity, HAND_SIZE_DP);
            handMoveRightAnimation = new TranslateAnimation(0, moveWidth, 0, 0);
            handMoveRightAnimation.setDuration(1000);
            // Fill-after keeps the hand at the end position between runs, so the left slide starts
            // where the right slide stopped, at moveWidth.
            handMoveRightAnimation.setFillAfter(true);
            handMoveRightAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            handMoveLeftAnimation = new TranslateAnimation(moveWidth, 0, 0, 0);
            handMoveLeftAnimation.setDuration(1000);
            handMoveLeftAnimation.setFillAfter(true);
            handMoveLeftAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        } else if (page == 1) {
            // 50 dp is half of HAND_SIZE_DP, so a hand of that width is centred across the tip
            // area.
            handLeftMargin = screenWidth/2 - (int)CameraUtils.dpToPx(mActivity, 50);
            // Shrinks the hand to 80% around a pivot at 39.5% of its width on its top edge. The
            // top edge therefore stays in place while the hand appears to press down.
            handZDownAnimation = new ScaleAnimation(1, 0.8f, 1, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.395f, Animation.RELATIVE_TO_SELF, 0);
            handZDownAnimation.setDuration(250);
            handZDownAnimation.setFillAfter(true);
            // The touch mark grows to six times its size around its own centre and stays enlarged
            // until AllFadeOutEndListener clears it.
            longTouchAnimation = new ScaleAnimation(1, 6, 1, 6, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            longTouchAnimation.setDuration(800);
            longTouchAnimation.setFillAfter(true);
            longTouchAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
            arrowAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            arrowAlphaAnimation.setDuration(500);
            longTouchAnimation.setFillAfter(true);
        }

        View view;
        if (mActivity instanceof MonitorActivity && ((MonitorActivity)mActivity).getGridColumnsCount() > 1) {
            view = inflater.inflate(LayoutRes.fragment_tip_monitor_2, container, false);
        } else {
            view = inflater.inflate(LayoutRes.fragment_tip_monitor_1, container, false);
        }

        // The insets listener pads the view by the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyInsetPadding(view, v, insets));
        // The listener always reports the touch as handled, so touches on the tip are not passed
        // on.
        view.setOnTouchListener(MonitorTipFragment::consumeTouchEvent);

        handView = view.findViewById(ViewIds.help_gesture_hand);
        // The cast requires the hand's parent in both layouts to be a ConstraintLayout; any other
        // parent would throw here.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) handView.getLayoutParams();
        params.setMargins(handLeftMargin, handTopMargin , 0, 0);
        handView.setLayoutParams(params);

        touchView = view.findViewById(ViewIds.help_gesture_touch);
        // Kept hidden until the press step ends. Alpha is set to full in case an earlier fade left
        // it lowered.
        touchView.setVisibility(View.INVISIBLE);
        touchView.setImageAlpha(255);

        downArrow = view.findViewById(ViewIds.help_monitor_down_arrow);
        downArrow.setVisibility(View.INVISIBLE);
        upArrow = view.findViewById(ViewIds.help_monitor_up_arrow);
        upArrow.setVisibility(View.INVISIBLE);

        prepareButtons(view);

        TextView txt = view.findViewById(ViewIds.help_gesture_text1);
        // For any page other than 0 or 1, nothing is posted and the text keeps its inflated value.
        switch (page) {
            case 0:
                txt.setText(StringResources.tips2_monitor_onoff);
                handView.setVisibility(View.VISIBLE);
                // The first slide starts 3 s after the view is created.
                handView.postDelayed(runHandRightAnimation, 3000);
                break;

            case 1:
                txt.setText(StringResources.tips2_monitor_position);
                handView.setVisibility(View.INVISIBLE);
                // The hand starts hidden and fades in 2 s after the view is created.
                handView.postDelayed(handFadeInAnimation, 2000);
                break;
        }

        return view;
    }

    /**
     * Static getters let the separate runnable and listener classes reach these private fields.
     * Each returns the live field, so the values are null until onCreateView assigns them for the
     * matching page.
     */
    public static Runnable getRunHandDownAnimation(final MonitorTipFragment fragment) {
        return fragment.runHandDownAnimation;
    }

    public static Runnable getRunHandLeftAnimation(final MonitorTipFragment fragment) {
        return fragment.runHandLeftAnimation;
    }

    public static Runnable getRunHandRightAnimation(final MonitorTipFragment fragment) {
        return fragment.runHandRightAnimation;
    }

    public static Runnable getRunUpArrowAnimation(final MonitorTipFragment fragment) {
        return fragment.runUpArrowAnimation;
    }

    public static ImageView getTouchView(final MonitorTipFragment fragment) {
        return fragment.touchView;
    }

    public static ImageView getUpArrow(final MonitorTipFragment fragment) {
        return fragment.upArrow;
    }

    /**
     * Returns true for every event, whatever its kind.
     */
    private static boolean consumesEveryTouch(View view, MotionEvent event) {
        return true;
    }

    private static WindowInsetsCompat padBySystemBars(View view, View target, WindowInsetsCompat windowInsets) {
        // Returning CONSUMED stops the insets from reaching child views.
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    public static boolean consumeTouchEvent(View view, MotionEvent event) {
        return consumesEveryTouch(view, event);
    }

    public static WindowInsetsCompat applyInsetPadding(View view, View target, WindowInsetsCompat windowInsets) {
        return padBySystemBars(view, target, windowInsets);
    }

    public static Runnable getAllFadeOutAnimation(final MonitorTipFragment fragment) {
        return fragment.allFadeOutAnimation;
    }

    public static AlphaAnimation getArrowAlphaAnimation(final MonitorTipFragment fragment) {
        return fragment.arrowAlphaAnimation;
    }

    public static ImageView getDownArrow(final MonitorTipFragment fragment) {
        return fragment.downArrow;
    }

    public static Runnable getHandFadeInAnimation(final MonitorTipFragment fragment) {
        return fragment.handFadeInAnimation;
    }

    public static TranslateAnimation getHandMoveLeftAnimation(final MonitorTipFragment fragment) {
        return fragment.handMoveLeftAnimation;
    }

    public static TranslateAnimation getHandMoveRightAnimation(final MonitorTipFragment fragment) {
        return fragment.handMoveRightAnimation;
    }

    public static ImageView getHandView(final MonitorTipFragment fragment) {
        return fragment.handView;
    }

    public static ScaleAnimation getHandZDownAnimation(final MonitorTipFragment fragment) {
        return fragment.handZDownAnimation;
    }

    public static ScaleAnimation getLongTouchAnimation(final MonitorTipFragment fragment) {
        return fragment.longTouchAnimation;
    }

    public static Runnable getRunDownArrowAnimation(final MonitorTipFragment fragment) {
        return fragment.runDownArrowAnimation;
    }
}
