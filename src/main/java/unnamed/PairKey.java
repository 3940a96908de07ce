/*
 * Serves as a key pairing a HeaderKey owner with a Descriptor. Two keys are equal only when both
 * parts are equal, and the hash mixes the owner's hash with the descriptor's value.
 */
package unnamed;

public final class PairKey {
   public final Descriptor descriptor;
   public final HeaderKey owner;

   public PairKey(HeaderKey owner, Descriptor descriptor) {
      this.owner = owner;
      this.descriptor = descriptor;
   }

   @Override
   public final boolean equals(Object other) {
      boolean isPairKey = other instanceof PairKey;
      boolean result = false;
      if (!isPairKey) {
         return false;
      } else {
         PairKey that = (PairKey)other;
         // Starts false and becomes true only when both the owner and the descriptor match.
         boolean equal = result;
         if (this.owner.equals(that.owner)) {
            equal = result;
            if (this.descriptor.equals(that.descriptor)) {
               equal = true;
            }
         }

         return equal;
      }
   }

   @Override
   public final int hashCode() {
      // The hash reads descriptor.value rather than the descriptor's own hash; an owner hash of 5
      // gives (5 + 2077) * 31 = 64542, plus the value's hash.
      return (this.owner.hashCode() + 2077) * 31 + this.descriptor.value.hashCode();
   }
}
