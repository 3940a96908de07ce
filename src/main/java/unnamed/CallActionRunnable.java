/*
 * Runnable that, when run, calls one of three static handlers of the record event handler class on
 * the stored target, picked by the which code.
 */
package unnamed;

import cz.renrotix.securitycamera.webrtc.MonRtcCallActivity$RecordEventHandler;

public final class CallActionRunnable implements Runnable
{
    public final int which;
    public final MonRtcCallActivity$RecordEventHandler target;

    public CallActionRunnable(MonRtcCallActivity$RecordEventHandler target, int which)
    {
        this.which = which;
        this.target = target;
    }

    @Override
    public final void run()
    {
        // Codes 0 and 1 pick the stopped and started handlers; any other value, negatives
        // included, falls to the prepared handler.
        switch (which)
        {
            case 0:
                MonRtcCallActivity$RecordEventHandler.handleStopped(target);
                break;
            case 1:
                MonRtcCallActivity$RecordEventHandler.handleStarted(target);
                break;
            default:
                MonRtcCallActivity$RecordEventHandler.handlePrepared(target);
                break;
        }
    }
}
