/*
 * Shows an AlertDialog holding one digits-only, masked EditText, with an optional title and
 * message taken from the arguments that newInstance stores. The listener is captured in onAttach
 * only when the context implements PinResultListener. OK reports the typed text with RESULT_OK;
 * Cancel and dismissal by back or outside touch report RESULT_CANCELED with a null PIN.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog asking for a new numeric PIN. The PIN is reported with the request code to the attaching
 * context when it implements PinResultListener.
 */
public class PinDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    /**
     * Null when the attaching context does not implement the interface; the callbacks then report
     * nothing.
     */
    private PinResultListener mListener;
    private int requestCode;

    public static PinDialogFragment newInstance(int requestCode, String title, String message) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        // Keys are written only for non-null values; onCreateDialog skips the title or message
        // when its key is absent.
        if (title != null) args.putString(ARG_TITLE, title);
        if (message != null) args.putString(ARG_MESSAGE, message);
        PinDialogFragment fragment = new PinDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (context instanceof PinResultListener) ? (PinResultListener) context : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDialogPinResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Set here so the button and cancel callbacks report it; defaults to 0 when the key is
        // missing.
        requestCode = args.getInt(ARG_REQUEST_CODE, 0);
        final EditText pinEdit = new EditText(requireActivity());
        // Number class combined with the password variation gives a digit keyboard and masked
        // input.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString(ARG_TITLE) != null) builder.setTitle(args.getString(ARG_TITLE));
        if (args.getString(ARG_MESSAGE) != null) builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setView(pinEdit);
        builder.setPositiveButton(StringResources.ok, (d, w) -> {
            if (mListener != null) {
                // An empty field gives an empty string rather than null, so the receiver tells an
                // empty OK from a cancel by the result code.
                mListener.onDialogPinResult(requestCode, Activity.RESULT_OK, pinEdit.getText().toString());
            }
        });
        builder.setNegativeButton(StringResources.cancel, (d, w) -> {
            if (mListener != null) {
                mListener.onDialogPinResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
        return builder.create();
    }
}
