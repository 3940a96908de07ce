/*
 * Applies compare-and-set to an UpdateTarget's ref, value and waiter fields by locking the target
 * object, and sets a Waiter's next and thread links by plain assignment.
 */
package unnamed;

public final class ReferenceFieldUpdater extends FieldUpdaterBase
{
    @Override
    public final void setNext(Waiter waiter, Waiter next)
    {
        waiter.next = next;
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread)
    {
        waiter.thread = thread;
    }

    @Override
    public final boolean compareAndSetRef(UpdateTarget target, Reference2 expect, Reference2 update)
    {
        synchronized (target)
        {
            // Identity comparison: only the exact expected instance allows the write, and the
            // check and write happen under one lock on target, so callers locking the same target
            // see them as one step.
            if (target.ref != expect)
                return false;

            target.ref = update;
            return true;
        }
    }

    @Override
    public final boolean compareAndSetValue(UpdateTarget target, Object expect, Object update)
    {
        synchronized (target)
        {
            if (target.value != expect)
                return false;

            target.value = update;
            return true;
        }
    }

    @Override
    public final boolean compareAndSetWaiter(UpdateTarget target, Waiter expect, Waiter update)
    {
        synchronized (target)
        {
            if (target.waiter != expect)
                return false;

            target.waiter = update;
            return true;
        }
    }
}
