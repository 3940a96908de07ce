/*
 * Inflates a slide-to-unlock bar whose thumb the user drags right along a track while a progress
 * view grows behind it. The touch listener moves the thumb and works out how far it has travelled,
 * as a percent of the way from the thumb's start to its end position. It tells the SliderListener
 * each time that percent crosses SLIDE_GOAL in either direction. On release, a percent at or past
 * the goal reports onSliderDone; otherwise animateBack slides the thumb home. The thumb's start
 * position and width are read in a runnable posted after layout, and the touch and animation code
 * rely on them.
 */
package cz.renrotix.securitycamera.utils;

import cz.renrotix.securitycamera.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.SliderListener;
import unnamed.ViewIds;
import unnamed.LayoutRes;

public class SliderUnlockBar extends ConstraintLayout {

    /**
     * Percent of travel at or above which the slider counts as ready, and at which a release
     * completes it.
     */
    private static final int SLIDE_GOAL = 70; // percent

    private View mainLayout;
    private ImageView thumb;
    private View progress;

    private SliderListener listener;

    /**
     * Thumb travel bounds in pixels: xThumbMin is the thumb's laid-out x, xThumbMax is recomputed
     * on each press from the current width, and xThumbWidth also serves as the smallest progress
     * width.
     */
    private int xThumbMin;
    private int xThumbMax;
    private int xThumbWidth;
    private boolean dragging;
    /**
     * Offset from the thumb's left edge to the finger at press time, so the thumb keeps the same
     * grip point while dragging.
     */
    private int xThumbTouch;
    private int xPercent;
    /**
     * Whether onSliderReady(true) has been sent for the current drag; it keeps ready and unready
     * callbacks paired, one per crossing of the goal.
     */
    private boolean readyFired;

    private final View.OnTouchListener mainOnTouch = (v, event) -> {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A press counts only inside a square as tall as the layout at its left edge,
                // where the thumb rests; returning false otherwise means the view gets no further
                // events of that gesture.
                if (event.getX() < mainLayout.getHeight() && event.getY() < mainLayout.getHeight()) {
                    dragging = true;
                    readyFired = false;
                    xThumbTouch = ((int) event.getX()) - xThumbMin;
                    // The end position leaves room for the thumb's width plus the
                    // activity_standard_025_margin dimension before the right edge.
                    xThumbMax = mainLayout.getWidth() - xThumbWidth -
                                    getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Example: xThumbMin 10 and a press at x 30 give xThumbTouch 20; moving to x
                    // 130 gives xDiff 100, and with xThumbMax 210 the percent is 100 / 200 * 100 =
                    // 50.
                    int xDiff = (int) event.getX() - xThumbMin - xThumbTouch;
                    if (xDiff > 0) {
                        if (xThumbMin + xDiff <= xThumbMax) {
                            thumb.setX(xThumbMin + xDiff);
                            setProgressWidth(xThumbWidth + xDiff);
                            xPercent = (int) (xDiff / ((float) (xThumbMax - xThumbMin)) * 100f);
                        } else if (thumb.getX() < xThumbMax) {
                            thumb.setX(xThumbMax);
                            setProgressWidth(xThumbWidth + xThumbMax - xThumbMin);
                            xPercent = 100;
                        }
                        if (xPercent >= SLIDE_GOAL && !readyFired && listener != null) {
                            listener.onSliderReady(true);
                            readyFired = true;
                        }
                        // Dropping back below the goal withdraws the ready state, so the listener
                        // sees false.
                        if (xPercent < SLIDE_GOAL && readyFired && listener != null) {
                            listener.onSliderReady(false);
                            readyFired = false;
                        }
                    } else if (thumb.getX() > xThumbMin) {
                        thumb.setX(xThumbMin);
                        setProgressWidth(xThumbWidth);
                        xPercent = 0;
                        if (readyFired && listener != null) {
                            listener.onSliderReady(false);
                            readyFired = false;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            // xPercent keeps its last drag value, so a release decides completion from the final
            // thumb position.
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                if (listener != null && xPercent >= SLIDE_GOAL) {
                    listener.onSliderDone();
                } else {
                    animateBack();
                }
                break;
        }
        return true;
    };
    public SliderUnlockBar(Context context) {
        super(context);
        initView();
    }

    public SliderUnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SliderUnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        mainLayout = inflate(getContext(), LayoutRes.slider_unlock_bar, this);
        mainLayout.setOnTouchListener(mainOnTouch);
        thumb = mainLayout.findViewById(ViewIds.sliderbar_thumb);
        progress = mainLayout.findViewById(ViewIds.sliderbar_progress);
        // Position and width are only valid after layout, so they are read in a runnable posted to
        // the thumb.
        thumb.post(() -> {
            xThumbMin = (int) thumb.getX();
            xThumbWidth = thumb.getWidth();
            setProgressWidth(xThumbWidth);
        });
        dragging = false;
    }

    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    private void animateBack(){
        // Duration grows with distance at 150 ms per 40 percent; for example, xPercent 20 gives 75
        // ms.
        int duration = (int) (((float) xPercent / (float) (SLIDE_GOAL - 30)) * 150);
        if (duration < 0) duration = 0;
        ValueAnimator animator = ValueAnimator.ofInt((int) thumb.getX(), xThumbMin);
        animator.setDuration(duration).setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(animation -> {
            int cur = (Integer) animation.getAnimatedValue();
            thumb.setX(cur);
            // The progress view keeps covering the thumb while it animates home, shrinking to the
            // thumb width at xThumbMin.
            setProgressWidth(cur - xThumbMin + xThumbWidth);
        });
        animator.start();
    }

    private void setProgressWidth(int width){
        // Changes the width in the progress view's existing layout params and requests a layout so
        // the change takes effect.
        ViewGroup.LayoutParams layoutParams = progress.getLayoutParams();
        layoutParams.width = width;
        progress.requestLayout();
    }
}
