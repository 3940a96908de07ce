/*
 * A task run on the host's executor. It passes a connectivity status and a request body to the
 * owner's handler. Afterwards it finishes the host's dispatch and fires the detector's connected
 * or disconnected signal, depending on the status that was dispatched.
 */
package unnamed;

public final class LoginDispatchTask extends BaseTask {
    public final ConnectivityStatus request;

    public final RequestBody fallbackRequest;

    public final FrameScheduler owner;

    public LoginDispatchTask(FrameScheduler owner, ConnectivityStatus request, RequestBody fallbackRequest) {
        super(((DispatchHost) owner.host).executor, 1);
        this.owner = owner; this.request = request; this.fallbackRequest = fallbackRequest;
    }

    @Override
    public void runTask() {
        Tracer.reset();
        Tracer.begin();
        dispatch();
    }

    public void dispatch() {
        ConnectivityStatus target = request;
        RequestBody fallback = fallbackRequest;
        // A pending status on the owner overrides the one given at construction. In that case it
        // is paired with a new RequestBody instead of the stored fallback.
        ConnectivityStatus alternative = (ConnectivityStatus) owner.pendingStatus;
        if (alternative != null) {
            target = alternative;
            fallback = new RequestBody();
        }
        ((DispatchHost) owner.host).dispatching = true;
        // The cleanup is in finally, so the dispatch is finished and exactly one signal fires even
        // when the handler throws. The signal follows the target status, which may be the pending
        // one.
        try {
            ((RequestHandler) owner.handler).handle(target, fallback);
        }
        finally {
            ((DispatchHost) owner.host).finishDispatch();
            DuplicateDetector detector = ((DispatchHost) owner.host).detector;
            if (target.isConnected()) {
                ((Signal) detector.connectedSignal).fire();
            }
            else {
                ((Signal) detector.disconnectedSignal).fire();
            }
        }
    }
}
