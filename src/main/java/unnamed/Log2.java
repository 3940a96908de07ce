package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static logging entry points that delegate to the root tree.
 */

@SuppressWarnings({"unused"})
public abstract class Log2 {
  /** The app's one logging front-end: fans each call out to the planted trees. */
  public static final Logger2 rootTree = new Logger2();
  public static final ArrayList logHistory = new ArrayList<>();

  public static volatile LogTree[] trees = new LogTree[0];

  /** Adds a tree that receives every later log call. */
  public static synchronized void plant(LogTree tree) {
    LogTree[] planted = Arrays.copyOf(trees, trees.length + 1);
    planted[trees.length] = tree;
    trees = planted;
  }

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
