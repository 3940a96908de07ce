/*
 * Preference dialog that edits a FocusPreference as a checkbox plus a seek bar with a value label.
 * onCreateDialog loads the checkbox state and progress into fields, either from the preference or
 * from the saved bundle after recreation. onBindDialogView then pushes those fields into the views
 * and wires the listeners. onSaveInstanceState and onDialogClosed read the values back from the
 * views. While the checkbox is checked, the seek bar and its label are disabled.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.FocusPreference;

public class FocusPreferenceDialog extends PreferenceDialogBase {
    private static final String SEEK_BAR_VALUE = "seekBarValue";
    private static final String CHECK_BOX_VALUE = "checkBoxValue";

    private boolean isCheckBoxChecked;
    private int seekBarProgress;

    private CheckBox checkBox;
    private SeekBar seekBar;
    private TextView seekValue;

    /**
     * Reports an error and returns null when the attached preference is not a FocusPreference.
     */
    private FocusPreference getThisPreference() {
        DialogPreference preference = getPreference();
        if (preference instanceof FocusPreference) {
            return (FocusPreference)preference;
        }
        else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Relies on onCreateDialog having already filled isCheckBoxChecked and seekBarProgress.
        FocusPreference thisPreference = getThisPreference();

        checkBox = view.findViewById(ViewIds.pref_focus_checkbox1);
        checkBox.setChecked(isCheckBoxChecked);
        checkBox.setOnClickListener(v -> handleCheckBoxClick(this, v));

        seekBar = view.findViewById(ViewIds.pref_focus_seekbar);
        // The max is set before the progress so that a stored progress above the default max is
        // not clamped.
        seekBar.setMax(thisPreference.getSeekBarMax());
        seekBar.setProgress(seekBarProgress);
        seekBar.setEnabled(!isCheckBoxChecked);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refresh the label; programmatic setProgress calls skip it, which
                // is why the label text is set explicitly below.
                if (fromUser) {
                    DialogPreference preference = getPreference();
                    if (preference instanceof FocusPreference) {
                        FocusPreference thatPreference = (FocusPreference) preference;
                        seekValue.setText(thatPreference.getSeekbarText(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekValue = view.findViewById(ViewIds.pref_focus_value_text);
        // The label starts from the bar's actual progress, which may differ from seekBarProgress
        // if that value was clamped to the max.
        seekValue.setText(thisPreference.getSeekbarText(seekBar.getProgress()));
        seekValue.setEnabled(!isCheckBoxChecked);
    }

    /**
     * Reads the live checkbox state rather than the cached field, so a toggle takes effect
     * immediately.
     */
    private void updateSeekBarEnabled(View view) {
        seekBar.setEnabled(!checkBox.isChecked());
        seekValue.setEnabled(!checkBox.isChecked());
    }

    // Entry point for the click listener registered on the checkbox.
    public static void handleCheckBoxClick(FocusPreferenceDialog dialog, View view) {
        dialog.updateSeekBarEnabled(view);
    }

    public static FocusPreferenceDialog newInstance(String key) {
        final FocusPreferenceDialog fragment = new FocusPreferenceDialog();
        // The preference key travels in the arguments under "key"; the bundle is sized for one
        // entry.
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FocusPreference thisPreference = getThisPreference();
        if (savedInstanceState == null) {
            isCheckBoxChecked = thisPreference.isCheckBoxChecked();
            seekBarProgress = thisPreference.getSeekBarProgress();
        } else {
            // After recreation, missing saved values fall back to a checked box and to the seek
            // bar maximum.
            isCheckBoxChecked = savedInstanceState.getBoolean(CHECK_BOX_VALUE, true);
            seekBarProgress = savedInstanceState.getInt(SEEK_BAR_VALUE, thisPreference.getSeekBarMax());
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Current view states go to the preference along with positiveResult, including when the
        // dialog was cancelled.
        getThisPreference().dialogClosing(positiveResult, checkBox.isChecked(), seekBar.getProgress());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving from the views keeps the user's uncommitted edits across recreation;
        // onCreateDialog reads them back.
        outState.putInt(SEEK_BAR_VALUE, seekBar.getProgress());
        outState.putBoolean(CHECK_BOX_VALUE, checkBox.isChecked());
    }
}
