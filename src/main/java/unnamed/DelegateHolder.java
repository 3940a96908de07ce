/*
 * Holds one Delegate reference fixed at construction.
 */
package unnamed;

public final class DelegateHolder {
    public final Delegate delegate;

    public DelegateHolder(Delegate delegate) {
        // getClass on a null delegate throws NullPointerException, so null is rejected here.
        delegate.getClass();
        this.delegate = delegate;
    }
}
