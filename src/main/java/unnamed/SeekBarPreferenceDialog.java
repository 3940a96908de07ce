/*
 * Edits a SeekBarPreference value in a dialog. The starting progress comes from saved state, or
 * else from the preference. Binding fills the seek bar and mirrors every move into the
 * preference's dialog progress, so the value and message texts follow. Closing either commits the
 * bar's value through the change listener or restores the stored progress. The working value
 * survives recreation through onSaveInstanceState.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.renrotix.securitycamera.utils.SeekBarPreference;

/**
 * Dialog of a SeekBarPreference (motion sensitivity): a seek bar with the current value and its
 * description. OK hands the new progress to the preference's change listener and stores it.
 */
public class SeekBarPreferenceDialog extends PreferenceDialogBase {
    private static final String SAVE_PROGRESS = "progress";

    private SeekBar seekBar;
    private TextView valueText;
    private TextView messageText;
    private int progress;

    public static SeekBarPreferenceDialog newInstance(String key) {
        final SeekBarPreferenceDialog fragment = new SeekBarPreferenceDialog();
        final Bundle b = new Bundle(1);
        // "key" is the argument PreferenceDialogFragmentCompat reads to find the preference that
        // getPreference returns.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private SeekBarPreference getSeekBarPreference() {
        return (SeekBarPreference) getPreference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved progress wins, and the preference's stored progress is only
        // the fallback when nothing was saved.
        progress = savedInstanceState == null ? getSeekBarPreference().getProgress()
                : savedInstanceState.getInt(SAVE_PROGRESS, getSeekBarPreference().getProgress());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the view is bound seekBar is null, so the value from onCreate is saved instead of
        // being lost.
        outState.putInt(SAVE_PROGRESS, seekBar != null ? seekBar.getProgress() : progress);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        SeekBarPreference preference = getSeekBarPreference();
        // the preference text shows the value the dialog starts with
        preference.setDialogProgress(progress);
        seekBar = view.findViewById(ViewIds.pref_dialog_seekbar_seek);
        valueText = view.findViewById(ViewIds.pref_dialog_seekbar_value);
        messageText = view.findViewById(ViewIds.pref_dialog_seekbar_text);
        // Max is set before progress so the seek bar does not clamp the starting value to its
        // previous max.
        seekBar.setMax(preference.getMax());
        seekBar.setProgress(progress);
        showValue(preference);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The dialog progress is updated first because showValue reads both texts from the
                // preference.
                preference.setDialogProgress(value);
                showValue(preference);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private void showValue(SeekBarPreference preference) {
        if (valueText != null) valueText.setText(preference.getDialogTextValue());
        if (messageText != null) messageText.setText(preference.getDialogMessage());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        SeekBarPreference preference = getSeekBarPreference();
        if (positiveResult) {
            int value = seekBar.getProgress();
            // callChangeListener lets the preference's change listener reject the value. Only on
            // true is the new progress stored; on false the stored progress is set again, like
            // Cancel.
            if (preference.callChangeListener(value)) {
                preference.setProgress(value);
            } else {
                preference.setProgress(preference.getProgress());
            }
        } else {
            // restore the text of the stored progress
            preference.setProgress(preference.getProgress());
        }
    }
}
