/*
 * Listener for the video-camera pulse, the other half of the alternating help animation: once the
 * video pulse finishes, it waits 3000 ms and starts the still-camera pulse. It reaches the
 * fragment's views and animations through the fragment's static accessors.
 */
package unnamed;

import android.view.animation.Animation;

public class VideoCamAnimationListener implements Animation.AnimationListener {
    final AlertsHelpFragment fragment;

    public VideoCamAnimationListener(AlertsHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AlertsHelpFragment.getStillCamView(fragment).postDelayed(this::startStillCamAnimation, 3000L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void startStillCamAnimation() {
        AlertsHelpFragment.getStillCamView(fragment).startAnimation(AlertsHelpFragment.getStillCamAnimation(fragment));
    }

    /**
     * Starts the still pulse at once, with no delay.
     */
    public static void invokeEndAction(VideoCamAnimationListener listener) {
        listener.startStillCamAnimation();
    }
}
