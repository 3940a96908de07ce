/*
 * An immutable pair of an int index and a value that may be null, with equals, hashCode and
 * toString based on both fields.
 */
package unnamed;

public final class IndexedValue {
   public final int index;
   public final Object value;

   public IndexedValue(int index, Object value) {
      this.index = index;
      this.value = value;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof IndexedValue)) {
         return false;
      } else {
         IndexedValue other = (IndexedValue)obj;
         // The index is compared first; values are compared only when the indices match.
         if (this.index != other.index) {
            return false;
         } else {
            return Objects2.equalsNullable(this.value, other.value);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Example: index 2 with a value hashing to 5 gives 2*31+5 = 67; a null value adds 0.
      int result = this.index * 31;
      Object value = this.value;
      byte zero = 0;
      int valueHash = zero;
      if (value != null) {
         valueHash = value.hashCode();
      }

      return result + valueHash;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("IndexedValue(index=");
      builder.append(this.index);
      builder.append(", value=");
      builder.append(this.value);
      builder.append(")");
      return builder.toString();
   }
}
