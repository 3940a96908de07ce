// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A data channel. Once its peer connection is connected it is paired with the matching channel of
 * the other peer: send() hands a copy of the data to that channel's observer on the signalling
 * thread (messages that arrive before an observer is registered wait for it).
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final int id;
    private final Init init;
    private volatile State state = State.CONNECTING;
    private Observer observer;
    private DataChannel remote;
    private final Deque<Buffer> pending = new ArrayDeque<>();
    // Bytes sent and received, read by PeerConnection.getStats.
    volatile long bytesSent;
    volatile long bytesReceived;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init != null ? init : new Init();
        // Stays at Init.id, so -1 unless the app set one; WebRTC gives a channel it negotiates
        // itself the id of its stream.
        this.id = this.init.id;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
        while (observer != null && !pending.isEmpty()) {
            final Buffer b = pending.poll();
            PeerConnectionFactory.signalingExecutor().execute(() -> observer.onMessage(b));
        }
    }

    public synchronized void unregisterObserver() {
        observer = null;
    }

    public String label() { return label; }

    public int id() { return id; }

    public State state() { return state; }

    /**
     * Always 0 here, and onBufferedAmountChange never fires; WebRTC reports the bytes queued but
     * not yet sent.
     */
    public long bufferedAmount() { return 0; }

    public void close() {
        DataChannel other;
        synchronized (this) {
            if (state == State.CLOSED) return;
            other = remote;
            remote = null;
        }
        // Goes straight to CLOSED with a single onStateChange, where WebRTC's channel passes
        // through CLOSING first.
        setState(State.CLOSED);
        if (other != null) other.remoteClosed();
    }

    private void remoteClosed() {
        synchronized (this) {
            remote = null;
        }
        setState(State.CLOSED);
    }

    public boolean send(Buffer buffer) {
        final DataChannel other;
        synchronized (this) {
            if (state != State.OPEN || remote == null) return false;
            other = remote;
        }
        ByteBuffer src = buffer.data.duplicate();
        ByteBuffer copy = ByteBuffer.allocate(src.remaining());
        copy.put(src);
        copy.flip();
        bytesSent += copy.remaining();
        final Buffer delivered = new Buffer(copy, buffer.binary);
        PeerConnectionFactory.signalingExecutor().execute(() -> other.receive(delivered));
        return true;
    }

    private void receive(Buffer buffer) {
        Observer o;
        synchronized (this) {
            if (state != State.OPEN) return;
            bytesReceived += buffer.data.remaining();
            o = observer;
            if (o == null) {
                pending.add(buffer);
                return;
            }
        }
        o.onMessage(buffer);
    }

    synchronized void pair(DataChannel other) {
        remote = other;
    }

    synchronized boolean isPaired() {
        return remote != null;
    }

    Init init() { return init; }

    void setState(State newState) {
        Observer o;
        synchronized (this) {
            if (state == newState) return;
            state = newState;
            o = observer;
        }
        if (o != null) {
            final Observer fo = o;
            PeerConnectionFactory.signalingExecutor().execute(fo::onStateChange);
        }
    }

    public void dispose() {
        close();
        unregisterObserver();
    }
}
