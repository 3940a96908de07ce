/*
 * Relays a boolean change to one of two targets, chosen by kind at construction. Kind 0 treats the
 * target as a ViewHost and posts the value as message 1 on its handler. Any other kind treats it
 * as an ActionGate: true blocks the gate and cancels the runner's queued task; false unblocks it
 * and reschedules the runner if work is pending.
 */
package unnamed;

import android.os.Handler;

public final class ForwardingCallback implements BooleanListener {
    public final int kind;
    public final Object target;

    public ForwardingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onValueChanged(boolean booleanValue) {
        switch (this.kind) {
            case 0:
                ViewHost viewHost = (ViewHost) this.target;
                Handler handler = viewHost.handler;
                // Posting through the handler moves handling onto that handler's thread; the
                // Boolean travels as the message object.
                handler.sendMessage(handler.obtainMessage(1, Boolean.valueOf(booleanValue)));
                return;
            default:
                ActionGate actionGate = (ActionGate) target;
                if (booleanValue) {
                    actionGate.blocked = true;
                    ScheduledRunner runner = ((ActionGate) target).runner;
                    // Removing the queued task stops an already scheduled run from firing while
                    // the gate is blocked.
                    runner.handler.removeCallbacks(runner.task);
                    return;
                }
                actionGate.blocked = false;
                ActionGate actionGate2 = (ActionGate) target;
                // Example: a false arriving with pendingCount 2 schedules the runner once; with
                // pendingCount 0 nothing is scheduled.
                if (actionGate2.pendingCount > 0 && !actionGate2.blocked) {
                    actionGate2.runner.schedule();
                    return;
                }
                return;
        }
    }
}
