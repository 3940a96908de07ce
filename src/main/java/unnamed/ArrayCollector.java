/*
 * Adapts a two-argument invoker callback so each entry it receives goes into the next free slot of
 * a caller-supplied array, with the write position kept in an IntCounter the caller also holds.
 */
package unnamed;

/**
 * The [BinaryInvoker] invoker which collects provided values to the specified Array
 */
public final class ArrayCollector implements BinaryInvoker {
   public final CollectedValue[] elements;
   public final IntCounter indexHolder;

   public ArrayCollector(CollectedValue[] result, IntCounter indexHolder) {
      this.elements = result;
      this.indexHolder = indexHolder;
   }

   @Override
   public Object invoke(Object p1, Object p2) {
      this.invoke((Unit) p1, (CollectedEntry) p2);
      return Unit.INSTANCE;
   }

   public final void invoke(Unit receiver, CollectedEntry it) {
      // Post-increment: with value 2 the entry lands in elements[2] and the counter becomes 3, so
      // the array needs a slot for every call or the write throws ArrayIndexOutOfBoundsException.
      int index = this.indexHolder.value++;
      this.elements[index] = it;
   }
}
