/*
 * Builder for a sorted, duplicate-free FrozenSortedSet, ordered and de-duplicated by the supplied
 * comparator.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class SortedSetBuilder extends SetBuilder {

  public final Comparator comparator;

  public SortedSetBuilder(Comparator comparator) {
    super(4);
    // getClass() throws NullPointerException for a null comparator.
    comparator.getClass();
    this.comparator = comparator;
  }


  @Override
  public final MathUtil add(Object element) {
    // Both add methods store through SetBuilder.addElement and return this for chaining; sorting
    // waits until build.
    super.addElement(element);
    return this;
  }

  @Override
  public final SetBuilder addElement(Object element) {
    super.addElement(element);
    return this;
  }


  @Override
  public final FrozenSet build() {
    Object[] contents = this.contents;
    int size = this.size;
    Comparator comparator = this.comparator;
    int index;
    FrozenSortedSet res;
    if (size == 0) {
      res = SetSupport.emptySortedSet(comparator);
    } else {
      index = SetSupport.FLAGS;
      // Null elements are checked for before the sort runs.
      ArrayChecks.checkElementsNotNull(size, contents);
      Arrays.sort(contents, 0, size, comparator);

      // drop elements that compare equal to their predecessor
      index = 1;
      // Keeps the first of each run that compares equal. E.g. [3, 1, 3, 2] sorts to [1, 2, 3, 3],
      // leaves index 3 and becomes [1, 2, 3, null].
      for (int i = 1; i < size; i++) {
        Object value = contents[i];
        if (comparator.compare(value, contents[index - 1]) != 0) {
          contents[index++] = value;
        }
      }
      Arrays.fill(contents, index, size, null);
      // The array is trimmed only when under half of it is used; in the example, 3 is not below 4
      // / 2, so no copy is made.
      if (index < contents.length / 2) {
        contents = Arrays.copyOf(contents, index);
      }
      res = new FrozenSortedSet(RegularSet.fromArray(index, contents), comparator);
    }
    this.size = res.elements.size();

    forceCopy = true;
    return res;
  }

}
