/*
 * Static-singleton wrapper that reads progress, swipe edge and touch coordinates from an
 * android.window.BackEvent and builds new events. Each getter calls getClass() first, so a null
 * event fails with a NullPointerException before delegating.
 */
package unnamed;

import android.window.BackEvent;

public final class BackEventHelper {

    public static final BackEventHelper INSTANCE = new BackEventHelper();

    public final float getProgress(BackEvent backEvent) {
        backEvent.getClass();
        return backEvent.getProgress();
    }

    public final int getSwipeEdge(BackEvent backEvent) {
        backEvent.getClass();
        return backEvent.getSwipeEdge();
    }

    public final float getTouchX(BackEvent backEvent) {
        backEvent.getClass();
        return backEvent.getTouchX();
    }

    public final float getTouchY(BackEvent backEvent) {
        backEvent.getClass();
        return backEvent.getTouchY();
    }

    /**
     * Arguments are passed to the BackEvent constructor in the same order as the parameters: touch
     * X, touch Y, progress, swipe edge.
     */
    public final BackEvent createBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }
}
