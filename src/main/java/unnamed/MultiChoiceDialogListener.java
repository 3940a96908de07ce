package unnamed;

/** Receives the values chosen in a FilterDialog shown with a request code. */
public interface MultiChoiceDialogListener {
    /**
     * The request code is the one the dialog was shown with.
     */
    void onDialogChooseMultiResult(int requestCode, int resultCode, String[] selectedValues);
}
