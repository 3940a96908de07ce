/*
 * One touch listener class serves three kinds of views. The kind fixed at construction picks which
 * static handler gets the event, and owner and anchor are cast to the types that handler expects.
 */
package unnamed;

// Dispatches touch events to the target selected by kind.
public final class DispatchingTouchListener implements android.view.View.OnTouchListener {
    public final java.lang.Object owner; public final java.lang.Object anchor; public final int kind;

    public DispatchingTouchListener(int kind, java.lang.Object owner, java.lang.Object anchor) {
        this.kind = kind; this.owner = owner; this.anchor = anchor;
    }

    @java.lang.Override
    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        // Kinds 0 and 1 go to the alert image slider and the alert video slider. Any other value
        // goes to the sharing item handler. If owner or anchor do not match the chosen kind, the
        // cast throws ClassCastException.
        switch (kind) {
            case 0: return cz.renrotix.securitycamera.monitor.AlertImagesPanel.handleSliderTouch((cz.renrotix.securitycamera.monitor.AlertImagesPanel) owner, (android.view.View) anchor, v, event);
            case 1: return cz.renrotix.securitycamera.monitor.AlertVideoBox.onSliderTouch((cz.renrotix.securitycamera.monitor.AlertVideoBox) owner, (android.view.View) anchor, v, event);
            default: return SharingList.ItemViewHolder.invokeTouch((SharingList.ItemViewHolder) owner, (SharingList.SharingItem) anchor, v, event);
        }
    }
}
