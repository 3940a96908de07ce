package unnamed;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Static wrapper around {@link PopupWindow} height queries.
 */
public abstract class PopupWindowHelper {

  /**
   * Returns the maximum height available for the popup relative to the anchor.
   */
  public static int getMaxAvailableHeight(
      PopupWindow popupWindow, View anchor, int yOffset, boolean ignoreBottomDecorations) {
    // The boolean overload requires API 24; callers must check the SDK level before calling.
    return popupWindow.getMaxAvailableHeight(anchor, yOffset, ignoreBottomDecorations);
  }
}
