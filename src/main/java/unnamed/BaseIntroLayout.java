/*
 * Abstract ConstraintLayout base for screen layouts that implements ScreenLayout and exposes a
 * DEFAULT_MODE constant of zero.
 */
package unnamed;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseIntroLayout extends ConstraintLayout implements ScreenLayout {
    public static final int DEFAULT_MODE = 0;

    protected BaseIntroLayout() {
        super((Context) null);
    }
}
