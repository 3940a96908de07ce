/*
 * Inflates the live view control bar and forwards each button to the hosting activity, which is
 * also the CallControlsListener. The connected, recordEnabled and intercomEnabled flags are kept
 * in fields, so updateButtons and setRecordButtonEnabled may be called before the views exist.
 * onCreateView then applies the stored state. The intercom button reports press and release as
 * start and stop events rather than clicks.
 */
package cz.renrotix.securitycamera.webrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import unnamed.CallControlsListener;
import unnamed.DrawableIds;
import unnamed.LayoutRes;
import unnamed.ViewIds;

/**
 * Controls of a live view: hang up, info box, mute of the camera's sound, record, and the
 * push-to-talk intercom button (held down to talk). The hosting activity gets the actions through
 * {@link CallControlsListener}.
 */
public class CallFragment extends Fragment {
    private CallControlsListener callEvents;
    private View buttonsContainer;
    private ImageButton disconnectButton;
    private ImageButton infoButton;
    private ImageButton muteButton;
    private ImageButton recordButton;
    private ImageButton micButton;
    private ViewGroup snackBarLayout;
    /**
     * Last value given to updateButtons; false until the call connects.
     */
    private boolean connected;
    /**
     * Set by setRecordButtonEnabled. The record button is enabled only when both this flag and
     * connected are true.
     */
    private boolean recordEnabled;
    private boolean intercomEnabled;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement CallControlsListener; otherwise this cast throws
        // ClassCastException on attach.
        callEvents = (CallControlsListener) context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View controlView = inflater.inflate(LayoutRes.fragment_rtc_controls, container, false);
        buttonsContainer = controlView.findViewById(ViewIds.buttons_rtccall_container);
        disconnectButton = controlView.findViewById(ViewIds.button_rtccall_disconnect);
        infoButton = controlView.findViewById(ViewIds.button_rtccall_info);
        muteButton = controlView.findViewById(ViewIds.button_rtccall_mute);
        recordButton = controlView.findViewById(ViewIds.button_rtccall_record);
        micButton = controlView.findViewById(ViewIds.button_rtccall_mic);
        snackBarLayout = controlView.findViewById(ViewIds.rtccall_controls_snackbar);

        Bundle args = getArguments();
        // Read from the fragment arguments under a key of MonRtcCallActivity. Without arguments
        // the intercom button stays hidden.
        intercomEnabled = args != null && args.getBoolean(MonRtcCallActivity.EXTRA_INTERCOM_ENABLED, false);

        // This fragment never disables the hang-up button, so a call can be left in any state.
        disconnectButton.setOnClickListener(v -> callEvents.onCallHangUp());
        infoButton.setOnClickListener(v -> callEvents.onToggleInfo());
        muteButton.setOnClickListener(v -> callEvents.onToggleMute());
        recordButton.setOnClickListener(v -> callEvents.onToggleRecording());
        // A touch listener is used instead of a click listener, so holding the button keeps the
        // intercom open and releasing it closes it.
        micButton.setOnTouchListener((v, event) -> {
            // A disabled button ignores touches, so no start is sent before the call connects.
            if (!v.isEnabled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    callEvents.onIntercomStart();
                    // Consuming the down event is what makes the view receive the matching up or
                    // cancel event.
                    return true;
                case MotionEvent.ACTION_UP:
                // A cancel, for example when a parent takes over the gesture, stops talking just
                // as lifting the finger does, so the intercom is not left open.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    callEvents.onIntercomStop();
                    return true;
                default:
                    return false;
            }
        });
        // Applies any state that was set before the view was created.
        updateButtons(connected);
        return controlView;
    }

    /**
     * Buttons work only in a connected call; the intercom button is shown only when intercom is
     * allowed, and recording waits for setRecordButtonEnabled.
     */
    public void updateButtons(boolean connected) {
        this.connected = connected;
        // Before onCreateView the buttons are still null; the flags are kept and applied later.
        if (disconnectButton == null) return;
        infoButton.setEnabled(connected);
        muteButton.setEnabled(connected);
        micButton.setVisibility(intercomEnabled ? View.VISIBLE : View.GONE);
        micButton.setEnabled(connected);
        recordButton.setEnabled(connected && recordEnabled);
    }

    public void setButtonsVisibility(boolean visible) {
        if (buttonsContainer != null) {
            // INVISIBLE keeps the space the buttons take up, so hiding them does not move the rest
            // of the layout.
            buttonsContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setMuteButtonImg(AudioDeviceManager.AudioDevice device, boolean mute) {
        if (muteButton == null) return;
        int resId;
        // The icon follows the output device: headset icons, Bluetooth icons, or the speaker icons
        // for speakerphone, earpiece or NONE.
        if (device == AudioDeviceManager.AudioDevice.WIRED_HEADSET) {
            resId = mute ? DrawableIds.ic_headset_disabled : DrawableIds.ic_headset;
        } else if (device == AudioDeviceManager.AudioDevice.BLUETOOTH) {
            resId = mute ? DrawableIds.ic_bluetooth_audio_disabled : DrawableIds.ic_bluetooth_audio;
        } else {
            resId = mute ? DrawableIds.ic_speaker_off_svg : DrawableIds.ic_speaker_on_svg;
        }
        muteButton.setImageResource(resId);
    }

    public void setRecordButtonEnabled(boolean enabled) {
        recordEnabled = enabled;
        if (recordButton != null) {
            // Takes effect at once only while connected; otherwise it waits for
            // updateButtons(true).
            recordButton.setEnabled(connected && enabled);
        }
    }

    /** The record button shows a running recording as activated (highlighted). */
    public void setRecordButtonImg(boolean recording) {
        if (recordButton != null) {
            // The image is the same in both states; only the activated state changes.
            recordButton.setImageResource(DrawableIds.ic_record);
            recordButton.setActivated(recording);
        }
    }

    public void setRecordingOnUI(boolean recording) {
        setRecordButtonImg(recording);
    }

    public ViewGroup getSnackBarLayout() {
        // Null before onCreateView.
        return snackBarLayout;
    }
}
