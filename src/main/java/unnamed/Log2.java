package unnamed;

import java.util.ArrayList;

/**
 * Static logging entry points that delegate to the root tree.
 */

@SuppressWarnings({"unused"})
public abstract class Log2 {
  public static final Logger2 rootTree = new Logger2();
  public static final ArrayList logHistory = new ArrayList<>();

  public static volatile LogTree[] trees = new LogTree[0];

  // Info goes to the root tree's debug level and warnings to its error level; trees and logHistory
  // are not used here.
  public static void logInfo(String message, Object... args) {
    Log2.rootTree.d(message, args);
  }

  public static void logWarning(String message, Object... args) {
    Log2.rootTree.e(message, args);
  }

  public static void logThrowable(Throwable tr) {
    Log2.rootTree.e(tr);
  }
}
