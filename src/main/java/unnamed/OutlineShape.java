/*
 * Holds a shape appearance, visibility and clip flags, and bounds for an outline path; subclasses
 * decide whether they can draw and attach to a NavigationView.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.RectF;

import com.google.android.material.navigation.NavigationView;

public abstract class OutlineShape {
  public abstract boolean canDraw();
  public abstract void attachTo(NavigationView nb);

  public ShapeAppearance shape;
  public boolean visible = false;
  public boolean clipped = false;
  public RectF bounds = new RectF();

  /**
   * Rebuilds path only for non-inverted bounds and a set shape; otherwise path is left untouched.
   */
  public final void draw() {
    if (bounds.left <= bounds.right && bounds.top <= bounds.bottom && shape != null) {
      ShapePathProvider.instance.computePath(shape, 1, bounds, null, path);
    }
  }

  public final Path path = new Path();
}
