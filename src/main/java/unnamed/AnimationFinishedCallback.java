package unnamed;

/**
 * Called when an alert removal animation of a preview (images or videos) has finished.
 */
public interface AnimationFinishedCallback {
    /**
     * Called after the removal animation has ended, not when the removal is requested.
     */
    void onAnimationFinished();
}
