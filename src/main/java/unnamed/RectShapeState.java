/*
 * Drawable constant state holding a RectF; newDrawable builds a RectDrawable that points back to
 * this state and invalidates it so it redraws.
 */
package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RectShapeState extends DrawableStateBase {
    public final RectF rect;

    public RectShapeState(RectShapeState state) {
        super(state);
        // The copy shares the same RectF object, so changes to it show in both states.
        rect = state.rect;
    }

    @Override
    public final Drawable newDrawable() {
        RectDrawable d = new RectDrawable(this);
        d.drawableState = this;
        d.invalidateSelf();
        return d;
    }

    public RectShapeState(ShapeModel state, RectF rect) {
        super(state);
        this.rect = rect;
    }
}
