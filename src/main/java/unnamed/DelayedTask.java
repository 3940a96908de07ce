/*
 * Pairs a Handler and a MessageBus callback with a dispatched flag that starts false.
 */
package unnamed;

import android.os.Handler;

public final class DelayedTask {
    public final Handler handler;
    public boolean dispatched;

    public final MessageBus callback;

    public DelayedTask(Handler handler, MessageBus callback) {
        this.handler = handler;
        this.callback = callback;
    }
}
