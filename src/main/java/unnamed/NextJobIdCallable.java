/*
 * Hands out JobScheduler job IDs from a counter stored in the work database's preferences. Each
 * call reads the stored value, writes the following one back and returns the read value, resetting
 * the counter when the value falls outside 0 to maxId.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.concurrent.Callable;

/**
 * Gets and updates the next JobScheduler job ID.
 */
public final class NextJobIdCallable implements Callable {

    public final ChoreographerHolder owner;
    public final int maxId;

    /**
     * @param owner The holder of the work database.
     * @param maxId The maximum JobScheduler job ID.
     */
    public NextJobIdCallable(ChoreographerHolder owner, int maxId) {
        this.owner = owner;
        this.maxId = maxId;
    }

    @Override
    public final Object call() {
        WorkDatabase workDatabase = (WorkDatabase) owner.database;
        Long value = workDatabase.preferenceDao().getLongValue("next_job_scheduler_id");
        int nextId = value != null ? value.intValue() : 0;
        // A missing value reads as 0, and Integer.MAX_VALUE wraps to 0 instead of overflowing.
        int newId = nextId == Integer.MAX_VALUE ? 0 : nextId + 1;
        PreferenceDao preferenceDao = workDatabase.preferenceDao();
        PreferenceEntry entry = new PreferenceEntry("next_job_scheduler_id", (long) newId);
        DbUtil.performBlocking(preferenceDao.database, false, true, new DaoAction(3, preferenceDao, entry));
        if (nextId >= 0 && nextId <= maxId) {
            return nextId;
        } else {
            // An out-of-range value, e.g. stored 1001 with maxId 1000, gets the 1002 just written
            // overwritten with 1, and 0 is returned, so the next call hands out 1.
            PreferenceDao resetDao = workDatabase.preferenceDao();
            PreferenceEntry resetEntry = new PreferenceEntry("next_job_scheduler_id", 1L);
            DbUtil.performBlocking(resetDao.database, false, true, new DaoAction(3, resetDao, resetEntry));
            return 0;
        }
    }
}
