package unnamed;

import android.view.View;

public abstract class TooltipCompat {

    /**
     * Sets the text of the tooltip shown for the view.
     *
     * @param view        The associated view
     * @param tooltipText The text to show in the tooltip
     */
    public static void setTooltip(final View view, CharSequence tooltipText) {
        // Calls View.setTooltipText directly, which exists only from API 26.
        view.setTooltipText(tooltipText);
    }
}
