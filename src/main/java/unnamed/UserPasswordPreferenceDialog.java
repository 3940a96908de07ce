/*
 * Preference dialog that edits a user name and a password for a UserPasswordPreference.
 * onCreateDialog loads both values from the preference, or from saved state, into backups.
 * onBindDialogView then puts those backups into the two fields, whose input filters reject
 * disallowed characters and record whether each field is non-empty. onResume grabs the dialog so
 * the OK button tracks both flags. On positive close the values are stored only if the
 * preference's change listener accepts them.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.text.InputFilter;
import androidx.appcompat.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.UserPasswordPreference;

public class UserPasswordPreferenceDialog extends PreferenceDialogBase {
    /**
     * Besides these, any character that Character.isLetterOrDigit accepts is allowed, including
     * non-ASCII letters.
     */
    private static final String ALLOWED_CHARS = "_-.,@!#$%^*()=+";

    private EditText editName;
    private EditText editPassword;

    private static final String TEXT_NAME = "textName";
    private static final String TEXT_PASSWORD = "textPassword";

    /**
     * These hold the text between onCreateDialog and onBindDialogView, which puts them into the
     * fields.
     */
    private String nameBck = "";
    private String pswBck = "";

    /**
     * Each is true when its field's resulting text would be non-empty; OK is enabled only when
     * both are true.
     */
    private boolean isNameOk;
    private boolean isPasswordOk;

    /**
     * Kept so a new illegal-character toast cancels the previous one instead of queuing behind it.
     */
    private Toast toast;
    private AlertDialog dialog;


    /**
     * The preference key is stored in the fragment arguments under "key".
     */
    public static UserPasswordPreferenceDialog newInstance(String key) {

        UserPasswordPreferenceDialog fragment = new UserPasswordPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private void toastIllegalChar() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), StringResources.pref_cam_ip_illegal_char, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void setOkButtonEnabled(boolean enabled) {
        // dialog stays null until onResume, so filter runs during onBindDialogView's setText leave
        // the button alone; onResume then applies the flags.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }



    /**
     * Following the InputFilter contract, returning "" drops the whole insertion and null accepts
     * it unchanged. One bad character therefore rejects an entire paste such as "ab c", and in
     * that case isNameOk keeps its old value.
     */
    private CharSequence checkName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!Character.isLetterOrDigit(c) && !ALLOWED_CHARS.contains("" + c)) {
                toastIllegalChar();
                return "";
            }
        }
        // Resulting length is the inserted count plus the old length minus the replaced span.
        // Deleting one char of "ab" gives 0 + (2 - 1) = 1, so the flag is true; deleting the only
        // char of "a" gives 0 + (1 - 1) = 0, so it is false.
        isNameOk = end-start + (dest.length()-(dend-dstart)) > 0;
        setOkButtonEnabled(isNameOk && isPasswordOk);
        return null;
    }


    /**
     * Same character rule and length rule as checkName, applied to the password flag.
     */
    private CharSequence checkPassword(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!Character.isLetterOrDigit(c) && !ALLOWED_CHARS.contains("" + c)) {
                toastIllegalChar();
                return "";
            }
        }
        isPasswordOk = end-start + (dest.length()-(dend-dstart)) > 0;
        setOkButtonEnabled(isNameOk && isPasswordOk);
        return null;
    }


    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Log2.rootTree.d("+++ onBindDialogView");

        editName = view.findViewById(ViewIds.dialogEditName);
        // The filter is attached before setText, so the restored text also passes through it and
        // initializes isNameOk. A stored value with a disallowed character comes out empty and
        // shows the toast.
        editName.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> checkName(source, start, end, dest,dstart,dend) });
        editName.setText(nameBck);
        editPassword = view.findViewById(ViewIds.dialogEditPwd);
        editPassword.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> checkPassword(source, start, end, dest,dstart,dend) });
        editPassword.setText(pswBck);
    }


    /**
     * On a preference of any other type, this reports the error and returns null.
     */
    private UserPasswordPreference getThisPreference() {
        DialogPreference p = getPreference();
        if (p instanceof UserPasswordPreference) {
            return (UserPasswordPreference)p;
        }
        else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        UserPasswordPreference p = getThisPreference();

        // A first creation reads the preference; a recreation uses the text saved by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            nameBck = p.getUserName();
            pswBck = p.getPassword();
        }
        else {
            nameBck = savedInstanceState.getString(TEXT_NAME);
            pswBck = savedInstanceState.getString(TEXT_PASSWORD);
        }
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {

        UserPasswordPreference p = getThisPreference();

        if (positiveResult) {
            String userName = editName.getText().toString();
            String password = editPassword.getText().toString();
            String[] valueArr = {userName, password};
            // The array goes to the listener before storing, and setValues reads it back
            // afterwards, so a listener that edits the array changes what is saved.
            if (p.callChangeListener(valueArr)) {
                p.setValues(valueArr[0], valueArr[1]);
            }
        }
        else {
            Log2.rootTree.d("+++ dialog cancel");
            // On cancel, the listener is still called with null and its result is ignored.
            p.callChangeListener(null);
        }
    }


    @Override
    public void onResume() {
        Log2.rootTree.d("+++ onResume");
        // The cast assumes the base dialog is an AlertDialog, whose positive button
        // setOkButtonEnabled toggles.
        dialog = (AlertDialog)getDialog();
        setOkButtonEnabled(isNameOk && isPasswordOk);
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateDialog when the dialog is recreated.
        outState.putString(TEXT_NAME, editName.getText().toString());
        outState.putString(TEXT_PASSWORD, editPassword.getText().toString());
    }

}
