package unnamed;

/**
 * Implemented by an activity that hosts the list and information dialogs (BasicListDialog,
 * InfoDialog, ConfirmDialogFragment): the dialogs report the user's choice here with their
 * request code.
 */
public interface DialogHost extends OkCancelDialogListener {
    /**
     * dialogCode is the request code the dialog was opened with, so one host can tell its dialogs
     * apart.
     */
    void onBasicListDialogAction(int dialogCode, int selectedItem, int selectedKey, String itemValue);

    void onDialogOkResult(int requestCode);

    void onDialogListChooseSingleAction(int dialogCode, int code, int key);
}
