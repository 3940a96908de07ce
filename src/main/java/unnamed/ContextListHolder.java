package unnamed;

import java.io.Serializable;

/**
 * Used for serialization of combined contexts; on deserialization the elements are
 * combined again into one context.
 */
public final class ContextListHolder implements Serializable {
  public final ExecutionContext[] elements;

  public ContextListHolder(ExecutionContext[] elements) {

    this.elements = elements;
  }

  /**
   * Replaces the deserialized holder with the recombined context. Folding starts from
   * EmptyContext, so an empty array yields EmptyContext.
   */
  private final Object readResolve() {
    ExecutionContext[] elementsVar = this.elements;
    int size = elementsVar.length;
    ExecutionContext result = EmptyContext.INSTANCE;
    for (int i = 0; i < size; i++) {
      ExecutionContext elem = elementsVar[i];
      result = result.plus(elem);
    }
    return result;
  }
}
