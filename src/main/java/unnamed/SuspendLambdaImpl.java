/*
 * Base for suspend lambdas that report an arity of 2; toString defers to the parent when a
 * completion is set and otherwise renders itself through ReflectionFactory.
 */
package unnamed;

public abstract class SuspendLambdaImpl extends ContinuationBase2 implements FunctionWithArity {

  public final int arity;

  public SuspendLambdaImpl(Continuation2 completion) {
    super(completion);
    this.arity = 2;
  }

  @Override
  public final int getArity() {
    return arity;
  }

  @Override
  public final String toString() {
    if (getCompletion() != null)
      return super.toString();
    else {
      Reflection.factory.getClass();
      return ReflectionFactory.renderLambdaToString(this);
    }
  }
}
