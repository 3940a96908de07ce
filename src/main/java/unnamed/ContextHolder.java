/*
 * Base class that refuses a null RenderContext at construction and exposes it as a final public
 * field.
 */
package unnamed;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public abstract class ContextHolder {


  public final RenderContext context;

  /**
   * Shared immutable empty map from Collections.EMPTY_MAP, as a raw Map.
   */
  public static final Map EMPTY = Collections.EMPTY_MAP;

  static {
    EnumSet none = EnumSet.noneOf(ChangeType.class);
    Collections.unmodifiableSet(none);
  }

  public ContextHolder(RenderContext context) {
    Checks.checkNotNull(context, "context");
    this.context = context;
  }

}
