/*
 * Builds an AlertDialog from the arguments stored by one of two factory methods, and the presence
 * of the values array decides which list mode is shown. The host is taken in onAttach, and each
 * tap or cancel is reported to it with the request code. In items mode the window gravity is also
 * applied, and cancelling reports position 0. In single choice mode a tap reports the index and
 * closes the dialog, while a cancel reports nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * List dialog of the alerts screens. Either a list of items, each with a string value, reporting
 * DialogHost.onBasicListDialogAction(code, position, 0, value), or a single choice list with the
 * checked index, reporting DialogHost.onDialogListChooseSingleAction(code, position, index).
 * Positions are counted from 1; cancelling reports position 0.
 */
public class BasicListDialog extends DialogFragment {
    private static final String ARG_CODE = "ARG_CODE";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_ITEMS = "ARG_ITEMS";
    private static final String ARG_VALUES = "ARG_VALUES";
    private static final String ARG_GRAVITY = "ARG_GRAVITY";
    private static final String ARG_CHECKED = "ARG_CHECKED";

    /**
     * Null when the attached context does not implement DialogHost; every report is then silently
     * dropped.
     */
    private DialogHost host;

    /**
     * Items and values are read as parallel arrays: a tap at index i reports values[i], so a
     * values array shorter than items would throw on the later taps.
     */
    public static BasicListDialog newInstance(int code, String title, String[] items, String[] values, int gravity) {
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putStringArray(ARG_VALUES, values);
        args.putInt(ARG_GRAVITY, gravity);
        BasicListDialog dialog = new BasicListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores no values; that missing array is what onCreateDialog and onCancel test to pick single
     * choice mode.
     */
    public static BasicListDialog newInstance(int code, String title, String[] items, int checked) {
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putInt(ARG_CHECKED, checked);
        BasicListDialog dialog = new BasicListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = context instanceof DialogHost ? (DialogHost) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int code = args.getInt(ARG_CODE);
        final String[] items = args.getStringArray(ARG_ITEMS);
        final String[] values = args.getStringArray(ARG_VALUES);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (values != null) {
            builder.setItems(items, (dialog, which) -> {
                if (host != null) {
                    // E.g. tapping the third item (which = 2) reports position 3 with values[2].
                    host.onBasicListDialogAction(code, which + 1, 0, values[which]);
                }
            });
        } else {
            builder.setSingleChoiceItems(items, args.getInt(ARG_CHECKED), (dialog, which) -> {
                if (host != null) {
                    host.onDialogListChooseSingleAction(code, which + 1, which);
                }
                // Single choice rows do not close the dialog on their own, so it is dismissed here
                // after reporting.
                dialog.dismiss();
            });
        }
        // Calls cancel rather than dismiss so that onCancel runs and items mode reports position
        // 0.
        builder.setNegativeButton(StringResources.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        // Gravity is set only in items mode, the only mode whose factory stores it.
        if (values != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = args.getInt(ARG_GRAVITY);
                window.setAttributes(params);
            }
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (host != null) {
            Bundle args = requireArguments();
            // Only items mode reports a cancel; a cancelled single choice list tells the host
            // nothing.
            if (args.getStringArray(ARG_VALUES) != null) {
                host.onBasicListDialogAction(args.getInt(ARG_CODE), 0, 0, null);
            }
        }
    }
}
