/*
 * Looks up resource ids by name, with an optional fallback lookup.
 */
package unnamed;

import android.content.Context;

public interface ResourceLookup
{
    public int findResourceId(Context context, String resName, boolean returnFallback);

    public int findResourceIdFallback(Context context, String resName);
}
