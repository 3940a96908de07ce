/*
 * Window insets listener whose index picks which screen's static handler runs. The stored view,
 * the target and the insets are passed through unchanged.
 */
package unnamed;

import androidx.core.view.WindowInsetsCompat;

import android.view.View;

import cz.renrotix.securitycamera.monitor.ConnectionInfoActivity;
import cz.renrotix.securitycamera.monitor.DelayActivity;
import cz.renrotix.securitycamera.utils.AboutActivity;

public final class WindowInsetsAdapter implements InsetsListener {

  public final int index;
  public final View view;

  public WindowInsetsAdapter(View view, int index) {
    this.index = index;
    this.view = view;
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View target, WindowInsetsCompat other) {
    final int index_ = this.index;
    final View v = this.view;
    // Indexes 0 to 5 each select their own handler, and any other value, negative ones included,
    // falls to MarginInsets.
    switch (index_) {
      case 0: {
        return AboutActivity.applyWindowInsets(v, target, other);

      }
      case 1: {
        return ConnectionInfoActivity.applyWindowInsets(v, target, other);

      }
      case 2: {
        return DelayActivity.applyWindowInsets(v, target, other);

      }
      case 3: {
        return InsetsApplier.applyWindowInsets(v, target, other);

      }
      case 4: {
        return AlertsHelpFragment.applyWindowInsets(v, target, other);

      }
      case 5: {
        return MonitorTipFragment.applyWindowInsets(v, target, other);

      }
      default: {
        return MarginInsets.applyWindowInsets(v, target, other);
      }
    }
  }
}
