/*
 * Turns encoder lifecycle events into record-button changes on the demo activity's call fragment.
 * Each callback posts its work to the UI thread with runOnUiThread, because views may only be
 * changed there. Both error callbacks disable the button and log the exception, and a start
 * failure also shows a long toast. Prepared, started and stopped enable the button, and started
 * and stopped switch its image between the recording and idle states.
 */
package cz.renrotix.securitycamera.webrtc;

import unnamed.StringResources;

import android.widget.Toast;

import unnamed.Log2;
import unnamed.EncoderEventListener;

public class DemoRecordEventHandler implements EncoderEventListener {
    final MonRtcDemoActivity activity;

    public DemoRecordEventHandler(MonRtcDemoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepareError(Exception e) {
        activity.runOnUiThread(() -> {
            // A failed prepare leaves recording disabled; only a later onPrepared enables the
            // button again.
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonEnabled(false);
            Log2.rootTree.e(e, "Failed to prepare avc encoder");
        });
    }

    @Override
    public void onPrepared() {
        activity.runOnUiThread(() -> {
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonEnabled(true);
        });
    }

    @Override
    public void onStartError(Exception e) {
        activity.runOnUiThread(() -> {
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonEnabled(false);
            Toast.makeText(activity, StringResources.mon_rtc_record_error, Toast.LENGTH_LONG).show();
            Log2.rootTree.e(e, "Failed to start avc encoder");
        });
    }

    @Override
    public void onStarted() {
        activity.runOnUiThread(() -> {
            // As on the call screen, the button stays enabled during recording, so the user can
            // stop it from the button.
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonEnabled(true);
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonImg(true);
        });
    }

    @Override
    public void onStopped() {
        activity.runOnUiThread(() -> {
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonEnabled(true);
            MonRtcDemoActivity.getCallFragment(activity).setRecordButtonImg(false);
        });
    }
}
