/*
 * Fills the TextLayoutBase hooks directly from the TextView: its text direction heuristic goes
 * into a StaticLayout builder, and its horizontal-scroll flag is returned as is.
 */
package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public final class TextLayoutImpl extends TextLayoutBase {
    @Override
    public void applyTextDirection(StaticLayout.Builder builder, TextView tv) {
        builder.setTextDirection(tv.getTextDirectionHeuristic());
    }

    @Override
    public boolean isHorizontallyScrollable(TextView tv) {
        return tv.isHorizontallyScrollable();
    }
}
