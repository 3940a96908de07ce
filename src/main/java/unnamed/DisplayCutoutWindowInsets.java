/*
 * Wraps platform WindowInsets to add display-cutout support: consuming the cutout yields a newly
 * wrapped insets object, and the cutout itself is exposed through a wrapper. Equality compares the
 * wrapped insets and the consumed state.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

public class DisplayCutoutWindowInsets extends WindowInsetsBase {

  public DisplayCutoutWindowInsets(WindowInsetsWrapper dt,
                                   WindowInsets insets) {
    super(dt, insets);
  }

  @Override
  public WindowInsetsWrapper consumeDisplayCutout() {
    // The platform call returns new insets with the cutout consumed, which are wrapped again
    // through the factory with a null first argument.
    return WindowInsetsWrapper.create(null, insets.consumeDisplayCutout());
  }

  @Override
  public DisplayCutoutWrapper getDisplayCutoutCompat() {
    DisplayCutout displayCutout = insets.getDisplayCutout();
    // The platform returns null when the display has no cutout, so callers must handle a null
    // result.
    if (displayCutout == null) {
      return null;
    } else {
      return new DisplayCutoutWrapper(displayCutout);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DisplayCutoutWindowInsets)) {
      return false;
    }
    DisplayCutoutWindowInsets that = (DisplayCutoutWindowInsets) o;
    return Objects.equals(insets, that.insets)
        && Objects.equals(consumed, that.consumed);
  }

  @Override
  public int hashCode() {
    // Only insets is hashed; objects that are equal share equal insets, so this agrees with
    // equals.
    return insets.hashCode();
  }
}
