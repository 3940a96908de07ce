/*
 * A RelativeLayout that keeps the most recent system window insets as a Rect and passes them to an
 * optional listener. Insets arrive through either fitSystemWindows or onApplyWindowInsets, and the
 * latter also hands the untouched insets to every child itself.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import unnamed.Log2;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class RelativeLayoutInsets extends RelativeLayout {

    /**
     * Starts as an empty Rect and is replaced, not changed in place, on each callback, so a Rect
     * returned earlier by getInsets keeps its old values.
     */
    private Rect insets = new Rect();
    private WindowInsetsListener windowInsetsListener;

    public Rect getInsets() {
        return insets;
    }

    public RelativeLayoutInsets(Context context) {
        super(context);
    }

    public RelativeLayoutInsets(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutInsets(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativeLayoutInsets(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        Log2.rootTree.d("+++ fitSystemWindows, rect %s", rect);
        // Copies rect so the stored value stays fixed if the superclass later changes the Rect it
        // was given.
        insets = new Rect(rect);
        if (windowInsetsListener != null) {
            windowInsetsListener.onWindowsInsets(insets);
        }
        return super.fitSystemWindows(rect);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Only the system window insets on the four sides are kept; other kinds of inset are not
        // recorded.
        this.insets = new Rect(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        int count = getChildCount();
        Log2.rootTree.d("+++ applying dispatchApplyWindowInsets to all children, count " + count + ", rect " + this.insets);
        // Every child receives the same full insets, not reduced by this layout's padding.
        for(int i = 0 ; i < count ; i++){
            View child = getChildAt(i);
            child.dispatchApplyWindowInsets(insets);
        }
        if (windowInsetsListener != null) {
            windowInsetsListener.onWindowsInsets(this.insets);
        }
        // Returned without being consumed, and the superclass handling is not called.
        return insets;
    }

    /**
     * Called after the stored Rect has been updated, with that same Rect.
     */
    public interface WindowInsetsListener {
        public void onWindowsInsets(Rect insets);
    }

    public void setWindowInsetsListener(WindowInsetsListener insetsListener) {
        this.windowInsetsListener = insetsListener;
    }
}
