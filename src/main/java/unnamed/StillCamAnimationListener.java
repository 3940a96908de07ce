/*
 * Listener for the still-camera pulse that keeps the help animation alternating: once the still
 * pulse finishes, it waits 3000 ms and starts the video-camera pulse. It reaches the fragment's
 * views and animations through the fragment's static accessors.
 */
package unnamed;

import android.view.animation.Animation;

public class StillCamAnimationListener implements Animation.AnimationListener {
    final AlertsHelpFragment fragment;

    public StillCamAnimationListener(AlertsHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AlertsHelpFragment.getVideoCamView(fragment).postDelayed(this::startVideoAnimation, 3000L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void startVideoAnimation() {
        AlertsHelpFragment.getVideoCamView(fragment).startAnimation(AlertsHelpFragment.getVideoCamAnimation(fragment));
    }

    /**
     * Starts the video pulse at once, with no delay.
     */
    public static void invokeEndAction(StillCamAnimationListener listener) {
        listener.startVideoAnimation();
    }
}
