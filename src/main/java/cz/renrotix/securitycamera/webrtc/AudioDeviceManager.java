/*
 * Routes audio for a live view to a wired headset, Bluetooth or the speakerphone. start saves the
 * current AudioManager mode, speakerphone and mute state, enters communication mode and listens
 * for headset plug broadcasts. Each broadcast re-runs updateAudioDeviceState, which switches the
 * speakerphone and tells the callback when the choice changes. stop unregisters the receiver and
 * restores the saved state.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import unnamed.Log2;

/**
 * Audio routing of a live view: while started it keeps the audio mode for voice communication and
 * plays to the wired headset when one is plugged in, else to a Bluetooth headset when its SCO link
 * is on, else to the speakerphone. The previous audio state is restored on stop.
 */
public class AudioDeviceManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    private final Context appContext;
    private final AudioManager audioManager;
    private AudioDeviceCallback callback;
    private boolean running;
    /**
     * MODE_INVALID until start reads the real mode.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private boolean hasWiredHeadset;
    /**
     * NONE while stopped. updateAudioDeviceState never picks NONE, so the first update after start
     * always reaches the callback.
     */
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;

    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // state 1 = plugged in, 0 = unplugged
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            Log2.rootTree.d("Wired headset plugged: %s", hasWiredHeadset);
            updateAudioDeviceState();
        }
    };

    private AudioDeviceManager(Context context) {
        // The application context keeps the receiver and the system service from holding on to an
        // activity.
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    @SuppressWarnings("deprecation")
    public void start(AudioDeviceCallback audioDeviceCallback) {
        // A second start is ignored without replacing the callback or the saved state, so stop
        // still restores the state from before the first start.
        if (running) {
            Log2.rootTree.e("AudioDeviceManager is already active");
            return;
        }
        running = true;
        callback = audioDeviceCallback;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // The headset state is read here so the first update can choose a device without waiting
        // for a broadcast.
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The microphone is unmuted so the call can capture sound; the old mute state comes back
        // on stop.
        audioManager.setMicrophoneMute(false);
        ContextCompat.registerReceiver(appContext, wiredHeadsetReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG), ContextCompat.RECEIVER_EXPORTED);
        // Picks the first device at once and reports it to the callback.
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // The receiver is unregistered first, so no late broadcast changes the speakerphone after
        // it has been restored.
        appContext.unregisterReceiver(wiredHeadsetReceiver);
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        selectedAudioDevice = AudioDevice.NONE;
        // Dropping the callback stops events from reaching a listener that may be gone.
        callback = null;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    @SuppressWarnings("deprecation")
    private void updateAudioDeviceState() {
        final AudioDevice newDevice;
        // Priority: a plugged wired headset wins, then an active Bluetooth SCO link, then the
        // speakerphone.
        if (hasWiredHeadset) {
            newDevice = AudioDevice.WIRED_HEADSET;
        } else if (audioManager.isBluetoothScoOn()) {
            newDevice = AudioDevice.BLUETOOTH;
        } else {
            newDevice = AudioDevice.SPEAKER_PHONE;
        }
        // The speakerphone is set on every update, even when the device is unchanged.
        audioManager.setSpeakerphoneOn(newDevice == AudioDevice.SPEAKER_PHONE);
        if (newDevice != selectedAudioDevice) {
            selectedAudioDevice = newDevice;
            Log2.rootTree.d("Selected audio device: %s", newDevice);
            if (callback != null) {
                callback.onAudioDeviceChanged(newDevice);
            }
        }
    }
}
