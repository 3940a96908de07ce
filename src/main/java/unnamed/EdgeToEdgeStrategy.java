/*
 * Switches a window to edge-to-edge drawing: content is laid out behind transparent status and
 * navigation bars. The look of the bar icons is then set through a controller chosen by SDK level.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class  EdgeToEdgeStrategy implements EdgeToEdgeHandler {
    @Override
    public final void apply(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, boolean statusBarIsInLightMode, boolean navigationBarIsInLightMode) {
        // Each getClass call throws NullPointerException on a null argument before the window is
        // changed.
        statusBarStyle.getClass();
        navigationBarStyle.getClass();
        window.getClass();
        view.getClass();
        WindowUtils.setDecorFitsSystemWindows(window, false);
        // Color 0 is fully transparent in ARGB, so the content behind shows through both bars.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        WindowHelper.updateStatusBar(window);
        WindowHelper.updateNavigationBar(window);
        ViewWrapper v = new ViewWrapper(view);
        int sdkInt = Build.VERSION.SDK_INT;
        BarAppearanceController windowInsetsControllerCompat;
        // SDK 30 and up uses the platform insets controller, 26 to 29 a window-based one, and
        // older levels the legacy one.
        if (sdkInt >= 30) {
            BarAppearanceControllerApi30 api30Controller = new BarAppearanceControllerApi30(window.getInsetsController(), v);
            windowInsetsControllerCompat = api30Controller;
            api30Controller.window = window;
        } else if (sdkInt >= 26) {
            windowInsetsControllerCompat = new BarAppearanceControllerApi26(window, v);
        } else {
            windowInsetsControllerCompat = new BarAppearanceControllerLegacy(window, v);
        }
        // Both flags are passed negated: true for statusBarIsInLightMode turns the
        // light-status-bar appearance off.
        windowInsetsControllerCompat.setLightStatusBars(!statusBarIsInLightMode);
        windowInsetsControllerCompat.setLightNavigationBars(!navigationBarIsInLightMode);
    }
}
