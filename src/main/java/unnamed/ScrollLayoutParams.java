/*
 * Layout params that add a behavior field to BaseLayoutParams. Each constructor just passes its
 * arguments to the matching superclass constructor.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ScrollLayoutParams extends BaseLayoutParams {
    /**
     * No constructor sets it, so it stays null until a caller assigns it.
     */
    public ViewBehavior behavior;

    public ScrollLayoutParams(int width, int height) {
      super(width, height);
    }

    public ScrollLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public ScrollLayoutParams(ViewGroup.LayoutParams p) {
      super(p);
    }

    public ScrollLayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }
  }
