package unnamed;

/** Receives the time chosen in a TimePickDialogFragment shown with a request code. */
public interface TimeSetListener {
    /**
     * rc is the request code given to TimePickDialogFragment.newInstance.
     */
    void onTimeSet(int rc, int hourOfDay, int minute);
}
