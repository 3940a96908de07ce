/*
 * Defers one of two static ImagesPreviewFragment calls to whoever runs it: action 0 calls
 * enableSliderMove on the target, and any other value calls onSavingAnimationTick.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.ImagesPreviewFragment;

/**
 * Runs one of two {@link ImagesPreviewFragment} actions, selected by {@code action}.
 */
public final class ViewerRunnable implements Runnable {

    public final int action;
    public final ImagesPreviewFragment target;

    public ViewerRunnable(ImagesPreviewFragment target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ImagesPreviewFragment.enableSliderMove(target);
                break;
            // Every action other than 0, not only 1, ends up here.
            default:
                ImagesPreviewFragment.onSavingAnimationTick(target);
                break;
        }
    }
}
