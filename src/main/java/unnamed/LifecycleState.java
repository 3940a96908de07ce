/*
 * Five lifecycle states, declared in order from DESTROYED to RESUMED; their ordinals follow that
 * order.
 */
package unnamed;

public enum LifecycleState {

    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;
}
