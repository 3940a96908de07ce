/*
 * Maps each AudioDeviceManager.AudioDevice constant's ordinal to a small case number: speaker
 * phone 1, wired headset 2, Bluetooth 3. Any other constant keeps 0 in the array, which is sized
 * to the enum's constant count.
 */
package cz.renrotix.securitycamera.webrtc;

/**
 * Maps audio devices to switch case numbers.
 */
public abstract class AudioDeviceSwitchMap {
    static final int[] $SwitchMap$cz$scamera$securitycamera$webrtc$RtcAudioDevices$AudioDevice = new int[AudioDeviceManager.AudioDevice.values().length];

    static {
        // Each slot is set in its own try, so a constant missing at run time only leaves its slot
        // at 0 and does not break class initialization.
        try {
            $SwitchMap$cz$scamera$securitycamera$webrtc$RtcAudioDevices$AudioDevice[AudioDeviceManager.AudioDevice.SPEAKER_PHONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$scamera$securitycamera$webrtc$RtcAudioDevices$AudioDevice[AudioDeviceManager.AudioDevice.WIRED_HEADSET.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$scamera$securitycamera$webrtc$RtcAudioDevices$AudioDevice[AudioDeviceManager.AudioDevice.BLUETOOTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
