/*
 * Margin layout params that carry two extra integer fields, with constructors matching the
 * platform ones plus a copy constructor for this type.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtendedMarginLayoutParams extends ViewGroup.MarginLayoutParams {
    public int extraA = 0;
    public int extraB;

    public ExtendedMarginLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtendedMarginLayoutParams(Context context, AttributeSet as) {
        super(context, as);
    }

    public ExtendedMarginLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    /**
     * Copies the margins through the superclass, then extraA from the source.
     */
    public ExtendedMarginLayoutParams(ExtendedMarginLayoutParams source) {
        super(source);
        this.extraA = source.extraA;
    }
}
