/*
 * Routes a view click to one of three static BaseTipFragment handlers on the stored fragment;
 * which one is set by a mode fixed at construction.
 */
package unnamed;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final BaseTipFragment target;

    public ClickDispatcher(BaseTipFragment target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                BaseTipFragment.invokePrevClick(target, view);
                break;
            case 1:
                BaseTipFragment.invokeNextClick(target, view);
                break;
            // Any mode other than 0 or 1, for example 2 or -1, goes to the done handler.
            default:
                BaseTipFragment.invokeDoneClick(target, view);
                break;
        }
    }
}
