/*
 * Shows a confirmation dialog with a message, a checkbox and up to two buttons, and reports the
 * outcome to the hosting context when that context implements CheckBoxDialogListener. newInstance
 * packs every setting into the fragment arguments, and onCreateDialog reads them back to build an
 * AlertDialog from the dialog_with_checkbox layout. Each result carries the request code stored in
 * the arguments, a button code and the checkbox state: BUTTON_POSITIVE for the positive button, 0
 * for the negative button or a cancel. When a "checked" label is supplied, the positive button's
 * text follows the checkbox as it is toggled.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class CheckBoxDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_CHECKBOX_MESSAGE = "ARG_CHECKBOX_MESSAGE";
    private static final String ARG_CHECKBOX_CHECKED = "ARG_CHECKBOX_CHECKED";
    private static final String ARG_OK_BUTTON = "ARG_OK_BUTTON";
    private static final String ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON";
    private static final String ARG_OK_BUTTON_CHECKED = "ARG_CANCEL_BUTTON_CHECKED";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    /**
     * Read from the arguments in onCreateDialog, which runs before any button can be clicked or
     * the dialog cancelled, so results carry the caller's code rather than the field default of 0.
     */
    private int requestCode;
    /**
     * Set only in onAttach; stays null when the host context does not implement the listener, and
     * every callback then does nothing.
     */
    private CheckBoxDialogListener mListener;
    /**
     * Kept as a field so the button listeners can read its checked state at click time.
     */
    private CheckBox checkBox;

    public static CheckBoxDialogFragment newInstance(
            int requestCode,
            String title,
            String message,
            String checkBoxMessage,
            boolean checkBoxChecked,
            String okButtonText,
            String cancelButtonText,
            String cancelButtonTextChecked) {
        // Null title, button and checked-label values are left out of the bundle rather than
        // stored, so onCreateDialog falls back to its defaults: no title, the StringResources.ok
        // text, no negative button, and a label that never changes.
        Bundle args = new Bundle();
        if (title != null)
            args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CHECKBOX_MESSAGE, checkBoxMessage);
        if (okButtonText != null)
            args.putString(ARG_OK_BUTTON, okButtonText);
        if (cancelButtonText != null)
            args.putString(ARG_CANCEL_BUTTON, cancelButtonText);
        if (cancelButtonTextChecked != null)
            args.putString(ARG_OK_BUTTON_CHECKED, cancelButtonTextChecked);
        args.putBoolean(ARG_CHECKBOX_CHECKED, checkBoxChecked);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        CheckBoxDialogFragment fragment = new CheckBoxDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the attaching context is checked, so a listener elsewhere (for example a parent
        // fragment) is never notified.
        if (context instanceof CheckBoxDialogListener)
            mListener = (CheckBoxDialogListener) context;
        else
            mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-press or outside-touch cancel reports button 0 with unchecked, whatever the
        // checkbox shows.
        if (mListener != null)
            mListener.onDialogWithCheckboxResult(requestCode, 0, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String title = args.getString(ARG_TITLE);
        final String message = args.getString(ARG_MESSAGE);
        final String checkBoxMessage = args.getString(ARG_CHECKBOX_MESSAGE);
        final boolean checkBoxChecked = args.getBoolean(ARG_CHECKBOX_CHECKED);
        // The default label is resolved here because newInstance omits the key when okButtonText
        // is null.
        final String okText = args.getString(ARG_OK_BUTTON, getString(StringResources.ok));
        final String cancelText = args.getString(ARG_CANCEL_BUTTON);
        final String cancelTextChecked = args.getString(ARG_OK_BUTTON_CHECKED);
        requestCode = args.getInt(ARG_REQUEST_CODE, 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View view = requireActivity().getLayoutInflater().inflate(LayoutRes.dialog_with_checkbox, null);
        if (title != null)
            builder.setTitle(title);
        final TextView dialogMessage = view.findViewById(ViewIds.dialogMessage);
        if (dialogMessage != null)
            dialogMessage.setText(message);
        checkBox = view.findViewById(ViewIds.dialogCheckbox);
        if (checkBox != null) {
            checkBox.setText(checkBoxMessage);
            checkBox.setChecked(checkBoxChecked);
            // Without a checked label the positive text stays fixed, so no toggle listener is
            // installed.
            if (cancelTextChecked != null) {
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    // getDialog can be null if the box changes before the dialog exists; the
                    // button label is then left alone.
                    final AlertDialog dlg = (AlertDialog) getDialog();
                    if (dlg != null) {
                        Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setText(checked ? cancelTextChecked : okText);
                    }
                });
            }
        }
        builder.setView(view);

        String okButton = checkBoxChecked && cancelTextChecked != null ? cancelTextChecked : okText;
        builder.setPositiveButton(okButton, okListener);
        if (cancelText != null)
            builder.setNegativeButton(cancelText, cancelListener);
        return builder.create();
    }

    /**
     * Created with the instance, but reads mListener, requestCode and checkBox only when clicked,
     * after onAttach and onCreateDialog have set them.
     */
    private final DialogInterface.OnClickListener okListener = (dialog, which) -> {
        if (mListener != null)
            mListener.onDialogWithCheckboxResult(requestCode, DialogInterface.BUTTON_POSITIVE, checkBox.isChecked());
    };

    /**
     * Unlike onCancel, the negative button reports the checkbox's current state along with button
     * 0.
     */
    private final DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
        if (mListener != null)
            mListener.onDialogWithCheckboxResult(requestCode, 0, checkBox.isChecked());
    };
}
