/*
 * Abstract RelativeLayout base whose only constructor passes a null context to RelativeLayout.
 */
package unnamed;

import android.widget.RelativeLayout;

public abstract class BaseRelativeLayout extends RelativeLayout {
    protected BaseRelativeLayout() {
        super(null);
    }
}
