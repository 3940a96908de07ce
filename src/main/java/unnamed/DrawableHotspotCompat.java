/*
 * Passes a hotspot position to the view through drawableHotspotChanged.
 */
package unnamed;

import android.view.View;

public abstract class DrawableHotspotCompat {
    public static void setHotspot(View view, float x, float y) {
        view.drawableHotspotChanged(x, y);
    }
}
