package unnamed;

/**
 * Events of a HelpFragment to the activity that hosts it.
 */
public interface HelpListener {
    /**
     * Calls from the fragment; the host activity does the handling.
     */
    void onHelpFragmentSystemBarsRequest();

    void onHelpFragmentResult(int requestCode, int result);
}
