/*
 * Reflects encoder events on the record button of the call activity's fragment, doing every update
 * on the UI thread through runOnUiThread. Prepare and start failures disable the button and log
 * the exception, and a start failure also shows a long error toast. A successful prepare enables
 * the button. Starting and stopping keep it enabled and set its image to the recording or idle
 * state, so the one button both starts and stops recording.
 */
package cz.renrotix.securitycamera.webrtc;

import unnamed.StringResources;

import android.widget.Toast;

import unnamed.Log2;
import unnamed.EncoderEventListener;

public class RecordEventHandler implements EncoderEventListener {
    final MonRtcCallActivity activity;

    public RecordEventHandler(MonRtcCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepareError(Exception e) {
        activity.runOnUiThread(() -> {
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonEnabled(false);
            Log2.rootTree.e(e, "Failed to prepare avc encoder");
        });
    }

    @Override
    public void onPrepared() {
        activity.runOnUiThread(() -> {
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonEnabled(true);
        });
    }

    @Override
    public void onStartError(Exception e) {
        activity.runOnUiThread(() -> {
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonEnabled(false);
            Toast.makeText(activity, StringResources.mon_rtc_record_error, Toast.LENGTH_LONG).show();
            Log2.rootTree.e(e, "Failed to start avc encoder");
        });
    }

    @Override
    public void onStarted() {
        activity.runOnUiThread(() -> {
            // The button is enabled again while recording, so the same button stops it.
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonEnabled(true);
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonImg(true);
        });
    }

    @Override
    public void onStopped() {
        activity.runOnUiThread(() -> {
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonEnabled(true);
            // Only the image differs from onStarted; the button stays enabled so recording can be
            // started again.
            MonRtcCallActivity.getCallFragment(activity).setRecordButtonImg(false);
        });
    }
}
