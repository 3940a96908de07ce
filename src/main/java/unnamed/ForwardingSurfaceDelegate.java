/*
 * Node in a chain of delegates set up through handleMessage. Frame-rendered events go to the
 * attached output listener, while release and detach travel down the chain of next delegates.
 */
package unnamed;

import android.media.MediaFormat;

public final class ForwardingSurfaceDelegate implements FrameMetadataListener, MessageTarget {
    public FrameMetadataListener outputDelegate;
    public ForwardingSurfaceDelegate nextDelegate;

    @Override
    public final void handleMessage(final int messageType, final Object o) {
        // Type 7 sets the output listener and type 8 the next delegate, each cast without a check,
        // so a payload of the wrong type throws. Type 10000 with a payload only logs an error, and
        // all other types are ignored.
        switch (messageType) {
            default: {
                if (messageType == 10000 && o != null) {
                    Log2.rootTree.e("Error");
                }
                return;
            }
            case 8: {
                this.nextDelegate = (ForwardingSurfaceDelegate)o;
                return;
            }
            case 7: {
                this.outputDelegate = (FrameMetadataListener)o;
                return;
            }
        }
    }

    @Override
    public final void onFrameRendered(final long time, final long releaseTime, final VideoSize videoSize, final MediaFormat mediaFormat) {
        FrameMetadataListener outputDelegate = this.outputDelegate;
        if (outputDelegate != null) {
            outputDelegate.onFrameRendered(time, releaseTime, videoSize, mediaFormat);
        }
    }

    /**
     * Holds nothing of its own, so it only passes the call on, recursively reaching the end of the
     * chain.
     */
    public final void release() {
        final ForwardingSurfaceDelegate nextDelegate = this.nextDelegate;
        if (nextDelegate != null) {
            nextDelegate.release();
        }
    }

    public final void onDetach() {
        final ForwardingSurfaceDelegate nextDelegate = this.nextDelegate;
        if (nextDelegate != null) {
            nextDelegate.onDetach();
        }
    }
}
