package unnamed;

/**
 * Callback for the outcome of a yes/no/cancel dialog, carrying the dialog's request code and the
 * chosen result.
 */
public interface YesNoCancelDialogListener {

	void onDialogYesNoCancelResult(int requestCode, int result);

}
