/*
 * Stops the work identified by a token and logs whether stopping succeeded. In foreground mode, it
 * removes the worker from the processor under the processor's lock and interrupts it with the
 * reason. Otherwise it delegates to processor.stopWork.
 */
package unnamed;

public final class StopWorkRunnable implements Runnable {
    public final WorkProcessor processor;
    public final DelegateHolder token;
    public final boolean stopInForeground;
    public final int reason;

    public StopWorkRunnable(WorkProcessor processor, DelegateHolder token, boolean stopInForeground, int reason) {
        // getClass makes a null processor or token fail at construction with NullPointerException,
        // not later in run.
        processor.getClass();
        token.getClass();
        this.processor = processor;
        this.token = token;
        this.stopInForeground = stopInForeground;
        this.reason = reason;
    }

    @Override
    public final void run() {
        boolean stopInForeground = this.stopInForeground;
        WorkProcessor processor = this.processor;
        DelegateHolder token = this.token;
        boolean stopped;
        if (stopInForeground) {
            int reason = this.reason;
            processor.getClass();
            String workSpecId = token.delegate.workSpecId;
            WorkerHandle worker;
            // Removal happens under processor.lock so that it does not race with other changes to
            // the processor's workers. The interrupt runs after the lock is released.
            synchronized (processor.lock) {
                worker = processor.removeWorker(workSpecId);
            }
            stopped = WorkProcessor.interrupt(workSpecId, worker, reason);
        } else {
            stopped = processor.stopWork(token, this.reason);
        }
        Logger3 logger = Logger3.get();
        String tag = Logger3.tagWithPrefix("StopWorkRunnable");
        StringBuilder message = new StringBuilder("StopWorkRunnable for ");
        message.append(this.token.delegate.workSpecId);
        message.append("; Processor.stopWork = ");
        message.append(stopped);
        logger.debug(tag, message.toString());
    }
}
