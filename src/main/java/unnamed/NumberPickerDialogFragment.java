/*
 * Builds an AlertDialog around an inflated number picker whose title, message, starting value and
 * bounds come from the argument Bundle written by newInstance. The listener is captured in
 * onAttach only when the context implements NumberPickerListener. OK, Cancel and dismissal by back
 * or outside touch each report the request code, a result code and the picker value. Nothing is
 * reported when there is no listener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog with a number picker. The chosen number is reported with the request code to the
 * attaching context when it implements NumberPickerListener.
 */
public class NumberPickerDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_VALUE = "ARG_VALUE";
    private static final String ARG_MIN = "ARG_MIN";
    private static final String ARG_MAX = "ARG_MAX";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    /**
     * Null when the attaching context does not implement the interface; every callback checks for
     * this before reporting.
     */
    private NumberPickerListener mListener;
    private NumberPicker picker;
    /**
     * Read from the arguments in onCreateDialog, so it is set before any button or cancel callback
     * can fire.
     */
    private int requestCode;

    public static NumberPickerDialogFragment newInstance(int requestCode, String title, String message,
                                                         int value, int min, int max) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        // Title and message are stored only when non-null; onCreateDialog treats a missing key as
        // "no title" or "no message".
        if (title != null) args.putString(ARG_TITLE, title);
        if (message != null) args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_VALUE, value);
        args.putInt(ARG_MIN, min);
        args.putInt(ARG_MAX, max);
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (context instanceof NumberPickerListener) ? (NumberPickerListener) context : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            // The picker is null if a cancel arrives before the dialog was built; 0 is reported
            // then.
            mListener.onDialogNumberPickerResult(requestCode, Activity.RESULT_CANCELED, picker != null ? picker.getValue() : 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        requestCode = args.getInt(ARG_REQUEST_CODE, 0);
        View view = requireActivity().getLayoutInflater().inflate(LayoutRes.dialog_number_picker, null);
        TextView message = view.findViewById(ViewIds.dialogMessage);
        if (message != null) {
            message.setText(args.getString(ARG_MESSAGE));
            // The message view is hidden when no message was given, so it takes no space.
            message.setVisibility(args.getString(ARG_MESSAGE) != null ? View.VISIBLE : View.GONE);
        }
        picker = view.findViewById(ViewIds.dialogNumberPicker);
        picker.setMinValue(args.getInt(ARG_MIN));
        picker.setMaxValue(args.getInt(ARG_MAX));
        picker.setValue(args.getInt(ARG_VALUE));
        // Without wrapping, scrolling stops at min and max instead of jumping to the other end.
        picker.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString(ARG_TITLE) != null) builder.setTitle(args.getString(ARG_TITLE));
        builder.setView(view);
        builder.setPositiveButton(StringResources.ok, (d, w) -> {
            if (mListener != null) {
                // Clearing focus first commits a number typed into the picker's text field, so
                // getValue returns it rather than the previous value.
                picker.clearFocus();
                mListener.onDialogNumberPickerResult(requestCode, Activity.RESULT_OK, picker.getValue());
            }
        });
        builder.setNegativeButton(StringResources.cancel, (d, w) -> {
            if (mListener != null) {
                mListener.onDialogNumberPickerResult(requestCode, Activity.RESULT_CANCELED, picker.getValue());
            }
        });
        return builder.create();
    }
}
