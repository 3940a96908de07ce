package unnamed;

/** Receives the result of a NumberPickerDialogFragment shown with a request code. */
public interface NumberPickerListener {
    /**
     * rc is the request code. result is the picked number, and it is sent on cancel too.
     */
    void onDialogNumberPickerResult(int rc, int resultCode, int result);
}
