/*
 * Base for continuation-backed lambdas that stores a fixed arity. Its string form comes from
 * LambdaRenderer when no completion is set.
 */
package unnamed;

public abstract class LambdaImpl extends ContinuationBase implements FunctionWithArity {
    private final int arity;

    public LambdaImpl(int arity, Continuation2 completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        // With a completion attached, the inherited continuation string is used instead.
        if (getCompletion() != null) {
            return super.toString();
        }
        Reflection.factory.getClass();
        String rendered = LambdaRenderer.render(this);
        return rendered;
    }
}
