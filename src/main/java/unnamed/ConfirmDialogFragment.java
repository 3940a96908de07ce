/*
 * Shows an OK/Cancel alert dialog built from arguments stored by newInstance, and reports the
 * user's choice to the hosting context when that context implements OkCancelDialogListener. The
 * request code travels in the arguments bundle, so it survives fragment recreation, and
 * onCreateDialog copies it into a field before any button can be clicked. OK reports -1 (the value
 * of Activity.RESULT_OK); Cancel and dismissal by back press or outside touch both report 0.
 * Missing button labels fall back to string resources.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_OK_BUTTON = "ARG_OK_BUTTON";
    private static final String ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    /**
     * Set on each attach and null when the host context doesn't implement the listener; in that
     * case every result is dropped.
     */
    private OkCancelDialogListener mListener;
    /**
     * Holds 0 until onCreateDialog reads it back from the arguments.
     */
    private int requestCode;

    /**
     * A null OK or Cancel label is left out of the bundle, which makes onCreateDialog substitute
     * the default resource string.
     */
    public static ConfirmDialogFragment newInstance(
            int requestCode, String title, String message, String okButton, String cancelButton) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        if (okButton != null) {
            args.putString(ARG_OK_BUTTON, okButton);
        }
        if (cancelButton != null) {
            args.putString(ARG_CANCEL_BUTTON, cancelButton);
        }
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes a null Cancel label, so the default Cancel string is shown.
     */
    public static ConfirmDialogFragment newInstance(
            int requestCode, String title, String message, String okButton) {
        return ConfirmDialogFragment.newInstance(requestCode, title, message, okButton, null);
    }

    /**
     * Passes a null OK label, so both buttons use the default strings.
     */
    public static ConfirmDialogFragment newInstance(
            int requestCode, String title, String message) {
        return ConfirmDialogFragment.newInstance(requestCode, title, message, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OkCancelDialogListener) {
            mListener = (OkCancelDialogListener) context;
        } else {
            mListener = null;
        }
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (mListener != null) {
            mListener.onDialogOkCancelResult(requestCode, -1);
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (mListener != null) {
            mListener.onDialogOkCancelResult(requestCode, 0);
        }
    }

    /**
     * Static bridges called from the button lambdas in onCreateDialog.
     */
    public static void dispatchNegativeClick(ConfirmDialogFragment fragment, DialogInterface dialog, int which) {
        fragment.onNegativeClicked(dialog, which);
    }

    public static void dispatchPositiveClick(ConfirmDialogFragment fragment, DialogInterface dialog, int which) {
        fragment.onPositiveClicked(dialog, which);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (mListener != null) {
            mListener.onDialogOkCancelResult(requestCode, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are null if the fragment was made with the plain constructor; an empty bundle
        // then gives no title, no message, default labels and request code 0.
        if (args == null) {
            args = new Bundle();
        }

        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);

        String okButton = args.getString(ARG_OK_BUTTON);
        if (okButton == null) {
            okButton = getString(StringResources.ok);
        }

        String cancelButton = args.getString(ARG_CANCEL_BUTTON);
        if (cancelButton == null) {
            cancelButton = getString(StringResources.cancel);
        }

        requestCode = args.getInt(ARG_REQUEST_CODE, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setPositiveButton(okButton, (dialog, which) -> dispatchPositiveClick(this, dialog, which));
        builder.setNegativeButton(cancelButton, (dialog, which) -> dispatchNegativeClick(this, dialog, which));
        // Title and message are only set when present, so an absent one leaves that area out of
        // the dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        return builder.create();
    }
}
