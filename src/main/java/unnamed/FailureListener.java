/*
 * Sends a Tasks failure to one of three CameraStorage handlers, chosen by the kind given at
 * construction, together with the stored camera and alarm ids.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureListener implements OnFailureListener {
    public final int kind;
    public final CameraStorage owner;
    public final String tag;
    public final String detail;

    /**
     * The second argument is later passed on as the camera id and the third as the alarm id.
     */
    public FailureListener(CameraStorage cameraStorage, String str, String str2, int i) {
        this.kind = i;
        this.owner = cameraStorage;
        this.tag = str;
        this.detail = str2;
    }

    @Override
    public final void onFailure(Exception exc) {
        int i = this.kind;
        String alarmId = this.detail;
        String cameraId = this.tag;
        CameraStorage owner = this.owner;
        switch (i) {
            case 0:
                CameraStorage.onAlarmImageIdFailed(owner, cameraId, alarmId, exc);
                return;
            case 1:
                CameraStorage.onAlarmImageDownloadFailed(owner, cameraId, alarmId, exc);
                return;
            // Any kind other than 0 or 1, such as 2 or -1, is reported as a store failure.
            default:
                CameraStorage.onAlarmImageStoreFailed(owner, cameraId, alarmId, exc);
                return;
        }
    }
}
