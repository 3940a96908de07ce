/*
 * A context element that is itself a one-entry context under a fixed key. plus, get and minusKey
 * delegate to ContextSupport, while fold applies the operation once, to this element.
 */
package unnamed;

/**
 * Base class for a context element bound to a fixed key.
 */
public abstract class KeyedElement implements ContextElement {
    public final ContextKey key;

    public KeyedElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public final ContextKey getKey() {
        return key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return ContextSupport.plus(this, context);
    }


    @Override
    public final Object fold(Object initial, BinaryInvoker operation) {
        return operation.invoke(initial, this);
    }


    // default implementations
    @Override
    public ContextElement get(ContextKey k) {
        return ContextSupport.get(this,k);
    }

    @Override
    public CoroutineContext minusKey(ContextKey k) {
        return ContextSupport.minusKey(this,k);
    }



}
