/*
 * Static pass-throughs that forward each nested scrolling event to the same-named method of the
 * given ViewParent and return its result unchanged.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public abstract class NestedScrollCompat {
    /**
     * Returns whether the parent consumed the fling.
     */
    public static boolean onNestedFling(ViewParent viewParent, View view, float velocityX, float velocityY, boolean consumed) {
        return viewParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public static boolean onNestedPreFling(ViewParent viewParent, View view, float velocityX, float velocityY) {
        return viewParent.onNestedPreFling(view, velocityX, velocityY);
    }

    /**
     * The parent writes the x and y distances it consumed into consumed[0] and consumed[1].
     * Callers therefore pass a two-element array and subtract those values before scrolling
     * themselves.
     */
    public static void onNestedPreScroll(ViewParent viewParent, View view, int dx, int dy, int[] consumed) {
        viewParent.onNestedPreScroll(view, dx, dy, consumed);
    }

    public static void onNestedScroll(ViewParent viewParent, View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        viewParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public static void onNestedScrollAccepted(ViewParent viewParent, View child, View target, int axes) {
        viewParent.onNestedScrollAccepted(child, target, axes);
    }

    /**
     * Returns true when the parent accepts a nested scroll along the given axes.
     */
    public static boolean onStartNestedScroll(ViewParent viewParent, View child, View target, int axes) {
        return viewParent.onStartNestedScroll(child, target, axes);
    }

    public static void onStopNestedScroll(ViewParent viewParent, View view) {
        viewParent.onStopNestedScroll(view);
    }
}
