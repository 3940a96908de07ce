package unnamed;

/*
 * An interface that defines a method to be called when
 * the result of a checkbox dialog is known.
 */
public interface CheckBoxDialogListener {
    /*
     * Called when the result of a checkbox dialog is known.
     * @param id
     *   The id of the dialog.
     * @param which
     *   The button that the user clicked.
     * @param isChecked
     *   True if the checkbox was checked by the user when the
     *   button was clicked.
     */
    void onDialogWithCheckboxResult(int id, int which, boolean isChecked);
}
