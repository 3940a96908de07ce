/*
 * Wraps a Comparator as a ComparatorBase, passing comparison, equality, hashing and string form
 * through to the wrapped comparator.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;

/** An ordering that uses a {@link Comparator} to order a particular type. */
public final class ComparatorOrdering extends ComparatorBase implements Serializable {
  public final Comparator comparator;

  public ComparatorOrdering(Comparator comparator) {
	super(0);
    // A null comparator is rejected here with a NullPointerException, so the other methods can
    // dereference the field without checks.
    if (comparator == null) {
      throw null;
    }
    this.comparator = comparator;
  }

  @Override
  public final int compare(Object a, Object b) {
    return this.comparator.compare(a, b);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    // Two orderings are equal when their comparators are equal, which matches hashCode returning
    // the comparator's hash.
    if (object instanceof ComparatorOrdering) {
      ComparatorOrdering that = (ComparatorOrdering) object;
      return this.comparator.equals(that.comparator);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return comparator.hashCode();
  }

  @Override
  public final String toString() {
    return comparator.toString();
  }
}
