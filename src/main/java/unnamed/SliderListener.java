package unnamed;

/** Events of the unlock slider (SliderUnlockBar). */
public interface SliderListener {
    /**
     * Reports whether the slider is ready.
     */
    void onSliderReady(boolean isReady);

    /**
     * Called when the slide is completed.
     */
    void onSliderDone();
}
