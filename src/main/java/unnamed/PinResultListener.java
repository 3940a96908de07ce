package unnamed;

/** Receives the result of a PinDialogFragment shown with a request code. */
public interface PinResultListener {
    /**
     * From PinDialogFragment, newPin is null on cancel and may be empty on OK.
     */
    void onDialogPinResult(int rc, int resultCode, String newPin);
}
