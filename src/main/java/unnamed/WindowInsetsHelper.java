/*
 * Static pass-throughs to platform window-inset APIs. They build animation Bounds or a
 * WindowInsetsAnimation, or set insets on a builder, passing their arguments on unchanged. noop
 * does nothing.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {

  public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
    return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
  }

  public static void setInsetsOnBuilder(WindowInsets.Builder builder, int type, Insets insets) {
    builder.setInsets(type, insets);
  }

  public static WindowInsetsAnimation createAnimation(
      int typeMask, Interpolator interpolator, long durationMillis) {
    return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
  }

  public static void noop() {}
}
