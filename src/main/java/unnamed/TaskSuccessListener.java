package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

import cz.renrotix.securitycamera.monitor.MonitorActivity;

/**
 * Handles a successful Play Services task by dispatching on the kind given at construction. Kind 0
 * completes the SyncResult it receives, kinds 1 and 2 report a rename or geofence restore, and
 * every other kind logs a monitor update.
 */
public final class TaskSuccessListener implements OnSuccessListener {
    public final int kind;

    public TaskSuccessListener(int kind) {
        this.kind = kind;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object result) {
        // The result is cast per kind, so a listener must be attached to a task whose result type
        // matches its kind.
        switch (this.kind) {
            case 0:
                ((SyncResult) result).complete();
                break;
            case 1:
                CameraFolderRenameTask.onRenamed((Void) result);
                break;
            case 2:
                GeofenceManager.onRestoreGeofenceSuccess((Void) result);
                break;
            default:
                MonitorActivity.logMonitorUpdated((Void) result);
                break;
        }
    }
}
