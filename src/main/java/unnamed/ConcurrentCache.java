/*
 * Holds one static, thread-safe map shared process-wide, with untyped keys and values.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentCache {

    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
}
