package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

/**
 * Helper for accessing features in {@link CompoundButton}.
 */
public abstract class CompoundButtonHelper {

    /**
     * CompoundButton.getButtonDrawable exists only from API level 23.
     */
    public static Drawable getButtonDrawable(CompoundButton compoundButton) {
        return compoundButton.getButtonDrawable();
    }
}
