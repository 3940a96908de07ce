/*
 * Marker interface that adds no methods to CallbackBase.
 */
package unnamed;

public interface ManagedCallback extends CallbackBase {
}
