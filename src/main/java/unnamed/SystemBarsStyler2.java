/*
 * Styles the system bars for edge-to-edge drawing. It turns off decor fitting and colours each bar
 * from its BarColors according to its dark flag. It then sets light-bar appearance through an
 * insets controller picked by SDK level: 30 and above, 26 to 29, or older.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class SystemBarsStyler2 implements SystemBarsStyler {

    @Override
    public void apply(final BarColors top, final BarColors bottom, final Window window, final View decorView, final boolean darkStatusBar, final boolean darkNavigationBar) {
        WindowFitting.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(darkStatusBar ? top.darkColor : top.lightColor);
        window.setNavigationBarColor(darkNavigationBar ? bottom.darkColor : bottom.lightColor);
        final ObjectAdapter keyboardController = new ObjectAdapter(decorView);
        final int sdk = Build.VERSION.SDK_INT;
        final InsetsControllerImpl controller;
        if (sdk >= 30) {
            final InsetsControllerImpl30 controller30 = new InsetsControllerImpl30(window.getInsetsController(), keyboardController);
            controller = controller30;
            // The SDK 30 controller also receives the window after construction.
            controller30.window = window;
        } else if (sdk >= 26) {
            controller = new InsetsControllerImpl26(window, keyboardController);
        } else {
            controller = new LegacyInsetsController(window, keyboardController);
        }

        // Light-bar appearance is requested only when the matching dark flag is false.
        controller.setLightStatusBars(!darkStatusBar);
        controller.setLightNavigationBars(!darkNavigationBar);
    }
}
