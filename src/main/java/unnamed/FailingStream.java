/*
 * A client stream that fails at once. start reports the stored non-OK status to every tracer, then
 * closes the listener with that status, the stored progress and empty trailers. The short
 * constructor sets progress to PROCESSED.
 */
package unnamed;

public final class FailingStream extends BaseClientStream {
    public final RpcProgress progress;
    public final StreamTracer[] streamTracers;

    public boolean started;
    public final ConnectivityStatus status;

    public FailingStream(ConnectivityStatus connectivityStatus, StreamTracer[] tracers) {
        this(connectivityStatus, RpcProgress.PROCESSED, tracers);
    }

    @Override
    public final void describeTo(DescriptionBuilder builder) {
        builder.add(this.status, "error");
        builder.add(this.progress, "progress");
    }

    @Override
    public final void start(StreamListener listener) {
        // start may run only once; a second call fails the state check before any tracer or
        // listener is notified.
        Preconditions4.checkState(!this.started, "already started");
        this.started = true;
        for (StreamTracer tracer : this.streamTracers) {
            tracer.streamClosed(this.status);
        }
        Metadata trailers = new Metadata();
        listener.closed(this.status, this.progress, trailers);
    }

    public FailingStream(ConnectivityStatus clientTransportInfo, RpcProgress transportTracer, StreamTracer[] streamTracers) {
        // An OK status is rejected here, so every stream of this type closes with an error.
        Preconditions4.checkArgument(!clientTransportInfo.isOk(), "error must not be OK");
        this.status = clientTransportInfo;
        this.progress = transportTracer;
        this.streamTracers = streamTracers;
    }
}
