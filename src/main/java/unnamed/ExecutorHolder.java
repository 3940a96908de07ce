/*
 * Shared executors created once at class load: the main-thread executor from Play services tasks,
 * a HandlerExecutor built with 2, and a PoolExecutor.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

public abstract class ExecutorHolder {
    public static final Executor mainExecutor = TaskExecutors.MAIN_THREAD;
    public static final HandlerExecutor handlerPool;
    public static final PoolExecutor taskPool;

    static {
        handlerPool = new HandlerExecutor(2);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        taskPool = new PoolExecutor();
    }
}
