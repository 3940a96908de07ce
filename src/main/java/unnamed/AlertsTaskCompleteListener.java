/*
 * Routes a finished Play services Task to one of three static completion handlers on
 * AlarmMediaViewModel, passing the stored view model and media job along with it. The int fixed at
 * construction picks the handler.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel;
import cz.renrotix.securitycamera.monitor.AlertsActivity;

public final class AlertsTaskCompleteListener implements OnCompleteListener {

    public final AlertsActivity.MediaFileJob target;

    public final int branch;

    public final AlarmMediaViewModel monitor;

    @Override
    public final void onComplete(Task completedTask) {
        // Branch 0 goes to the small alarm image handler and 1 to the video handler. Any other
        // value, such as 2 or -1, goes to the Google Drive video handler.
        switch (this.branch) {
            case 0:
                AlarmMediaViewModel.smallAlarmImageFbCompleted(this.monitor, this.target, completedTask);
                return;
            case 1:
                AlarmMediaViewModel.alarmVideoFbCompleted(this.monitor, this.target, completedTask);
                return;
            default:
                AlarmMediaViewModel.alarmVideoGDriveCompleted(monitor, this.target, completedTask);
                return;
        }
    }

    public AlertsTaskCompleteListener(AlarmMediaViewModel trRequest, AlertsActivity.MediaFileJob x, int x2) {
        branch = x2;
        monitor = trRequest;
        target = x;
    }
}
