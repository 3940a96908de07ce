/*
 * Lookup contract for services by class or key, returning instances, sets, providers or lazy
 * handles.
 */
package unnamed;

import java.util.Set;

public interface ServiceRegistry2 {

    Object getService(Class type);

    Set getAll(Key key);

    Provider2 getProvider(Class type);

    Lazy2 getLazy(Key key);

    Provider2 getTypedProvider(Key key);

    Object getInstance(Key key);

    Lazy2 getLazyService(Class type);
}
