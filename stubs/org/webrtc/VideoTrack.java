// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track: frames from its VideoSource go to its sinks and, once its peer connection is
 * connected, to the remote track of the other peer (whose sinks then get them).
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> remoteTracks = new CopyOnWriteArrayList<>();
    private final VideoSource source;
    // Counters read by PeerConnection.getStats.
    volatile long frames;
    volatile long bytes;
    volatile int lastWidth;
    volatile int lastHeight;

    public VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) source.addTrack(this);
    }

    @Override
    public String kind() { return VIDEO_TRACK_KIND; }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void linkRemote(VideoTrack remote) {
        if (!remoteTracks.contains(remote)) remoteTracks.add(remote);
    }

    void unlinkRemote(VideoTrack remote) {
        remoteTracks.remove(remote);
    }

    void deliver(VideoFrame frame) {
        if (!enabled() || state() == State.ENDED) return;
        frames++;
        lastWidth = frame.getRotatedWidth();
        lastHeight = frame.getRotatedHeight();
        bytes += (long) frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (VideoTrack remote : remoteTracks) remote.deliver(frame);
    }

    @Override
    public void dispose() {
        if (source != null) source.removeTrack(this);
        sinks.clear();
        remoteTracks.clear();
        super.dispose();
    }
}
