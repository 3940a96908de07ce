/*
 * Edits a working copy of an overheat preference's data in a dialog: whether to show the
 * temperature, a temperature threshold (or -100 for the default), and whether to send
 * charging-state changes. onCreateDialog copies the preference's data and any saved state, and
 * onBindDialogView then wires the views and fills them from that copy, so it relies on
 * onCreateDialog having run first. Clicks and seek bar drags change only the copy. onDialogClosed
 * writes it back to the preference on a positive result that the change listener accepts.
 */
package cz.renrotix.securitycamera.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.PreferenceDialogBase;
import androidx.core.math.MathUtils;
import unnamed.StringResources;
import unnamed.ViewIds;

public class OverheatDialog extends PreferenceDialogBase {
    private OverheatPreference.OverheatData dialogData;
    private TextView tempTextView;
    private CheckBox checkBoxShow;
    private CheckBox checkBoxDefault;
    private CheckBox checkBoxCharging;
    private SeekBar seekBar;
    /**
     * Last explicit temperature, restored when the default box is unchecked; 60 is used if no
     * explicit value was ever shown, and it is kept across recreation via TEMP_BACKUP.
     */
    private int tempBck = 60;
    private int cameraVersionCode;

    private static final String SHOW_TEMP = "showTemp";
    private static final String TEMP_VALUE = "tempValue";
    private static final String CHARGING_STATE_CHANGES = "chargingStateChanges";
    private static final String TEMP_BACKUP = "tempBackup";

    /**
     * Creates the dialog for the preference with the given key.
     *
     * @param key key of the preference
     * @return the new dialog instance
     */
    public static OverheatDialog newInstance(String key) {
        final OverheatDialog fragment = new OverheatDialog();
        // The key is stored in the arguments under "key"; the bundle is sized for that one entry.
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void fillDialog() {
        checkBoxShow.setChecked(dialogData.showTemp);
        checkBoxCharging.setChecked(dialogData.sendChargingStateChanges);

        // A stored value of -100 hides the text and seek bar, while any other value shows both at
        // that temperature.
        int temp = dialogData.tempValue;
        // -100 marks the default temperature
        if (temp == -100) {
            showTemperatureDefault();
        } else {
            showTemperatureValue(temp);
        }
    }

    private OverheatPreference getThisPreference() {
        DialogPreference p = getPreference();
        if (p instanceof OverheatPreference) {
            return (OverheatPreference) p;
        } else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }

    private void onShowTempClick(View view) {
        dialogData.showTemp = checkBoxShow.isChecked();
    }

    private void onDefaultTempClick(View view) {
        // Checking stores the -100 marker; unchecking brings back tempBck, e.g. 72, and fillDialog
        // then updates visibility and the seek bar to match.
        dialogData.tempValue = checkBoxDefault.isChecked() ?
                -100 : tempBck;
        fillDialog();
    }

    private void onChargingStateClick(View view) {
        dialogData.sendChargingStateChanges = checkBoxCharging.isChecked();
    }

    private void setTemperatureTextView(int temp) {
        if (getContext() != null) {
            tempTextView.setText(CameraUtils.getLocalTempString(getContext(), temp));
        }
    }

    private void showTemperatureDefault() {
        checkBoxDefault.setChecked(true);
        tempTextView.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
    }

    private void showTemperatureValue(int temp) {
        // Recording the shown value here lets a default on/off toggle return to it.
        tempBck = temp;
        checkBoxDefault.setChecked(false);
        tempTextView.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        setTemperatureTextView(temp);
        // set seekBar
        int seek = MathUtils.clamp(temp, 40, 80);

        seekBar.setProgress(seek - 40);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // init views from view
        checkBoxShow = view.findViewById(ViewIds.pref_cam_overheat_check_show);
        checkBoxShow.setOnClickListener(v -> OverheatDialog.this.onShowTempClick(v));

        checkBoxDefault = view.findViewById(ViewIds.pref_cam_overheat_check_default);
        checkBoxDefault.setOnClickListener(v -> OverheatDialog.this.onDefaultTempClick(v));

        checkBoxCharging = view.findViewById(ViewIds.pref_cam_charging_notifs);
        // Charging notifications need a camera version code of at least 205, so for 204 the box is
        // disabled and its label gets a second line asking for an upgrade.
        checkBoxCharging.setEnabled(cameraVersionCode >= 205);
        checkBoxCharging.setOnClickListener(v -> OverheatDialog.this.onChargingStateClick(v));

        if (!checkBoxCharging.isEnabled()) { // add upgrade cam holder text
            checkBoxCharging.setText(getString(StringResources.two_lines,
                    getString(StringResources.pref_cam_overheat_dialog_charging),
                    getString(StringResources.pref_cam_upgrade_cam)));
        }

        tempTextView = view.findViewById(ViewIds.pref_cam_overheat_temp);
        seekBar = view.findViewById(ViewIds.pref_cam_overheat_seek);
        // Progress 0..40 plus the offset of 40 spans 40..80 degrees.
        seekBar.setMax(40);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in showTemperatureValue also triggers this callback with fromUser
                // false, so without this check filling the dialog would write a clamped value back
                // into dialogData.
                if (!fromUser) {
                    return; // ignore changes not made by the user
                }
                int temp = progress + 40;                 // progress 0..40 maps to 40..80

                // Keeping tempBck in step means toggling default on and off returns to the dragged
                // value.
                tempBck = temp;
                dialogData.tempValue = temp;              // update dialogData
                setTemperatureTextView(temp);             // update view
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        fillDialog();                       // set fields from dialogData
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OverheatPreference pref = this.getThisPreference();
        // Edits go to a copy so cancelling leaves the preference unchanged.
        dialogData = new OverheatPreference.OverheatData(pref.getOverheatData());

        // recreate from saved instance
        if (savedInstanceState != null) {
            // Saved values replace the copied ones so edits made before recreation are kept.
            dialogData.showTemp = savedInstanceState.getBoolean(SHOW_TEMP);
            dialogData.tempValue = savedInstanceState.getInt(TEMP_VALUE);
            tempBck = savedInstanceState.getInt(TEMP_BACKUP);
            dialogData.sendChargingStateChanges = savedInstanceState.getBoolean(CHARGING_STATE_CHANGES);
        }
        // Read before super.onCreateDialog so it is set when onBindDialogView enables the charging
        // box.
        cameraVersionCode = pref.getCameraVersionCode();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        OverheatPreference pref = this.getThisPreference();
        // The change listener can veto the new data, in which case the preference keeps its old
        // values.
        if (positiveResult && pref.callChangeListener(dialogData)) {
            pref.setOverheatData(dialogData);   // store the new values in the preference
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreateDialog.
        outState.putBoolean(SHOW_TEMP, dialogData.showTemp);
        outState.putInt(TEMP_VALUE, dialogData.tempValue);
        outState.putInt(TEMP_BACKUP, tempBck);
        outState.putBoolean(CHARGING_STATE_CHANGES, dialogData.sendChargingStateChanges);
    }
}
