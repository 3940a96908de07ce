/*
 * Binder interface whose DESCRIPTOR replaces every '$' in its literal with '.'.
 */
package unnamed;

import android.os.IInterface;

public interface InvalidationServiceInterface extends IInterface {
    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationService".replace('$', '.');
}
