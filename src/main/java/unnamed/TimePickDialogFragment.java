/*
 * Builds a TimePickerDialog from the arguments that newInstance stores in the fragment's Bundle,
 * so they are still there when the fragment is recreated. When the user sets a time, the hour,
 * minute and request code go to the attached context if it is a TimeSetListener.
 */
package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

/**
 * Time picker dialog. The chosen time is reported with the request code to the attaching context
 * when it implements TimeSetListener.
 */
public class TimePickDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_HOUR = "ARG_HOUR";
    private static final String ARG_MINUTE = "ARG_MINUTE";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    private TimeSetListener mListener;

    public static TimePickDialogFragment newInstance(int requestCode, String title, int hourOfDay, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        // A null title is left out, so onCreateDialog keeps the dialog's default title.
        if (title != null) args.putString(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        TimePickDialogFragment fragment = new TimePickDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves the listener null, and a chosen time is then dropped.
        mListener = (context instanceof TimeSetListener) ? (TimeSetListener) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Captured by the callback below; it reads 0 if the argument is missing.
        final int requestCode = args.getInt(ARG_REQUEST_CODE, 0);
        // Whether the picker shows 12 or 24 hours follows the device setting.
        TimePickerDialog dialog = new TimePickerDialog(requireActivity(), (view, hourOfDay, minute) -> {
            if (mListener != null) {
                mListener.onTimeSet(requestCode, hourOfDay, minute);
            }
        }, args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(requireActivity()));
        if (args.getString(ARG_TITLE) != null) dialog.setTitle(args.getString(ARG_TITLE));
        return dialog;
    }
}
