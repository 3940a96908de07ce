// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<VideoTrack> preservedVideoTracks = new ArrayList<>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }

    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }

    public boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }

    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }

    public String getId() { return id; }

    /**
     * Tracks are not disposed here, unlike in WebRTC's dispose.
     */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
