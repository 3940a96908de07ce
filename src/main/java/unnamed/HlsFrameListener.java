/*
 * Declares callbacks for laying out a child view and for the start, acceptance, pre-scroll and end
 * of nested scrolling, each tagged with a type.
 */
package unnamed;

import android.view.View;

public interface HlsFrameListener {
    void onLayoutChild(View child, int l, int t, int r, int b, int type);

    boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);

    void onStopNestedScroll(View target, int type);

    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);
}
