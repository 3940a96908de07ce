package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

/**
 * Routes a finished task to one MonitorActivity handler chosen by action, passing the stored tag
 * and the task unchanged.
 */
public final class MonitorTaskListener implements OnCompleteListener {
    public final int action;
    public final MonitorActivity activity;
    public final String tag;

    public MonitorTaskListener(MonitorActivity monitorActivity, String str, int i) {
        this.action = i;
        this.activity = monitorActivity;
        this.tag = str;
    }

    @Override
    public final void onComplete(Task task) {
        int i = this.action;
        String str = this.tag;
        MonitorActivity monitorActivity = this.activity;
        // Only 0, 1 and 2 are matched explicitly; every other action value, negative ones
        // included, goes to handleSwitchOffSent.
        switch (i) {
            case 0:
                MonitorActivity.handleModeChangeDeleted(monitorActivity, str, task);
                return;
            case 1:
                MonitorActivity.handleLogoutMonitorDeleted(monitorActivity, str, task);
                return;
            case 2:
                MonitorActivity.handleAccountDeleted(monitorActivity, str, task);
                return;
            default:
                MonitorActivity.handleSwitchOffSent(monitorActivity, str, task);
                return;
        }
    }
}
