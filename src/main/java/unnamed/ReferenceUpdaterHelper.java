/*
 * Implements FieldUpdaterBase's atomic operations through injected AtomicReferenceFieldUpdater
 * instances. Three CAS methods update fields of an UpdateTarget, and two lazy setters write the
 * next and thread links of a Waiter. Each updater must match the object and value types it is used
 * with, or calls fail with ClassCastException.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ReferenceUpdaterHelper extends FieldUpdaterBase {
    public final AtomicReferenceFieldUpdater threadField;
    public final AtomicReferenceFieldUpdater nextSetter;
    public final AtomicReferenceFieldUpdater nextField;
    public final AtomicReferenceFieldUpdater stateField;
    public final AtomicReferenceFieldUpdater valueField;

    public ReferenceUpdaterHelper(AtomicReferenceFieldUpdater waiter,AtomicReferenceFieldUpdater thread, AtomicReferenceFieldUpdater nextAtomicReferenceFieldUpdater,
            AtomicReferenceFieldUpdater keyFieldUpdater,AtomicReferenceFieldUpdater callerkey) {

        // Parameter names do not match the fields: the first updater becomes threadField and the
        // second becomes nextSetter.
        this.threadField = waiter;
        this.nextSetter = thread;
        this.nextField=nextAtomicReferenceFieldUpdater;
        this.stateField=keyFieldUpdater;
        this.valueField=callerkey;
    }

    @Override
    public final boolean casWaiters(UpdateTarget updateTarget, Waiter expected, Waiter next) {
        // Retries only while the field still holds expected, so a failed attempt that left it
        // unchanged is repeated; once a different value is seen, false is returned.
        while (true) {
            if (this.nextField.compareAndSet(updateTarget, expected, next)) {
                return true;
            }
            if (this.nextField.get(updateTarget) != expected) {
                return false;
            }
        }
    }

    @Override
    public final boolean casState(UpdateTarget updateTarget, Reference2 a, Reference2 next) {
        while (true) {
            if (this.stateField.compareAndSet(updateTarget, a, next)) {
                return true;
            }
            if (this.stateField.get(updateTarget) != a) {
                return false;
            }
        }
    }

    @Override
    public final boolean casValue(UpdateTarget updateTarget,Object expected,Object next) {
        while (true) {
            if (this.valueField.compareAndSet(updateTarget, expected, next)) {
                return true;
            }
            if (this.valueField.get(updateTarget) != expected) {
                return false;
            }
        }
    }

    @Override
    public final void lazySetNext(Waiter node,Waiter next) {
        // lazySet is an ordered store without a full fence, so other threads may see the link
        // later than they would after a volatile write.
        this.nextSetter.lazySet(node, next);
    }

    @Override
    public final void lazySetThread(Waiter node,Thread thread) {
        this.threadField.lazySet(node, thread);
    }
}
