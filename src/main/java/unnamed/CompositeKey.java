/*
 * Immutable pair of a Name and a ValueMapper used as a key; equality and hashing combine both
 * parts.
 */
package unnamed;

public final class CompositeKey {

  public final Name first;
  public final ValueMapper second;

  public CompositeKey(Name name, ValueMapper valueMapper) {
    this.first = name;
    this.second = valueMapper;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other != null) {
      Class cls = other.getClass();
      if (CompositeKey.class == cls) {
        CompositeKey otherKey = (CompositeKey) other;
        // Both fields take part in equality, and a null first field would throw here rather than
        // compare.
        return first.equals(otherKey.first) && second.equals(otherKey.second);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is 31 times first's hash plus second's hash; for example, hashes 2 and 5 give 67.
    int result = 31 * first.hashCode();
    result += second.hashCode();
    return result;
  }
}
