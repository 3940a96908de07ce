/*
 * Multi-choice dialog built on AlertDialog. newInstance flattens the value-to-label map into two
 * parallel lists in the map's order and stores them in the arguments with the request code, the
 * title and the initial checks. onCreateDialog rebuilds the checked array, taken from saved state
 * after recreation and from the arguments otherwise; the item listener keeps it current and
 * onSaveInstanceState stores it, so the user's checks survive recreation. The listener is taken
 * from the context in onAttach and is told the result on OK or Cancel.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-choice dialog: each item has a value (the map key) and a label. OK reports the values of
 * the checked items with the request code to the attaching context when it implements
 * MultiChoiceDialogListener; Cancel reports RESULT_CANCELED and no values.
 */
public class FilterDialog extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_VALUES = "ARG_VALUES";
    private static final String ARG_LABELS = "ARG_LABELS";
    private static final String ARG_CHECKED = "ARG_CHECKED";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    private MultiChoiceDialogListener mListener;
    private boolean[] checked;

    /**
     * Index i of checked matches the i-th map entry because a LinkedHashMap iterates in insertion
     * order.
     */
    public static FilterDialog newInstance(int requestCode, String title, LinkedHashMap<String, String> labels, boolean[] checked) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        if (title != null) args.putString(ARG_TITLE, title);
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        for (Map.Entry<String, String> e : labels.entrySet()) {
            values.add(e.getKey());
            texts.add(e.getValue());
        }
        args.putStringArrayList(ARG_VALUES, values);
        args.putStringArrayList(ARG_LABELS, texts);
        args.putBooleanArray(ARG_CHECKED, checked);
        FilterDialog fragment = new FilterDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the context is not a listener the field is null and both buttons only close the
        // dialog.
        mListener = (context instanceof MultiChoiceDialogListener) ? (MultiChoiceDialogListener) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int requestCode = args.getInt(ARG_REQUEST_CODE, 0);
        final ArrayList<String> values = args.getStringArrayList(ARG_VALUES);
        ArrayList<String> texts = args.getStringArrayList(ARG_LABELS);
        // Saved state wins over the arguments, so checks the user changed are not reset to the
        // initial ones.
        boolean[] initial = savedInstanceState != null ? savedInstanceState.getBooleanArray(ARG_CHECKED) : args.getBooleanArray(ARG_CHECKED);
        checked = new boolean[values.size()];
        // Copies up to the shorter length: with 3 values and an initial array of length 2 the
        // third item starts unchecked; a null array leaves all unchecked.
        for (int i = 0; i < checked.length && initial != null && i < initial.length; i++) {
            checked[i] = initial[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString(ARG_TITLE) != null) builder.setTitle(args.getString(ARG_TITLE));
        // The dialog shows this same array and the callback writes into it, so the OK handler
        // reads the user's current checks.
        builder.setMultiChoiceItems(texts.toArray(new CharSequence[0]), checked, (d, which, isChecked) -> checked[which] = isChecked);
        builder.setPositiveButton(StringResources.ok, (d, w) -> {
            if (mListener != null) {
                ArrayList<String> selected = new ArrayList<>();
                // Values keep item order: values [a, b, c] with checks [true, false, true] report
                // [a, c].
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) selected.add(values.get(i));
                }
                mListener.onDialogChooseMultiResult(requestCode, Activity.RESULT_OK, selected.toArray(new String[0]));
            }
        });
        builder.setNegativeButton(StringResources.cancel, (d, w) -> {
            if (mListener != null) {
                // Cancel reports null rather than an empty array.
                mListener.onDialogChooseMultiResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(ARG_CHECKED, checked);
    }
}
