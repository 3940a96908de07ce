/*
 * Value key made of an int type and a Name, compared and hashed on both parts.
 */
package unnamed;

public final class ValueKey {

    public final int type;
    public final Name key;

    public ValueKey(int type, Name key) {
      this.type = type;
      this.key = key;
    }


    @Override
    public final boolean equals(Object object) {
      if (object != null && object instanceof ValueKey) {
        ValueKey other = (ValueKey) object;
        // key must be non-null, as equals and hashCode call it directly.
        if (this.type == other.type && this.key.equals(other.key)) return true;
        return false;
      }
      return false;
    }


    @Override
    public final int hashCode() {
      int result = 29;

      result = 31 * result + StringUtils2.hashOf(type);

      result = 31 * result + key.hashCode();
      return result;
    }


    @Override
    public final String toString() {
      // Type 1 prints the key's asString value alone; any other type puts "-" in front.
      return (this.type == 1 ? "" : "-").concat(this.key.asString());
    }
  }
