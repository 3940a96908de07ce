/*
 * TimerTask that, on each tick, submits the stats trigger to the PeerConnectionClient executor, so
 * the timer thread only queues the work.
 */
package unnamed;

import cz.renrotix.securitycamera.webrtc.PeerConnectionClient;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    final PeerConnectionClient outer;

    public RefreshTask(PeerConnectionClient outer) {
        this.outer = outer;
    }

    private void triggerStatsTask() {
        PeerConnectionClient.triggerStats(this.outer);
    }

    @Override
    public void run() {
        // triggerStats runs later on that executor thread, not on the timer thread.
        PeerConnectionClient.getExecutor().execute(() -> runTask(this));
    }

    public static void runTask(final RefreshTask task) {
        task.triggerStatsTask();
    }
}
