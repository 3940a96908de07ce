/*
 * Runs one of four call-activity steps, chosen by an int code, on whatever thread executes this
 * runnable.
 */
package unnamed;

import cz.renrotix.securitycamera.webrtc.MonRtcCallActivity;

public final class RtcCallActionRunnable implements Runnable {

    public final int action;
    public final MonRtcCallActivity activity;

    public RtcCallActionRunnable(MonRtcCallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        MonRtcCallActivity activity = this.activity;
        // Codes 0, 1 and 2 select connected-to-room, data-channel-ready and the connect tip; any
        // other value, negatives included, starts the receiver.
        switch (action) {
            case 0:
                MonRtcCallActivity.invokeConnectedToRoomInternal(activity);
                return;
            case 1:
                MonRtcCallActivity.invokeDataChannelReady(activity);
                return;
            case 2:
                MonRtcCallActivity.invokeShowTipOnConnect(activity);
                return;
            default:
                MonRtcCallActivity.startReceiverOnUi(activity);
                return;
        }
    }
}
