package unnamed;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Base of the app's custom preference dialogs. Each dialog is created with the key of its
 * preference under "key" and reaches the preference through getPreference().
 */
public abstract class PreferenceDialogBase extends PreferenceDialogFragmentCompat {
}
