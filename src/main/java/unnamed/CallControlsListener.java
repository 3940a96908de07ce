/*
 * Receives actions from call controls, such as ending the call, changing capture size and frame
 * rate, or toggling states.
 */
package unnamed;

public interface CallControlsListener {
    void onCallHangUp();

    void onCaptureFormatChange(int width, int height, int frameRate);

    void onIntercomStart();

    void onIntercomStop();

    void onSwitchCamera();

    void onToggleInfo();

    void onToggleMute();

    void onToggleRecording();
}
