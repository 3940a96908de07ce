/*
 * When the popup closes, removes the global layout listener that was registered on the
 * controller's anchor view. This stops that listener from firing for a popup that is no longer
 * shown.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupController controller;
    public final PopupLayoutListener layoutListener;

    public PopupDismissListener(PopupController popupController, PopupLayoutListener layoutListener) {
        this.controller = popupController;
        this.layoutListener = layoutListener;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        ViewTreeObserver viewTreeObserver = this.controller.anchorView.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.removeGlobalOnLayoutListener(this.layoutListener);
        }
    }
}
