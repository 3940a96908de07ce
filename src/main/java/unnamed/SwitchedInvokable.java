/*
 * Single callable that performs one of four jobs, chosen by kind, with first and second holding
 * that job's arguments. Case 0 and the default case remove an entry from a shared set under a lock
 * and act further only when the set becomes empty. Cases 1 and 2 queue a task on the
 * WorkManagerImpl's WorkDatabase and then call Schedulers.b. Every path returns Unit.a.
 */
package unnamed;

import android.net.ConnectivityManager;

import androidx.work.impl.WorkDatabase;

import java.util.UUID;

public final class SwitchedInvokable implements ThrowingSupplier {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * kind selects the branch in invoke and fixes the types first and second must have. Kind 0
     * needs TrackerHolder and TypedPair, 1 needs WorkManagerImpl and String, 2 needs
     * WorkManagerImpl and UUID, and any other value needs NetworkCallbackHolder and
     * ConnectivityManager. A mismatch throws ClassCastException.
     */
    public SwitchedInvokable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    private final Object removeCallbackAndStop() {
        TypedPair typedPair = (TypedPair) this.second;
        ConstraintTracker constraintTracker = ((TrackerHolder) this.first).tracker;
        // The removal and the emptiness check both happen under lock c. d() is called only when
        // this call actually removed the pair and that left the set empty.
        synchronized (constraintTracker.c) {
            if (constraintTracker.d.remove(typedPair) && constraintTracker.d.isEmpty()) {
                constraintTracker.d();
            }
        }
        return Unit.a;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return removeCallbackAndStop();
            case 1:
                final WorkManagerImpl workManagerImpl = (WorkManagerImpl)this.first;
                final String s = (String)this.second;
                final WorkDatabase database = workManagerImpl.c;
                // getClass() here only serves to throw NullPointerException if the database is
                // null.
                database.getClass();
                final WorkDatabaseTask workDatabaseTask = new WorkDatabaseTask(database, s, workManagerImpl, 1);
                database.p(workDatabaseTask);
                Schedulers.b(workManagerImpl.b, database, workManagerImpl.e);
                return Unit.a;
            case 2:
                final WorkManagerImpl workManagerImpl2 = (WorkManagerImpl)this.first;
                final UUID id = (UUID)this.second;
                final WorkDatabase database2 = workManagerImpl2.c;
                database2.getClass();
                final DispatchTask dispatchTask = new DispatchTask(3, workManagerImpl2, id);
                database2.p(dispatchTask);
                Schedulers.b(workManagerImpl2.b, database2, workManagerImpl2.e);
                return Unit.a;
            default:
                final NetworkCallbackHolder networkCallbackHolder = (NetworkCallbackHolder)this.first;
                final ConnectivityManager connectivityManager = (ConnectivityManager)this.second;
                // Default case: the holder is removed from set c while lock b is held. When the
                // set becomes empty, a is passed to unregisterNetworkCallback, and d and e are
                // reset to null and false.
                final Object lock = SharedNetworkCallback.b;
                synchronized (lock) {
                    SharedNetworkCallback.c.remove(networkCallbackHolder);
                    if (SharedNetworkCallback.c.isEmpty()) {
                        Logger3.get().debug(LogTags.CONSTRAINTS_TAG, "NetworkRequestConstraintController unregister shared callback");
                        connectivityManager.unregisterNetworkCallback(SharedNetworkCallback.a);
                        SharedNetworkCallback.d = null;
                        SharedNetworkCallback.e = false;
                    }
                    final Unit unit = Unit.a;
                    return unit;
                }
        }
    }
}
