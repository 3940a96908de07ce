/*
 * Model with an insertion-ordered map of entries.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class OrderedRegistry extends BaseModel {
    public final LinkedHashMap entries = new LinkedHashMap();
}
