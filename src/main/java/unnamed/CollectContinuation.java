package unnamed;

public final class CollectContinuation extends ContinuationBase {
   public FlowCollector collector;
   public Job2 scope;
   public Channel channel;
   public State state;
   public Object savedValue;
   public Object result;
   public int label;
   public final FlowCollector owner;

   public CollectContinuation(FlowCollector owner, Continuation2 completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit of label marks a resumed call, so collect continues from the saved
      // fields instead of starting over.
      this.label |= Integer.MIN_VALUE;
      // Returns what collect returns: its result, or the suspension marker when it suspends again.
      return this.owner.collect(null, this);
   }
}
