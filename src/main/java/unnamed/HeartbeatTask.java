/*
 * Runnable for a KeepAliveManager that does one of two jobs, chosen by taskType: type 0 moves the
 * manager into state 6 and fails the transport, and any other type advances the ping cycle. Both
 * jobs hold the manager's monitor only while reading and changing its state and futures. Transport
 * calls are made after the lock is released.
 */
package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class HeartbeatTask implements Runnable {
    public final int taskType;
    public final KeepAliveManager manager;

    public HeartbeatTask(KeepAliveManager manager, int taskType) {
        this.taskType = taskType;
        this.manager = manager;
    }

    private final void onKeepAliveFailure() {
        boolean shouldNotifyFailure = false;
        KeepAliveManager keepAlive = this.manager;
        // The check-and-set under the lock lets only the first run fail the transport; later runs
        // find state 6 already set and do nothing.
        synchronized (keepAlive) {
            if (keepAlive.state != 6) {
                keepAlive.state = 6;
                shouldNotifyFailure = true;
            }
        }
        if (shouldNotifyFailure) {
            Transport transport = (Transport) this.manager.pinger.transport;
            transport.fail(ConnectivityStatus.unavailable.withDescription("Keepalive failed. The connection is likely gone"));
        }
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                onKeepAliveFailure();
                return;
            default:
                boolean shouldSendPing = false;
                KeepAliveManager keepAlive = this.manager;
                synchronized (keepAlive) {
                    keepAlive.shutdownFuture = null;
                    // Only states 2 and 3 act here; any other state leaves the manager as it was,
                    // apart from the cleared shutdownFuture.
                    int i = keepAlive.state;
                    // From state 2 a ping is due: the state becomes 4, pingTask is scheduled
                    // pingTimeoutNanos ahead, and the ping itself is sent after the lock is
                    // released.
                    if (i == 2) {
                        keepAlive.state = 4;
                        ScheduledExecutorService scheduledExecutorService = keepAlive.scheduler;
                        long j = keepAlive.pingTimeoutNanos;
                        keepAlive.pingFuture = scheduledExecutorService.schedule(keepAlive.pingTask, j,
                                TimeUnit.NANOSECONDS);
                        shouldSendPing = true;
                    } else if (i == 3) {
                        keepAlive.shutdownFuture = keepAlive.scheduler.schedule(keepAlive.shutdownTask,
                                keepAlive.nextKeepaliveNanos - keepAlive.ticker.read(),
                                TimeUnit.NANOSECONDS);
                        keepAlive.state = 2;
                    }
                }
                // The PingSender is posted outside the synchronized block, so the transport work
                // never runs while holding the manager's monitor.
                if (shouldSendPing) {
                    SchemaFactory pinger = this.manager.pinger;
                    Transport transport = (Transport) pinger.transport;
                    PingSender runnable = new PingSender(pinger);
                    transport.post(runnable);
                }
                return;
        }
    }
}
