// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * An audio track. A sending track, once its peer connection is connected, gets the microphone
 * buffers its source's audio device module records and passes them to the remote track of the
 * other peer (silence while the track is disabled); a receiving track plays what it gets through
 * its peer connection's audio device module (silence while disabled).
 */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private final List<AudioTrack> remoteTracks = new CopyOnWriteArrayList<>();
    private final JavaAudioDeviceModule.SamplesReadyCallback sendStream = this::send;
    // The device that plays a received track (set for the receiving tracks of a peer connection).
    JavaAudioDeviceModule playout;

    /**
     * Here it takes an id and source; real WebRTC's constructor takes a native track pointer, with
     * tracks made through PeerConnectionFactory.createAudioTrack.
     */
    public AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() { return AUDIO_TRACK_KIND; }

    void linkRemote(AudioTrack remote) {
        if (remoteTracks.contains(remote)) return;
        remoteTracks.add(remote);
        if (remoteTracks.size() == 1 && source != null && source.audioDeviceModule != null) {
            source.audioDeviceModule.addSendStream(sendStream);
        }
    }

    void unlinkRemote(AudioTrack remote) {
        if (remoteTracks.remove(remote) && remoteTracks.isEmpty() && source != null && source.audioDeviceModule != null) {
            source.audioDeviceModule.removeSendStream(sendStream);
        }
    }

    private void send(JavaAudioDeviceModule.AudioSamples samples) {
        JavaAudioDeviceModule.AudioSamples sent = enabled() && state() == State.LIVE ? samples : silence(samples);
        for (AudioTrack remote : remoteTracks) remote.receive(sent);
    }

    private void receive(JavaAudioDeviceModule.AudioSamples samples) {
        if (playout != null && state() == State.LIVE) playout.playOut(enabled() ? samples : silence(samples));
    }

    private static JavaAudioDeviceModule.AudioSamples silence(JavaAudioDeviceModule.AudioSamples samples) {
        return new JavaAudioDeviceModule.AudioSamples(samples.getAudioFormat(), samples.getChannelCount(),
                samples.getSampleRate(), new byte[samples.getData().length]);
    }

    @Override
    public void dispose() {
        for (AudioTrack remote : remoteTracks) unlinkRemote(remote);
        super.dispose();
    }
}
