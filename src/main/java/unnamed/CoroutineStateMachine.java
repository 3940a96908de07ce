/*
 * Continuation frame that stores the resumed result and re-enters SuspendFunctions.awaitResult
 * with itself.
 */
package unnamed;

public final class CoroutineStateMachine extends ContinuationBase {
   public int label;
   public Session sessionRef;
   public Listener listener;
   public Object result;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit of label before re-entering and keeps its other bits.
      label |= Integer.MIN_VALUE;
      return SuspendFunctions.awaitResult(null, this);
   }

   public CoroutineStateMachine(Continuation2 continuation) {
      super(continuation);
   }
   
}
