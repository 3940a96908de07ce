/*
 * A single Runnable type whose action code selects a step in handling the provider's gRPC channel.
 * Actions 0 and 3 hand the call to provider.handleChannel, and action 2 enqueues action 3 on the
 * provider's queue instead of running it inline. Action 1 runs when the connectivity timer
 * elapses, clears that timer and enqueues action 4. Any other action, 4 included, shuts the call
 * down and starts a new channel task.
 */
package unnamed;

import com.google.android.gms.tasks.Tasks;

public final class GrpcCallRunnable implements Runnable {
    public final int action;
    public final PendingQueue provider;
    public final CallHandle call;

    public GrpcCallRunnable(PendingQueue grpcCallProvider, CallHandle call, int i) {
        this.action = i;
        this.provider = grpcCallProvider;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.provider.handleChannel(this.call);
                return;
            case 1:
                CallHandle grpcCall = this.call;
                PendingQueue grpcCallProvider = this.provider;
                DebugLog.log(1, "GrpcCallProvider", "connectivityAttemptTimer elapsed. Resetting the channel.");
                if (((FrameScheduler) grpcCallProvider.connectivityAttemptTimer) != null) {
                    DebugLog.log(1, "GrpcCallProvider", "Clearing the connectivityAttemptTimer");
                    ((FrameScheduler) grpcCallProvider.connectivityAttemptTimer).cancel();
                    // The field is nulled after cancelling, so a later null check finds no pending
                    // timer.
                    grpcCallProvider.connectivityAttemptTimer = null;
                }
                ((FrameScheduler) grpcCallProvider.queue).enqueue(new GrpcCallRunnable(grpcCallProvider, grpcCall, 4));
                return;
            case 2:
                ((FrameScheduler) this.provider.queue).enqueue(new GrpcCallRunnable(this.provider, this.call, 3));
                return;
            case 3:
                this.provider.handleChannel(this.call);
                return;
            default:
                this.call.shutdown();
                // The new task from the shared taskPool replaces the previous channelTask
                // reference.
                this.provider.channelTask = Tasks.call(ExecutorHolder.taskPool, new ProviderCallable(this.provider, 2));
                return;
        }
    }
}
