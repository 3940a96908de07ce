package unnamed;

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
        PeerConnectionClient.getExecutor().execute(new SetSuccessRunnable(this, 5));
    }

    public static void runTask(final RefreshTask task) {
        task.triggerStatsTask();
    }
}
