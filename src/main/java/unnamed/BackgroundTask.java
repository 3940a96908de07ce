package unnamed;

import android.os.Process;

/**
 * Background task using Runnable, executed with background thread priority.
 */

public abstract class BackgroundTask implements Runnable {

    /**
     * Executes the task - defined by extending class
     */
    public abstract void execute();

    @Override
    public final void run() {
        // Lowers the priority of the running thread before execute, and that priority stays with
        // the thread afterwards.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        execute();
    }

}
