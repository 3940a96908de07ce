/*
 * Per-observer state held against the liveData object: an active flag and a version that starts at
 * -1, with subclasses deciding activity through shouldBeActive.
 */
package unnamed;

public abstract class ObserverWrapper {
    public boolean active;
    public final androidx.lifecycle.c liveData;
    public int version;
    public final ValueListener2 observer;

    public ObserverWrapper(androidx.lifecycle.c liveData, ValueListener2 observer) {
        this.liveData = liveData;
        this.version = -1;
        this.observer = observer;
    }

    public boolean onEvent(LifecycleEvent lifecycleEvent) {
        return false;
    }

    public void onActive() {
    }

    public abstract boolean shouldBeActive();

    public final void setActive(boolean newActive) {
        // A call with the current value does nothing, so the counter moves by exactly one per real
        // change; becoming active also calls dispatchingValue with this wrapper.
        if (newActive == this.active) {
            return;
        }
        this.active = newActive;
        int i = newActive ? 1 : -1;
        androidx.lifecycle.c liveData = this.liveData;
        liveData.changeActiveCounter(i);
        if (this.active) {
            liveData.dispatchingValue(this);
        }
    }
}
