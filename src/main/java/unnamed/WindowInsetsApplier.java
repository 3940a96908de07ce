/*
 * Passes window insets to an InsetsListener and returns the listener's result to the framework.
 * Below API 30 it also wraps the insets animation callback, remembers the last insets and requests
 * a new apply pass once the view is attached. From API 30 it only records the insets and forwards
 * them.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {
    public final InsetsListener listener;
    public WindowInsetsCompat lastInsets;
    public final View view;

    public WindowInsetsApplier(View view, InsetsListener insetsListener) {
        this.view = view;
        this.listener = insetsListener;
        this.lastInsets = null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        WindowInsetsCompat compatInsets = WindowInsetsCompat.wrap(view, windowInsets);
        int i = Build.VERSION.SDK_INT;
        if (i < 30) {
            ViewUtils.wrapWindowInsetsAnimationCallback(windowInsets, this.view);
            // Below API 30, repeated insets still go through the listener but skip storing and the
            // re-request, so a repeat does not start another apply pass.
            if (compatInsets.equals(this.lastInsets)) {
                return this.listener.onApplyInsets(view, compatInsets).toWindowInsets();
            }
        }
        this.lastInsets = compatInsets;
        WindowInsetsCompat appliedInsets = this.listener.onApplyInsets(view, compatInsets);
        if (i >= 30) {
            return appliedInsets.toWindowInsets();
        }
        // Reached only below API 30, with insets that differ from the last ones seen.
        ViewCache.requestApplyInsetsWhenAttached(view);
        return appliedInsets.toWindowInsets();
    }
}
