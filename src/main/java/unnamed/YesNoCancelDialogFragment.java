/*
 * Shows a yes/no/cancel alert dialog and reports the user's choice, together with a caller-chosen
 * request code, to the hosting context when it implements YesNoCancelDialogListener. newInstance
 * packs the title, message, request code and optional button labels into the fragment arguments.
 * onAttach picks up the listener, and onCreateDialog reads the arguments back to build the dialog.
 * Dismissing the dialog without pressing a button also reports cancel.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class YesNoCancelDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_YES_BUTTON = "ARG_YES_BUTTON";
    private static final String ARG_NO_BUTTON = "ARG_NO_BUTTON";
    private static final String ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    private int requestCode;
    private YesNoCancelDialogListener mListener;

    public static YesNoCancelDialogFragment newInstance(int requestCode, String title, String message) {
        return newInstance(requestCode, title, message, null, null, null);
    }

    /**
     * Null labels are left out of the bundle, so onCreateDialog falls back to the yes, no and
     * cancel string resources, and the three-argument overload relies on this.
     */
    public static YesNoCancelDialogFragment newInstance(int requestCode, String title, String message, String yesButton, String noButton, String cancelButton) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        bundle.putInt(ARG_REQUEST_CODE, requestCode);
        if (yesButton != null)
            bundle.putString(ARG_YES_BUTTON, yesButton);
        if (noButton != null)
            bundle.putString(ARG_NO_BUTTON, noButton);
        if (cancelButton != null)
            bundle.putString(ARG_CANCEL_BUTTON, cancelButton);
        YesNoCancelDialogFragment yesNoCancelDialogFragment = new YesNoCancelDialogFragment();
        yesNoCancelDialogFragment.setArguments(bundle);
        return yesNoCancelDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the listener, it is cleared, and every button and
        // cancel callback then reports nothing.
        if (context instanceof YesNoCancelDialogListener) {
            mListener = (YesNoCancelDialogListener) context;
        } else {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String yesTxt = args.getString(ARG_YES_BUTTON);
        String noTxt = args.getString(ARG_NO_BUTTON);
        String cancelTxt = args.getString(ARG_CANCEL_BUTTON);

        if (yesTxt == null)
            yesTxt = getString(R.string.yes);
        if (noTxt == null)
            noTxt = getString(R.string.no);
        if (cancelTxt == null)
            cancelTxt = getString(R.string.cancel);

        // The request code comes from the arguments, defaulting to 0, and is kept in a field so
        // the click and cancel callbacks can report it.
        this.requestCode = args.getInt(ARG_REQUEST_CODE, 0);

        // results reported to the listener: -1 for yes, 1 for no, 0 for cancel
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setPositiveButton(yesTxt, (dialog, which) -> {
            if (this.mListener != null) {
                this.mListener.onDialogYesNoCancelResult(this.requestCode, DialogInterface.BUTTON_POSITIVE);
            }
        });
        dialogBuilder.setNegativeButton(noTxt, (dialog, which) -> {
            if (this.mListener != null) {
                // The literal 1 is used here rather than DialogInterface.BUTTON_NEGATIVE, which is
                // -2.
                this.mListener.onDialogYesNoCancelResult(this.requestCode, 1);
            }
        });
        // the cancel button, title and message go straight into the builder's parameters
        dialogBuilder.setNeutralButton(cancelTxt, (dialog, which) -> {
            if (this.mListener != null) {
                this.mListener.onDialogYesNoCancelResult(this.requestCode, 0);
            }
        });
        // Title and message are set only when given, so a null leaves the dialog without that
        // part.
        if (title != null)
            dialogBuilder.setTitle(title);
        if (message != null)
            dialogBuilder.setMessage(message);

        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or a touch outside the dialog reports 0, the same result as the cancel
        // button.
        Log2.rootTree.d("+++ dialog onCancel");
        if (this.mListener != null) {
            this.mListener.onDialogYesNoCancelResult(this.requestCode, 0);
        }
    }
}
