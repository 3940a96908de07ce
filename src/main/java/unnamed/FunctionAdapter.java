/*
 * Implements UnaryFunction for three unrelated jobs, picked by kind. Kind 0 turns an element into
 * display text for a collection. Kind 1 unlocks a Mutex and returns Unit. Any other kind stores
 * the argument as the holder's resultRef and returns Unit.
 */
package unnamed;

public final class FunctionAdapter implements UnaryFunction {
   public final int kind;
   public final Object target;

   /**
    * This constructor always fixes kind 1, so invoking the adapter releases the given mutex.
    */
   public FunctionAdapter(Mutex target, CompletionHandler handler) {
      this.kind = 1;
      this.target = target;
   }

   @Override
   public final Object invoke(Object arg) {
      Object result;
      label51: {
         int kind = this.kind;
         Unit unit = Unit.INSTANCE;
         ResultHolder holder;
         ResultRef ref;
         switch (kind) {
            case 0:
               CollectionBase collection = (CollectionBase) this.target;
               // The identity check stops a collection that contains itself from rendering itself
               // again without end.
               if (arg == collection) {
                  arg = "(this Collection)";
               } else {
                  arg = String.valueOf(arg);
               }

               result = arg;
               break label51;
            case 1:
               Mutex mutex = (Mutex) this.target;
               Throwable cause = (Throwable) arg;
               mutex.unlock(null);
               break;
            default:
               holder = (ResultHolder) this.target;
               ref = (ResultRef) arg;
               // getClass acts as a null check: a null ref throws NullPointerException before the
               // holder is changed.
               ref.getClass();
               holder.resultRef = ref;
         }

         // Kind 1 and the default kind both reach this point and return Unit; kind 0 skips it
         // through the labeled break.
         result = unit;
      }

      return result;
   }

   public FunctionAdapter(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }
}
