/*
 * Builds a ContinuationDispatcher over a WorkDatabase_Impl and its table maps, and exposes
 * awaitRefresh to trigger a refresh. The constructor gives the dispatcher a method reference to
 * notifyInvalidatedObservers, which takes a Set, and afterwards installs an ObserverCallback as
 * its invalidation callback. It also creates an observer map, a lock, two TrackerCallbacks of
 * kinds 2 and 3, a TaskAction on the database and a monitor object.
 */
package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class InvalidationTrackerFlow {

    public final ContinuationDispatcher invalidationTracker;
    public final LinkedHashMap observerMap;
    public final ReentrantLock observerLock;
    public final TrackerCallback refreshRequest;
    public final TrackerCallback refreshSignal;
    public final TaskAction invalidationNotifier;
    public final Object monitor;
    public final WorkDatabase_Impl database;

    public InvalidationTrackerFlow(WorkDatabase_Impl database, LinkedHashMap viewTables, LinkedHashMap tableIdLookup, String... shadowTablesMap) {
        super();
        this.database = database;
        // The database field must be assigned first, because the dispatcher receives this.database
        // and its k field.
        this.invalidationTracker = new ContinuationDispatcher(this.database, viewTables, tableIdLookup, shadowTablesMap, this.database.k, new MethodReference(1, this, InvalidationTrackerFlow.class, "notifyInvalidatedObservers", "notifyInvalidatedObservers(Ljava/util/Set;)V", 0, 0, 0));
        this.observerMap = new LinkedHashMap();
        this.observerLock = new ReentrantLock();
        this.refreshRequest = new TrackerCallback(this, 2);
        this.refreshSignal = new TrackerCallback(this, 3);
        this.invalidationNotifier = new TaskAction(this.database);
        this.monitor = new Object();
        this.invalidationTracker.invalidationCallback = new ObserverCallback(this, 3);
    }

    /**
     * Returns Unit.a at once when the database is closed or inside a transaction. Otherwise it
     * asks the tracker to refresh, and returns COROUTINE_SUSPENDED if that suspends or Unit.a if
     * it finished.
     */
    public final Object awaitRefresh(LambdaImpl $completion) {
        if (!this.database.isOpen() || this.database.inTransaction()) {
            return Unit.a;
        } else {
            Object object = this.invalidationTracker.refresh($completion);
            // Any refresh result that is not the suspension marker is replaced by Unit.a.
            return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.a;
        }
    }
}
