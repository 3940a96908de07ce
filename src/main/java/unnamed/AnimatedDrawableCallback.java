/*
 * Abstract callback for drawable animations: subclasses must handle the end and may handle the
 * start. getPlatformCallback builds one platform adapter around this object on first use and
 * returns that same adapter afterwards.
 */
package unnamed;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

public abstract class AnimatedDrawableCallback {

    Animatable2.AnimationCallback mPlatformCallback;

    public void onAnimationStart(Drawable drawable) {
        // Default empty impl
    }

    public abstract void onAnimationEnd(Drawable drawable);

    public Animatable2.AnimationCallback getPlatformCallback() {
        if (mPlatformCallback == null) {
            mPlatformCallback = new AnimatedDrawableCallbackAdapter(this);
        }
        return mPlatformCallback;
    }
}
