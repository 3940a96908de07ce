/*
 * A FutureTask that a TaskScheduler can order in a priority queue. Tasks with background set to
 * true sort ahead of those with it false. Ties are broken by a sequence number taken from a
 * counter shared by all tasks, which gives first-in-first-out order within each group. Failures
 * are logged through the owner before being stored in the future.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzcy;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class PrioritizedTask extends FutureTask implements Comparable {
    public final boolean background;
    public final String exceptionMessage;
    public final long sequence;
    public final TaskScheduler owner;

    public PrioritizedTask(TaskScheduler taskScheduler, Callable callable, boolean background) {
        super(zzcy.zza().zza(callable));
        // Each task takes the next value of the shared counter at construction. When that value
        // reaches Long.MAX_VALUE, only an error is logged.
        this.sequence = TaskScheduler.sequenceCounter.getAndIncrement();
        this.owner = taskScheduler;
        this.exceptionMessage = "Task exception on worker thread";
        this.background = background;
        if (this.sequence == Long.MAX_VALUE) {
            taskScheduler.zzj().errorLog.log("Tasks index overflow");
        }
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object other) {
        PrioritizedTask prioritizedTask = (PrioritizedTask) other;
        if (this.background != prioritizedTask.background) {
            // A background task returns -1 against a non-background one, so it is taken first.
            return !this.background ? 1 : -1;
        }
        long sequence = this.sequence;
        long otherSequence = prioritizedTask.sequence;
        if (sequence < otherSequence) {
            return -1;
        }
        if (sequence > otherSequence) {
            return 1;
        }
        // Equal sequence numbers should not occur, since each task takes a distinct counter value,
        // so a tie is logged as a warning before returning 0.
        this.owner.zzj().warningLog.log("Two tasks share the same index. index", Long.valueOf(this.sequence));
        return 0;
    }

    @Override // java.util.concurrent.FutureTask
    public final void setException(Throwable th) {
        // The exception is logged with this task's message before it is stored, so failed tasks
        // appear in the owner's error log.
        this.owner.zzj().errorLog.log(this.exceptionMessage, th);
        super.setException(th);
    }

    public PrioritizedTask(TaskScheduler taskScheduler, Runnable runnable, boolean background, String exceptionMessage) {
        super(zzcy.zza().zza(runnable), null);
        this.sequence = TaskScheduler.sequenceCounter.getAndIncrement();
        this.owner = taskScheduler;
        // The Callable constructor always uses a fixed message, while this one lets the caller
        // supply it.
        this.exceptionMessage = exceptionMessage;
        this.background = background;
        if (this.sequence == Long.MAX_VALUE) {
            taskScheduler.zzj().errorLog.log("Tasks index overflow");
        }
    }
}
