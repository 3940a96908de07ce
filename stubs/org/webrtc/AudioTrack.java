// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

/** An audio track (no audio engine here: it carries its enabled state and volume only). */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private volatile double volume = 1.0;

    public AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() { return AUDIO_TRACK_KIND; }

    public void setVolume(double volume) { this.volume = volume; }

    public double getVolume() { return volume; }
}
