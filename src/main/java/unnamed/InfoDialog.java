/*
 * Builds a one-button AlertDialog from the fragment's arguments and reports its request code when
 * the button is tapped. newInstance stores the title, message, button text and request code in the
 * arguments. setHtml adds a flag there that onCreateDialog reads, so it must run after newInstance
 * and before the dialog is created. The tap goes to the attached context if it is an
 * OkDialogListener, otherwise to an activity that is a DialogHost.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * One-button information dialog with an optional title. The button label defaults to OK. The
 * button reports the request code to the attaching context when it implements OkDialogListener
 * or DialogHost.
 */
public class InfoDialog extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_BUTTON = "ARG_BUTTON";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";
    private static final String ARG_HTML = "ARG_HTML";

    private OkDialogListener mListener;

    /**
     * A null title or button text leaves its key out of the bundle, so onCreateDialog reads null
     * and falls back to no title or to the OK string.
     */
    public static InfoDialog newInstance(int requestCode, String title, String message, String buttonText) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        if (title != null) args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        if (buttonText != null) args.putString(ARG_BUTTON, buttonText);
        InfoDialog fragment = new InfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static InfoDialog newInstance(int requestCode, String title, String message) {
        return newInstance(requestCode, title, message, null);
    }

    /** Shows the message as HTML text. */
    public void setHtml(boolean html) {
        // requireArguments throws IllegalStateException if the fragment was not made by
        // newInstance.
        requireArguments().putBoolean(ARG_HTML, html);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set to null when the context is not a listener, so the button then tries the DialogHost
        // path.
        mListener = (context instanceof OkDialogListener) ? (OkDialogListener) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String button = args.getString(ARG_BUTTON);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString(ARG_TITLE) != null) builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getBoolean(ARG_HTML) ? CameraUtils.textFromHtml(args.getString(ARG_MESSAGE)) : args.getString(ARG_MESSAGE));
        builder.setPositiveButton(button != null ? button : getString(StringResources.ok), (dialog, which) -> {
            // the host screen continues after the user read the information (e.g. ask for a permission)
            if (mListener != null) {
                mListener.onDialogOkResult(args.getInt(ARG_REQUEST_CODE));
            } else if (getActivity() instanceof DialogHost) {
                ((DialogHost) getActivity()).onDialogOkResult(args.getInt(ARG_REQUEST_CODE));
            }
        });
        return builder.create();
    }
}
