/*
 * Lets the user pick a torch mode for one camera and writes the choice back to the preference as a
 * string: "off", "on" with optional minutes, "inDark", "mdShot" or "mdRun". onCreateDialog reads
 * the camera id from the arguments and picks the starting seekbar index from saved state or from
 * the camera's state preferences. onBindDialogView caches the views, checks the button that
 * matches the current string and places the seekbar. onDialogClosed builds the new string and, if
 * accepted, stores it along with the chosen minute preset. The seekbar progress is always an index
 * into TORCH_ON_INTERVALS, while stored values are minutes.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import androidx.core.math.MathUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.TorchPreference;

/**
 * Dialog with choices for the Torch preference.
 */
public class TorchPreferenceDialog extends PreferenceDialogBase {

    /**
     * Keys to saved instance state.
     */
    private static final String TORCH_ON_SEEK = "torchOnSeek";
    /**
     * Key to arguments passed when creating this dialog.
     */
    private static final String ARG_CAMERA_ID = "cameraId";
    /**
     * Key to arguments passed when creating this dialog.
     */
    private static final String ARG_CAMERA_VERSION_CODE = "cameraVersionCode";

    /**
     * Seekbar intervals in minutes, zero means "always".
     */
    private static final int[] TORCH_ON_INTERVALS = new int[]{
            1, 2, 5, 10, 30, 60, 120, 0};

    /**
     * Default active value of seekbar.
     */
    private static final int TORCH_ON_DEFAULT = 3;

    /**
     * Cached radio buttons.
     */
    private RadioButton radioButtonOff;
    private RadioButton radioButtonOn;
    private RadioButton radioButtonInDark;
    private RadioButton radioButtonMdShot;
    private RadioButton radioButtonMdRun;

    /**
     * Cached seek bar.
     */
    private SeekBar seekBarOn;

    /**
     * Initial value of seekbar at the time of showing dialog.
     */
    private int seekBarInitial;

    /**
     * Set in onCreateDialog and null when no arguments exist; while null, the minute preset is
     * neither read nor saved.
     */
    private String cameraId;

    /**
     * Get casted preference which instantiated this dialog.
     */
    private TorchPreference getThisPreference() {
        // onBindDialogView and onDialogClosed call methods on the result directly, so they rely on
        // the preference being a TorchPreference.
        DialogPreference pref = getPreference();
        if (pref instanceof TorchPreference) {
            return (TorchPreference) pref;
        } else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }

    /**
     * Returns the index of the interval nearest to value. Because the comparison is strict, ties
     * keep the earlier index: 7 gives index 2 (5 minutes, distance 2), 20 ties between 10 and 30
     * and gives index 3, and 0 gives index 7 ("always"). The first entry always beats
     * Integer.MAX_VALUE, so the result is never -1.
     */
    private int getTorchIntervalIndex(int value) {
        int currentIndex = -1;
        int currentRange = Integer.MAX_VALUE;

        for (int i = 0; i < TORCH_ON_INTERVALS.length; i++) {
            int range = Math.abs(TORCH_ON_INTERVALS[i] - value);
            if (range < currentRange) {
                currentRange = range;
                currentIndex = i;
            }
        }

        return currentIndex;
    }

    private String getTorchState() {
        // Buttons are tested in a fixed order, and if none is checked the result is "off". For
        // "on", progress 3 gives "on10", while progress 7 (interval 0) gives a bare "on".
        if (this.radioButtonOn.isChecked()) {
            int torchMinutes = TORCH_ON_INTERVALS[this.seekBarOn.getProgress()];
            return "on" + (torchMinutes > 0 ?
                    torchMinutes : "");
        } else if (this.radioButtonInDark.isChecked()) {
            return "inDark";
        } else if (this.radioButtonMdShot.isChecked()) {
            return "mdShot";
        } else if (this.radioButtonMdRun.isChecked()) {
            return "mdRun";
        } else {
            return "off";
        }
    }

    public static TorchPreferenceDialog newInstance(
            String key, int cameraVersionCode, String cameraId) {
        TorchPreferenceDialog fragment = new TorchPreferenceDialog();

        // The capacity of 1 is only an initial size; the bundle grows to hold all three entries.
        Bundle b = new Bundle(1);
        b.putString("key", key);
        b.putInt(ARG_CAMERA_VERSION_CODE, cameraVersionCode);
        b.putString(ARG_CAMERA_ID, cameraId);
        fragment.setArguments(b);

        return fragment;
    }

