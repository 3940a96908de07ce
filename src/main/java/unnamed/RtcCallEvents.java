package unnamed;

/**
 * Tells the owner of an RTC call that the call is over, with the disconnection reason.
 */
public interface RtcCallEvents {
    /**
     * Runs when the call is over; reason tells why it disconnected.
     */
    void onRtcCallDone(int reason);
}
