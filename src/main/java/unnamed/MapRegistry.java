/*
 * Holds one process-wide INSTANCE that owns three concurrent maps. One map is sorted and two are
 * hash-based. The maps are raw-typed and public, and this class adds no methods of its own to
 * guard or populate them.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Logger;

public final class MapRegistry {
  public static final Logger LOGGER = Logger.getLogger(MapRegistry.class.getName());
  public static final MapRegistry INSTANCE = new MapRegistry();

  public final ConcurrentSkipListMap sortedRegistry;
  public final ConcurrentHashMap hashRegistry;
  public final ConcurrentHashMap namedRegistry;

  public MapRegistry() {
    new ConcurrentSkipListMap<>();
    sortedRegistry = new ConcurrentSkipListMap<>();
    hashRegistry = new ConcurrentHashMap<>();
    namedRegistry = new ConcurrentHashMap<>();
    new ConcurrentHashMap<>();
  }
}
