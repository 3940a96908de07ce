/*
 * Abstract hooks run when a StateObserver is attached or detached.
 */
package unnamed;

public abstract class EventCallback {
    public abstract void onAttach(StateObserver observer);

    public abstract void onDetach(StateObserver observer);
}
