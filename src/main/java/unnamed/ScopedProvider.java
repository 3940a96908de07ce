/*
 * Wraps a ProviderFactory so its value is computed on the first get() and then cached. Later calls
 * return the cached object without locking, because value is volatile and no longer UNSET.
 */
package unnamed;

/** Double-check locking para proveedores. Calcula el valor al primer acceso y lo cachea. */
public final class ScopedProvider implements Provider {
    public static final Object UNSET = new Object();

    public volatile ProviderFactory factory;
    public volatile Object value;

    public static Provider of(ProviderFactory factory) {
        // An already scoped provider is returned as is rather than wrapped again.
        if ((Object) factory instanceof ScopedProvider) return factory;
        ScopedProvider p = new ScopedProvider();
        p.value = UNSET;
        p.factory = factory;
        return p;
    }

    @Override
    public final Object get() {
        Object current = value;
        if (current == UNSET) {
            synchronized (this) {
                current = value;
                // The second check inside the lock keeps two racing threads from both calling the
                // factory.
                if (current == UNSET) {
                    current = factory.get();
                    Object existing = value;
                    // If factory.get() re-entered this provider and stored a different object,
                    // this throws instead of overwriting it.
                    if (existing != UNSET && existing != current) {
                        throw new IllegalStateException(
                            "Scoped provider was invoked recursively returning different results: "
                            + existing + " & " + current + ". This is likely due to a circular dependency.");
                    }
                    value = current;
                    // The factory is never called again once value is set, so the reference is
                    // dropped.
                    factory = null;
                }
            }
        }
        return current;
    }
}
