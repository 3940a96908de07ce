/*
 * Turns each update callback into a call to the owner's handleUpdate with no arguments, so the
 * event object itself is dropped.
 */
package unnamed;

/**
 * Forwards every update to its owner.
 */
public final class ForwardingCallback2 implements UpdateListener {

    public final UpdateHandler owner;

    public ForwardingCallback2(UpdateHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onUpdate(UpdateEvent event) {
        this.owner.handleUpdate();
    }
}
