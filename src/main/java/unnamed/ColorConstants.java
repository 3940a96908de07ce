/*
 * Holds one constant: the alpha channel of a fixed packed color, computed once at class load.
 */
package unnamed;

import android.graphics.Color;

public abstract class ColorConstants {

    public static final int translucentAlpha = Color.alpha(-1728053248);

}
