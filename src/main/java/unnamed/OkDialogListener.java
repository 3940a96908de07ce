package unnamed;

/** Receives the confirmation of a one-button InfoDialog shown with a request code. */
public interface OkDialogListener {
    /**
     * requestCode tells apart the dialogs that one host may show.
     */
    void onDialogOkResult(int requestCode);
}
