/*
 * Drives the end-of-session countdown for the demo activity as a Handler callback on its timer
 * handler. A TIMER_SESSION_TIMEOUT message resets the activity's counter to the configured warning
 * seconds. It shows an indefinite snackbar with a prolong action unless picture-in-picture is
 * active, and queues one TIMER_SNACK_TICK per second. Each tick lowers the counter and rewrites
 * the snackbar text. The tick that reaches zero dismisses the snackbar, disconnects and closes the
 * activity. The prolong action removes the queued ticks and schedules the next timeout.
 */
package cz.renrotix.securitycamera.webrtc;

import unnamed.StringResources;
import cz.renrotix.securitycamera.R;

import android.os.Handler;
import android.os.Message;

import com.google.android.material.snackbar.SnackbarContentLayout;

import unnamed.AppConfig;
import unnamed.Log2;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

public class SessionTimeoutHandler implements Handler.Callback {
    final MonRtcDemoActivity owner;

    public SessionTimeoutHandler(MonRtcDemoActivity activity) {
        owner = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // session timeout reached, show the countdown
            case MonRtcDemoActivity.TIMER_SESSION_TIMEOUT: {
                Log2.rootTree.d("Session timeout, showing snackbar with countdown");
                // Drops any other queued timeout messages so only one countdown runs at a time.
                MonRtcDemoActivity.getTimerHandler(owner).removeMessages(msg.what);
                MonRtcDemoActivity.setTimeoutCounter(owner, AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS());
                if (!MonRtcDemoActivity.PipController.isInPiPModeFor(MonRtcDemoActivity.getPip(owner))) {
                    String minutesString = owner.getResources().getQuantityString(R.plurals.in_x_seconds, MonRtcDemoActivity.getTimeoutCounter(owner), MonRtcDemoActivity.getTimeoutCounter(owner));
                    MonRtcDemoActivity.setTimeoutSnackbar(owner, Snackbar.make(MonRtcDemoActivity.getCallFragment(owner).getSnackBarLayout(), owner.getString(StringResources.mon_rtc_snack_timeout, minutesString), Snackbar.LENGTH_INDEFINITE));
                    MonRtcDemoActivity.getTimeoutSnackbar(owner).setAction(owner.getString(StringResources.mon_rtc_snack_timeout_action), v -> {
                        //prolong the session when user clicks button
                        MonRtcDemoActivity.getTimerHandler(owner).removeMessages(MonRtcDemoActivity.TIMER_SNACK_TICK);
                        int minutes = MonRtcDemoActivity.getVideoDurationLimitFor(owner);
                        // The next timeout fires one warning period before the full limit; e.g. 10
                        // minutes and 30 warning seconds give (600 - 30) * 1000 = 570000 ms.
                        long prolongTimeMillis = (minutes * 60L - AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS()) * 1000L;
                        Log2.rootTree.d("Clicked to prolong session for another %d minutes", minutes);
                        MonRtcDemoActivity.getTimerHandler(owner).sendEmptyMessageDelayed(MonRtcDemoActivity.TIMER_SESSION_TIMEOUT, prolongTimeMillis);
                        if (MonRtcDemoActivity.getTimeoutSnackbar(owner) != null) {
                            MonRtcDemoActivity.getTimeoutSnackbar(owner).dismiss();
                        }
                    });
                    MonRtcDemoActivity.getTimeoutSnackbar(owner).show();
                }
                // one countdown tick per second
                for (int i = 0; i < MonRtcDemoActivity.getTimeoutCounter(owner); i++) {
                    MonRtcDemoActivity.getTimerHandler(owner).sendEmptyMessageDelayed(MonRtcDemoActivity.TIMER_SNACK_TICK, (i + 1) * 1000L);
                }
                break;
            }
            // countdown tick
            case MonRtcDemoActivity.TIMER_SNACK_TICK: {
                MonRtcDemoActivity.setTimeoutCounter(owner, MonRtcDemoActivity.getTimeoutCounter(owner) - 1);
                // The Nth tick takes the counter from 1 to 0 and ends the call; removing the ticks
                // in the prolong action is the only thing here that prevents this.
                if (MonRtcDemoActivity.getTimeoutCounter(owner) <= 0) {
                    Log2.rootTree.d("Finishing webrtc call due to timeout");
                    if (MonRtcDemoActivity.getTimeoutSnackbar(owner) != null) {
                        MonRtcDemoActivity.getTimeoutSnackbar(owner).dismiss();
                    }
                    MonRtcDemoActivity.disconnectFor(owner);
                    MonRtcDemoActivity.finishAndCloseFor(owner);
                    // Returns before the text update, since the snackbar is already dismissed.
                    return true;
                }
                if (!MonRtcDemoActivity.PipController.isInPiPModeFor(MonRtcDemoActivity.getPip(owner))) {
                    String minutesString = owner.getResources().getQuantityString(R.plurals.in_x_seconds, MonRtcDemoActivity.getTimeoutCounter(owner), MonRtcDemoActivity.getTimeoutCounter(owner));
                    if (MonRtcDemoActivity.getTimeoutSnackbar(owner) != null) {
                        Snackbar snackbar = MonRtcDemoActivity.getTimeoutSnackbar(owner);
                        String text = owner.getString(StringResources.mon_rtc_snack_timeout, minutesString);
                        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setText(text);
                    }
                }
                break;
            }
        }
        return true;
    }
}
