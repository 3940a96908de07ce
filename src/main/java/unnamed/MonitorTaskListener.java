/*
 * Completion listener that forwards a finished Task to one of four static MonitorActivity
 * handlers. The action code chooses the handler, which is called with the activity and tag
 * captured at construction.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

public final class MonitorTaskListener implements OnCompleteListener {
    public final int action;
    public final MonitorActivity activity;
    public final String tag;

    public MonitorTaskListener(MonitorActivity activity, String tag, int action) {
        this.action = action;
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public final void onComplete(Task task) {
        String tag = this.tag;
        MonitorActivity activity = this.activity;
        // Codes 0, 1 and 2 go to the mode-change, logout and account handlers. Every other value,
        // not just 3, goes to the switch-off handler.
        switch (this.action) {
            case 0:
                MonitorActivity.handleModeChangeDeleted(activity, tag, task);
                return;
            case 1:
                MonitorActivity.handleLogoutMonitorDeleted(activity, tag, task);
                return;
            case 2:
                MonitorActivity.handleAccountDeleted(activity, tag, task);
                return;
            default:
                MonitorActivity.handleSwitchOffSent(activity, tag, task);
                return;
        }
    }
}
