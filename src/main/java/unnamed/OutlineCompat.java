/*
 * Static helper that hands a Path to Outline.setPath for the given outline.
 */
package unnamed;

import android.graphics.Outline;
import android.graphics.Path;

public abstract class OutlineCompat {


  public static void setOutlinePath(Outline outline, Path path) {
    outline.setPath(path);
  }
}
