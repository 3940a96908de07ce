package unnamed;

/**
 * Callback for the outcome of a yes/no/cancel dialog, carrying the chosen result and the action
 * code.
 */
public interface YesNoCancelDialogListener {

	void onDialogYesNoCancelResult(int result, int action);

}
