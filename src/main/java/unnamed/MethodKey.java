/*
 * Serves as a hash key made of an integer slot and a reflective Method. Keys compare and hash on
 * the slot and the method's name only, so overloads with the same name in the same slot are
 * treated as one key.
 */
package unnamed;

import java.lang.reflect.Method;

public final class MethodKey {
   public final Method method;
   public final int slot;

   public MethodKey(int slot, Method method) {
      this.slot = slot;
      this.method = method;
      // Accessibility is switched on as soon as the key is built, so later reflective calls
      // through this key skip access checks; this throws if the runtime refuses access.
      method.setAccessible(true);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other instanceof MethodKey) {
         MethodKey that = (MethodKey)other;
         // Parameter types and declaring class are ignored, so two different overloads of "run"
         // with the same slot compare equal.
         return this.slot == that.slot && this.method.getName().equals(that.method.getName());
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Kept in step with equals by using the same two inputs; for slot 2 the result is 62 plus
      // the name's hash.
      return this.slot * 31 + this.method.getName().hashCode();
   }
}
