/*
 * Retry policy that refuses every throwable and only forwards its parent to RetryPolicy.
 */
package unnamed;

public final class NeverRetryPolicy extends RetryPolicy {
    @Override
    public final boolean shouldRetry(Throwable t) {
        return false;
    }

    public NeverRetryPolicy(ParentPolicy parent) {
        super(parent);
    }
}
