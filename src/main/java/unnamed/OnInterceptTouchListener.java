package unnamed;

import android.view.MotionEvent;

/** Decides whether a TouchRelativeLayout takes a touch gesture from its children. */
public interface OnInterceptTouchListener {
    /**
     * Called for each touch event. True makes the layout take the gesture from its children.
     */
    boolean OnInterceptTouch(MotionEvent event);
}
