// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls.
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
