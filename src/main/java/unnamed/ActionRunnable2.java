/*
 * Binds a CamRtcCall to an integer kind so that one of three static CamRtcCall methods can be run
 * later through the Runnable interface.
 */
package unnamed;

// Runs one of the call's actions, chosen by kind
public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final CamRtcCall target;

    public ActionRunnable2(CamRtcCall camRtcCall, int i) {
        this.kind = i;
        this.target = camRtcCall;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        CamRtcCall camRtcCall = this.target;
        // Only kinds 0 and 1 map to named actions; every other value, negative ones included, runs
        // performFallbackAction.
        switch (i) {
            case 0:
                CamRtcCall.performPrimaryAction(camRtcCall);
                return;
            case 1:
                CamRtcCall.performSecondaryAction(camRtcCall);
                return;
            default:
                CamRtcCall.performFallbackAction(camRtcCall);
                return;
        }
    }
}
