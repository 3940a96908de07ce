package unnamed;

/**
 * Implemented by the activity that hosts tip pages (BaseTipFragment): the buttons of a tip page
 * report here.
 */
public interface TipButtonsListener {

    void onTipPrevClick();

    void onTipNextClick();

    /**
     * Called by the done button of a tip page.
     */
    void onTipDoneClick();
}
