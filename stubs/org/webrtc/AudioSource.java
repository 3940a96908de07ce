// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

/** An audio source: the microphone as its factory's audio device module records it. */
public class AudioSource extends MediaSource {
    final MediaConstraints constraints;
    final JavaAudioDeviceModule audioDeviceModule;

    /**
     * Real WebRTC's constructor takes a native pointer.
     */
    AudioSource(MediaConstraints constraints, JavaAudioDeviceModule audioDeviceModule) {
        this.constraints = constraints;
        this.audioDeviceModule = audioDeviceModule;
    }
}
