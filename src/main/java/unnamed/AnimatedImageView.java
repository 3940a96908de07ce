/*
 * ImageView that forwards its animation start and end callbacks to an optional AnimationListener,
 * passing the view's current Animation. Background colours are applied by recolouring the paint of
 * a ShapeDrawable background, and the last colour applied is kept in backgroundColor.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.animation.Animation;
import android.widget.ImageView;

public final class AnimatedImageView extends ImageView {
    public Animation.AnimationListener animationListener;
    public int backgroundColor;

    public AnimatedImageView(Context context) {
        super(context);
    }


    @Override
    public void onAnimationStart() {
        super.onAnimationStart();

        // The listener is optional; when none is set, only the ImageView behaviour runs.
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();

        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only a ShapeDrawable background is recoloured. With any other background, or none, the
        // call does nothing and backgroundColor keeps its old value, because the superclass method
        // is never called.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
            backgroundColor = color;
        }
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
