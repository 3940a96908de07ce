/*
 * Frame listener that passes each frame's timestamps, video size and format to two listeners in a
 * fixed order, firstListener and then secondListener.
 */
package unnamed;

import android.media.MediaFormat;

public final class CompositeFrameListener implements FrameListener {
	public final FrameHandler secondListener;
	public final FrameListener firstListener;

	public CompositeFrameListener(FrameHandler secondListener, FrameListener firstListener) {
		this.secondListener = secondListener;
		this.firstListener = firstListener;
	}

	@Override
	public final void onFrame(long presentationTimeUs, long releaseTimeNs, VideoSize videoSize, MediaFormat mediaFormat) {
		// If this call throws, the second listener is not called for that frame.
		this.firstListener.onFrame(presentationTimeUs, releaseTimeNs, videoSize, mediaFormat);
		this.secondListener.onFrame(presentationTimeUs, releaseTimeNs, videoSize, mediaFormat);
	}
}
