/*
 * When run, takes one entry from the host callback's pending queue, or null if that queue is
 * empty, builds a request from it and sends it under code 1006 with a BundleSender carrying the
 * stored flags, offset and length.
 */
package unnamed;

public final class ResultPoster implements Runnable {
    public final DelayedTask host;
    public final int flags;
    public final long offset;
    public final long length;

    public ResultPoster(DelayedTask host, int flags, long offset, long length) {
        this.host = host;
        this.flags = flags;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final void run() {
        MessageBus callback = host.callback;
        PendingQueue queue = callback.pendingQueue;
        ReusableEntry entry = ((RegularSet) queue.entries).isEmpty() ? null : ((ReusableEntry) Lists.pick((RegularSet) queue.entries));
        Request request = callback.createRequest(entry);
        callback.send(request, 1006, new BundleSender(request, this.flags, this.offset, this.length));
    }
}
