/*
 * Pairs a TaskExecutor with a Looper; the shared MAIN_HANDLER binds the main looper to a
 * TaskExecutor constructed with 4.
 */
package unnamed;

import android.os.Looper;

public final class LooperHolder
{
    public static final LooperHolder MAIN_HANDLER = new LooperHolder(new TaskExecutor(4), Looper.getMainLooper());
    public final TaskExecutor executor;

    public final Looper looper;

    public LooperHolder(TaskExecutor executor, Looper looper)
    {
        this.executor = executor;
        this.looper = looper;
    }
}
