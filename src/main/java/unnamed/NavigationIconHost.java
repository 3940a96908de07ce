/*
 * Describes a component that gives its context, reports navigation visibility, and sets or reads
 * its navigation icon and content description.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface NavigationIconHost {
    Context getContext();

    boolean isNavigationVisible();

    void setNavigationIcon(Drawable icon, int contentDescription);

    void setNavigationContentDescription(int contentDescription);

    Drawable getNavigationIcon();
}
