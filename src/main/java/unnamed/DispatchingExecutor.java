/*
 * Runs each submitted task on one of four targets, chosen when the executor is built. The
 * constructor that takes a Looper fixes the kind at 0 and wraps the Looper in a zzg.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.common.zzg;

import java.util.concurrent.Executor;

public final class DispatchingExecutor implements Executor {
    public final int kind; // 0 = zzg handler, 1 = wrapped executor, 2 = handler of a HandlerHolder, other = ServiceContext scheduler
    public final Object target; // kind==0: zzg, kind==1: Executor, kind==2: HandlerHolder, other: ServiceContext

    public DispatchingExecutor(Looper l) {
        this.kind = 0;
        this.target = new zzg(l);
    }

    /**
     * The caller must pair kind with a target of the matching type, because execute casts by kind
     * and throws ClassCastException on a mismatch.
     */
    public DispatchingExecutor(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void execute(Runnable command) {
        switch (kind) {
            case 0:
                ((zzg)target).post(command);
                break;
            // The command is wrapped in a RunnableTask rather than passed to the inner executor
            // directly.
            case 1:
                ((Executor)target).execute(new RunnableTask(command, 0));
                break;
            case 2:
                ((Handler) ((HandlerHolder)target).handler).post(command);
                break;
            // Any kind other than 0, 1 or 2 lands here.
            default:
                ((ServiceContext)target).getScheduler().post(command);
                break;
        }
    }
}
