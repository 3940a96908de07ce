/*
 * Touch listener whose fixed mode decides whether touches are consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class TouchConsumer implements View.OnTouchListener {
    public final int mode;

    public TouchConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Modes 0 and 1 return true, which marks the event as handled; any other mode lets it pass
        // on.
        switch (this.mode) {
            case 0:
                return true;
            case 1:
                return true;
            default:
                return false;
        }
    }
}
