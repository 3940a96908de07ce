package cz.renrotix.securitycamera.webrtc;

/**
 * Told by AudioDeviceManager each time the selected audio device changes.
 */
public interface AudioDeviceCallback {
    /**
     * Called only when the newly chosen device differs from the previous one.
     */
    void onAudioDeviceChanged(AudioDeviceManager.AudioDevice selectedAudioDevice);
}
