/*
 * A Runnable that forwards to one of three static DemoRecordEventHandler methods on the stored
 * handler. The caseIndex fixed at construction picks the method.
 */
package unnamed;

import cz.renrotix.securitycamera.webrtc.MonRtcDemoActivity.DemoRecordEventHandler;

public final class RtcDemoRunnable implements Runnable {
    public final int caseIndex;
    public final DemoRecordEventHandler target;

    public RtcDemoRunnable(DemoRecordEventHandler target, int caseIndex)
    {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run()
    {
        int caseIndex = this.caseIndex;
        DemoRecordEventHandler caller;
        caller = this.target;

        // 0 calls handleStopped and 1 calls handleStarted. Any other value, such as 2 or -1, calls
        // handlePrepared.
        switch (caseIndex) {
            case 0: {
                DemoRecordEventHandler.handleStopped(caller);
                return;
            }
            case 1: {
                DemoRecordEventHandler.handleStarted(caller);
                return;
            }
            default: {
                DemoRecordEventHandler.handlePrepared(caller);
                return;
            }
        }
    }

}