    private void setTorchOnText(int progress) {
        int minutes = TORCH_ON_INTERVALS[progress];
        // minutes is passed both as the plural quantity and as the format argument; the interval 0
        // shows the "always" text instead.
        if (minutes > 0) {
            this.radioButtonOn.setText(getResources().getQuantityString(
                    R.plurals.pref_cam_torch_dialog_on_for, minutes, minutes));
        } else {
            this.radioButtonOn.setText(StringResources.pref_cam_torch_dialog_on_always);
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // dialog is initialized based on current value of preference

        // guard
        Context ctx = getContext();
        if (ctx == null) {
            Log2.rootTree.e("Cannot initialize TorchPreferenceDialog, context is null");
            return;
        }

        String currentValue = this.getThisPreference().getData();

        // extract camera version from arguments
        Bundle b = getArguments();
        // With no arguments the code is 0, which falls below the 0x7f threshold used below. That
        // disables both md buttons and shows the unavailable notice.
        int cameraVersionCode = b == null ? 0 : b.getInt(ARG_CAMERA_VERSION_CODE, 0);

        // initialize off radio button
        this.radioButtonOff = view.findViewById(ViewIds.pref_cam_torch_btn_off);
        this.radioButtonOff.setChecked("off".equals(currentValue));

        // initialize on radio button with expected value
        this.radioButtonOn = view.findViewById(ViewIds.pref_cam_torch_btn_on);
        // startsWith matches a bare "on" as well as values carrying minutes, such as "on10".
        this.radioButtonOn.setChecked(currentValue.startsWith("on"));

        // initialize indark radio button
        this.radioButtonInDark = view.findViewById(ViewIds.pref_cam_torch_btn_indark);
        this.radioButtonInDark.setChecked("inDark".equals(currentValue));

        this.radioButtonMdShot = view.findViewById(ViewIds.pref_cam_torch_btn_mshot);
        this.radioButtonMdShot.setChecked("mdShot".equals(currentValue));
        this.radioButtonMdShot.setEnabled(cameraVersionCode >= 0x7f);

        this.radioButtonMdRun = view.findViewById(ViewIds.pref_cam_torch_btn_mrun);
        this.radioButtonMdRun.setChecked("mdRun".equals(currentValue));
        this.radioButtonMdRun.setEnabled(cameraVersionCode >= 0x7f);

        this.seekBarOn = view.findViewById(ViewIds.pref_cam_torch_seek_on);
        // A maximum of length - 1 (7) keeps every progress value a valid index into
        // TORCH_ON_INTERVALS.
        this.seekBarOn.setMax(TORCH_ON_INTERVALS.length - 1);
        // The listener is attached before setProgress, so the programmatic change below updates
        // the label without checking the On button, because fromUser is false then.
        this.seekBarOn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // select the corresponding item in dialog if user used the seekbar
                if (fromUser) {
                    radioButtonOn.setChecked(true);
                }
                setTorchOnText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        int idx = -1;
        if (currentValue.startsWith("on")) {
            // For "on" values the stored minutes are snapped to the nearest interval. For other
            // values idx stays -1, so the seekbar falls back to seekBarInitial.
            idx = getTorchIntervalIndex(CameraUtils.getTorchMinutes(currentValue));
        }
        this.seekBarOn.setProgress(idx < 0 ? seekBarInitial : idx);
        // setProgress does not notify the listener when the progress is unchanged, so the label is
        // set explicitly here.
        setTorchOnText(this.seekBarOn.getProgress());

        (view.<TextView>findViewById(ViewIds.pref_cam_torch_unavailable)).setVisibility(
                cameraVersionCode >= 0x7f ? View.GONE : View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getContext();

        // retrieve camera id from bundle
        Bundle b = getArguments();
        this.cameraId = b == null ? null : b.getString(ARG_CAMERA_ID);

        // check state of stored torch settings
        if (savedInstanceState != null) {
            // The saved value is a seekbar index, not minutes; without it the default index 3 (10
            // minutes) is used.
            this.seekBarInitial = savedInstanceState.getInt(
                    TORCH_ON_SEEK, TORCH_ON_DEFAULT);
        } else {
            if (ctx == null || this.cameraId == null) {
                this.seekBarInitial = TORCH_ON_DEFAULT;
            } else {
                SharedPreferences prefs = ctx.getSharedPreferences(
                        CameraUtils.getCamStatePrefsName(this.cameraId), Context.MODE_PRIVATE
                );
                // The preset is stored in minutes and mapped back to an index. The default is 10
                // minutes, which maps to index 3; a stored 45 ties between 30 and 60 and maps to
                // index 4.
                int torchLength = prefs.getInt("torchLengthPreset",
                        TORCH_ON_INTERVALS[TORCH_ON_DEFAULT]);
                this.seekBarInitial = this.getTorchIntervalIndex(torchLength);
            }
        }
        // keep initial seek within the range of intervals
        this.seekBarInitial = MathUtils.clamp(
                this.seekBarInitial, 0, TORCH_ON_INTERVALS.length - 1);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // on positive result, the dialog returned new state of torch

        if (!positiveResult) {
            // On cancel, neither the preference nor the minute preset changes.
            return;
        }

        TorchPreference pref = this.getThisPreference();

        String newData = this.getTorchState();
        // If the change listener vetoes the new value, nothing is stored at all.
        if (pref.callChangeListener(newData)) {
            Context ctx = getContext();
            // remember the chosen length in the camera state prefs
            if (ctx != null && this.cameraId != null) {
                SharedPreferences prefs = ctx.getSharedPreferences(
                        CameraUtils.getCamStatePrefsName(this.cameraId), Context.MODE_PRIVATE
                );
                // The seekbar's minutes are saved whichever button is checked; "always" saves 0,
                // which maps back to index 7 next time.
                int targetMinutes = TORCH_ON_INTERVALS[this.seekBarOn.getProgress()];
                prefs.edit().putInt("torchLengthPreset", targetMinutes).apply();
            }

            pref.setData(newData);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the progress index, which onCreateDialog reads back and clamps on recreation.
        outState.putInt(TORCH_ON_SEEK, this.seekBarOn.getProgress());
    }
}
