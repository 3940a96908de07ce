package unnamed;

import java.util.Objects;

/** A key-label pair. */
public final class KeyPair {

  public final String key;

  public final String label;

  static {
    TextUtil.fieldKey(0);
    TextUtil.fieldKey(1);
  }

  /**
   * Creates an instance that contains a key-label pair.
   *
   * @param key The key part of the pair.
   * @param label The label part of the pair.
   */
  public KeyPair(String key, String label) {
    // The key is normalized here, so equality and hashing use the normalized form.
    this.key = TextUtil.normalize(key);
    this.label = label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || KeyPair.class != o.getClass()) {
      return false;
    }
    KeyPair keyPair = (KeyPair) o;
    return Objects.equals(key, keyPair.key) && Objects.equals(label, keyPair.label);
  }

  @Override
  public int hashCode() {
    // Throws NullPointerException when label is null, although equals accepts a null label.
    int result = label.hashCode();
    result = 31 * result + (key != null ? key.hashCode() : 0);
    return result;
  }
}
