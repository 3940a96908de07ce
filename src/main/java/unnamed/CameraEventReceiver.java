/*
 * Turns app-internal local broadcasts about cameras, image downloads, battery changes and generic
 * toast requests into short toast messages. One anonymous receiver handles all nine actions in a
 * single switch, reading its text from intent extras and string resources. The owner must call
 * registerReceiver before events can arrive and unregisterReceiver when done. A flag makes
 * repeated calls to either method harmless.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.renrotix.securitycamera.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

/**
 * Receives broadcasts with various event data from other components of app and shows toasts.
 */

public class CameraEventReceiver {

    /**
     * Used both to register with LocalBroadcastManager and to build and show every toast, so it
     * must stay valid while the receiver is registered.
     */
    private final Context cntx;
    /**
     * Guards both register and unregister, so calling either one twice in a row does nothing the
     * second time.
     */
    private boolean isReceiverRegistered;
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws NullPointerException, so intents without an action
            // are dropped here first.
            if (intent.getAction() == null) return;
            // Read once up front, but only the camera bye, camera up, alarm image and battery
            // cases put it into their text.
            String cameraName = intent.getStringExtra("cz.renrotix.securitycamera.cameraName");
            switch (intent.getAction()) {
                case "cz.renrotix.securitycamera.broadcastCameraBye":
                    Toast.makeText(cntx,
                            cameraName + ": " + cntx.getString(R.string.notif_offline),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastFullHotImage":
                    Toast.makeText(cntx, cntx.getString(R.string.toast_img_downloaded), Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastFullHotImageError":
                    String errorMsg = intent.getStringExtra("cz.renrotix.securitycamera.errorMsg");
                    // A missing or empty errorMsg extra falls back to the generic download-error
                    // string, so the toast is never blank.
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = cntx.getString(R.string.toast_img_download_error);
                    }
                    Toast.makeText(cntx,
                            errorMsg,
                            Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastAlarmImage":
                    Toast.makeText(cntx, cntx.getString(R.string.toast_alarm_img, cameraName), Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastFullAlarmImage":
                    Toast.makeText(cntx, cntx.getString(R.string.toast_img_downloaded), Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastFullAlarmImageError":
                    String errorMsg2 = intent.getStringExtra("cz.renrotix.securitycamera.errorMsg");
                    // Same fallback as the hot-image error case, applied to the alarm-image
                    // download error.
                    if (errorMsg2 == null || errorMsg2.isEmpty()) {
                        errorMsg2 = cntx.getString(R.string.toast_img_download_error);
                    }
                    Toast.makeText(cntx,
                            errorMsg2,
                            Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastCameraUp":
                    Toast.makeText(cntx,
                            cameraName + ": " + cntx.getString(R.string.notif_online),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "cz.renrotix.securitycamera.broadcastBatteryStatus":
                    String batteryStatus = intent.getStringExtra("cz.renrotix.securitycamera.batteryScore");
                    // Without a current battery score the broadcast is ignored, and no toast is
                    // shown.
                    if (batteryStatus != null) {
                        DeviceInfo.BatteryState battScore = DeviceInfo.getBattScore(batteryStatus);
                        // Missing level extras default to 0, so a level is only compared
                        // meaningfully when both the old and new values are sent.
                        int battLevel = intent.getIntExtra("cz.renrotix.securitycamera.batteryLevel", 0);
                        DeviceInfo.BatteryState oldBattScore =
                                DeviceInfo.getBattScore(intent.getStringExtra("cz.renrotix.securitycamera.batteryScoreOld"));
                        int oldBatteryLevel = intent.getIntExtra("cz.renrotix.securitycamera.batteryLevelOld", 0);
                        // A toast appears when the battery state changed, or when the level moved
                        // while discharging. For example, old DISCHARGING at 50 and new
                        // DISCHARGING at 45 shows a toast. Two equal non-discharging states with
                        // levels 50 and 60 show nothing.
                        if (battScore != oldBattScore || (battLevel != oldBatteryLevel && battScore == DeviceInfo.BatteryState.DISCHARGING)) {
                            String batteryStatusText = cameraName + ": " +
                                    AppNotifications.getBatteryText(cntx, battScore, battLevel);
                            Toast.makeText(cntx, batteryStatusText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "cz.renrotix.securitycamera.broadcastShowToast":
                    String text = intent.getStringExtra("toastText");
                    // Duration comes straight from the sender; the default 0 equals
                    // Toast.LENGTH_SHORT.
                    int duration = intent.getIntExtra("toastLength", 0);
                    Toast.makeText(cntx, text, duration).show();
                    break;
            }
        }
    };

    /**
     * The receiver starts unregistered, so no broadcasts are delivered until registerReceiver is
     * called.
     */
    public CameraEventReceiver(Context cntx) {
        this.cntx = cntx;
        this.isReceiverRegistered = false;
    }

    public void registerReceiver() {
        if (!isReceiverRegistered) {
            // The filter must list every action the switch handles; an action added to the switch
            // but not here is never delivered.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastFullHotImage");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastFullHotImageError");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastAlarmImage");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastFullAlarmImage");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastFullAlarmImageError");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastBatteryStatus");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCameraBye");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCameraUp");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastShowToast");
            LocalBroadcastManager.getInstance(cntx).registerReceiver(mBroadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            // Only unregisters after a successful register, which keeps LocalBroadcastManager
            // calls paired.
            LocalBroadcastManager.getInstance(cntx).unregisterReceiver(mBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }
}
