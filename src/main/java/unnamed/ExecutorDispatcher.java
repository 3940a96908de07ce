/*
 * Dispatcher backed by any java.util.concurrent Executor. dispatch runs blocks on that executor.
 * If the executor rejects a block, the job context is cancelled and the block is re-dispatched on
 * the IO scheduler. Delays use the executor's own scheduling when it is a
 * ScheduledExecutorService; otherwise, or when scheduling is rejected, they fall back to
 * DefaultDelay. Equality and hashing depend only on the identity of the wrapped executor.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorDispatcher extends ExecutorDispatcherBase implements DelaySupport {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;
        // Removes cancelled delayed tasks from the pool queue at once, instead of leaving them
        // there until their delay expires.
        if (executor instanceof ScheduledThreadPoolExecutor executor1) {
            executor1.setRemoveOnCancelPolicy(true);
        }
    }

    /**
     * The new CancellationException keeps the RejectedExecutionException as its cause, so the
     * original rejection can still be traced from the cancelled job.
     */
    public static void cancelRejected(JobContext context, RejectedExecutionException e) {
        CancellationException exception = new CancellationException("The task was rejected");
        exception.initCause(e);
        JobCancellation.cancel(context, exception);
    }

    @Override
    public final void dispatch(JobContext context, Runnable block) {
        try {
            this.executor.execute(block);
        } catch (RejectedExecutionException e) {
            cancelRejected(context, e);
            DispatcherBase ioDispatcher = DispatcherRegistry.io;
            IoScheduler.instance.dispatch(context, block);
        }
    }

    @Override
    public final void close() {
        // A plain Executor has no lifecycle, so closing it does nothing.
        ExecutorService executorService = this.executor instanceof ExecutorService ? (ExecutorService) this.executor : null;
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Equal only when both wrap the very same executor instance. This matches hashCode, which
        // uses identityHashCode rather than the executor's own hashCode.
        return (other instanceof ExecutorDispatcher) && ((ExecutorDispatcher) other).executor == this.executor;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this.executor);
    }

    @Override
    public final String toString() {
        return executor.toString();
    }

    @Override
    public final Disposable scheduleBlock(long timeMillis, ScheduledBlock block, JobContext context) {
        // If scheduling is rejected, the context is cancelled and f stays null. The request then
        // falls through to DefaultDelay, the same as for an executor that cannot schedule.
        ScheduledExecutorService scheduledExecutorService = this.executor instanceof ScheduledExecutorService ? (ScheduledExecutorService) this.executor : null;
        ScheduledFuture f = null;
        if (scheduledExecutorService != null) {
            try {
                f = scheduledExecutorService.schedule(block, timeMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e2) {
                cancelRejected(context, e2);
            }
        }
        return f != null ? new FutureDisposable(f) : DefaultDelay.instance.scheduleBlock(timeMillis, block, context);
    }

    @Override
    public final void scheduleResume(long timeMillis, TaskContinuation continuation) {
        // Executors that cannot schedule hand the whole delay to DefaultDelay.
        if (!(this.executor instanceof ScheduledExecutorService)) {
            DefaultDelay.instance.scheduleResume(timeMillis, continuation);
            return;
        }
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.executor;
        ResumeTask resumeTask = new ResumeTask(10, this, continuation, false);
        JobContext context = continuation.context;
        ScheduledFuture f = null;
        try {
            f = scheduledExecutorService.schedule(resumeTask, timeMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            cancelRejected(context, e);
        }
        // Only a successfully scheduled future is registered with the continuation's cancellation.
        // After a rejection, the context is already cancelled and DefaultDelay takes over the
        // resume.
        if (f != null) {
            continuation.invokeOnCancel(new FutureCanceller(f, 0));
        } else {
            DefaultDelay.instance.scheduleResume(timeMillis, continuation);
        }
    }

}
