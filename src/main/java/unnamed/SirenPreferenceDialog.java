/*
 * Lets the user pick a camera siren sound and a duration, preview the sounds, and choose a custom
 * audio file for the custom siren. onCreateDialog reads the stored value and custom file name, or
 * saved state, and starts a cloud download when the custom file is missing locally.
 * onBindDialogView then builds one row per SIREN_DATA_LIST entry and positions the seek bar. The
 * choice is packed into sirenValue as id * 1000 + seconds. On close the dialog frees the SoundPool
 * and rebuilds the value from the UI. It uploads a newly picked custom file, deletes the file it
 * replaced, and hands the result to the preference.
 */
package unnamed;

import com.google.firebase.storage.StorageReference;

import cz.renrotix.securitycamera.R;
import androidx.core.math.MathUtils;

import static unnamed.SirenConfig.SIREN_DATA_LIST;
import static unnamed.SirenPreferenceDialog.SirenRow.getPlayIcon;
import static unnamed.SirenPreferenceDialog.SirenRow.getRadioButton;
import static unnamed.SirenPreferenceDialog.SirenRow.getRow;
import static unnamed.SirenPreferenceDialog.SirenRow.getRowId;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.SirenExtendedPreference;

import unnamed.SirenConfig.SirenData;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.firebase.storage.FileDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda", "Anonymous2MethodRef"})
public class SirenPreferenceDialog extends PreferenceDialogBase {
    // Seek bar progress is an index into this array, so it must stay sorted ascending for the
    // binary search in findProgressByDuration. Every entry stays below 1000 so that the packed
    // sirenValue can be split with / and % 1000.
    private static final int[] DURATIONS = {1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 25, 30, 40, 50, 60, 75, 90, 105, 120, 150, 180, 210, 240, 270, 300, 360, 420, 480, 540, 600, 720, 900};
    private static final String SIREN_VALUE = "sirenValue";
    private static final String SIREN_CUSTOM_FILE = "sirenCustomFile";
    private static final String SIREN_BACKUP_FILE = "sirenBackupFile";
    private static final String SIREN_FILE_CHANGED = "sirenFileChanged";
    // 10 * 1024 * 1024 = 10485760 bytes; onSirenFilePicked rejects larger files, and its toast
    // shows this limit divided back to 10.
    private static final int MAX_CUSTOM_FILE_SIZE = 1024 * 1024 * 10; // 10MiB

    // Holds the views of one inflated siren row together with the SIREN_DATA_LIST id it
    // represents; the static getters are imported at the top of the file.
    public static class SirenRow {
        private final int id;
        private final LinearLayout row;
        private final RadioButton radioButton;
        private final ImageView playIcon;

        public SirenRow(int id, LinearLayout row, RadioButton radioButton, ImageView playIcon) {
            this.id = id;
            this.row = row;
            this.radioButton = radioButton;
            this.playIcon = playIcon;
        }

        public static int getRowId(SirenRow alarmRow) {
            return alarmRow.id;
        }

        public static ImageView getPlayIcon(SirenRow alarmRow) {
            return alarmRow.playIcon;
        }

        public static RadioButton getRadioButton(SirenRow alarmRow) {
            return alarmRow.radioButton;
        }

        public static LinearLayout getRow(SirenRow alarmRow) {
            return alarmRow.row;
        }
    }

    // Filled in the same order as SIREN_DATA_LIST, so index i in both arrays is the same siren;
    // findButtonRowBySireneId relies on that.
    private SirenRow[] sirenButtons;
    private TextView durationText;
    private SeekBar durationBar;

    private String userId;
    private String cameraId;
    // Example: siren id 3 with 20 seconds is stored as 3020; 3020 / 1000 gives 3 and 3020 % 1000
    // gives 20.
    private int sirenValue; // sirenId * 1000 + duration

    // Created in onBindDialogView and released and set to null in onDialogClosed;
    // playButtonClicked ignores taps while it is null.
    private SoundPool soundPool;
    // soundId is the most recently loaded sample and streamId the most recently started stream;
    // stop(streamId) runs before each new preview or selection.
    private int soundId;
    private int streamId;
    // Local copy of the custom siren (id 100); it may not exist yet while the cloud download is
    // still running.
    private File customFile;
    // Path of the custom file as it was when the dialog first opened; this file is kept if the
    // user cancels, and deleted only after a replacement is saved.
    private String backupCustomFile;
    // Set only after a picked file has been copied successfully; onDialogClosed uploads the file
    // only when this is true.
    private boolean customFileChanged;

    // used to open system file picker
    final ActivityResultLauncher<Intent> filePickResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSirenFilePicked);

    // Puts the preference key into the arguments as the single entry "key", so the bundle is sized
    // for one item.
    public static SirenPreferenceDialog newInstance(String key) {
        final SirenPreferenceDialog fragment = new SirenPreferenceDialog();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    // Overwrites sirenValue. The no-argument form reads the seek bar and radio buttons, so it
    // needs the view to have been bound first.
    private void countSirenValue(int duration, int sirenId) {
        sirenValue = sirenId * 1000 + duration;
    }

    private void countSirenValue() {
        countSirenValue(getSelectedSirenDuration(), getSelectedSirenId());
    }


    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final SirenExtendedPreference pref = getThisPreference();
        final Context context = getContext();
        if (context == null) {
           Log2.rootTree.e("Cannot initialize SirenPreferenceDialog, context is null");
           return;
        }

        // The camera version decides which rows are enabled in the loop below.
        int camVersion = pref.getCameraVersionCode();

        // Zero means neither the preference nor saved state supplied a value. The default 5 splits
        // into siren id 0 and 5 seconds; if no SIREN_DATA_LIST entry has id 0, the fallback below
        // checks the first row instead.
        if (sirenValue == 0) {
            // sirenValue not loaded yet, load default value from camstate shared prefs
            SharedPreferences camStatePrefs = getContext().getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            sirenValue = camStatePrefs.getInt("sirenPreset", 5); // 5 secs
        }

        TextView dialogWarning = view.findViewById(R.id.pref_dialog_siren_warning);

        // A pool with a single stream, so only one preview is meant to play at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        sirenButtons = new SirenRow[SIREN_DATA_LIST.length];

        LinearLayout sirenLayout = view.findViewById(R.id.pref_dialog_siren_layout);
        // Rows go directly after the warning text, in SIREN_DATA_LIST order. If the warning view
        // is not a child, indexOfChild gives -1 and the rows start at position 0.
        int rowIndex = (1 + sirenLayout.indexOfChild(dialogWarning));
        for (int i = 0; i < SIREN_DATA_LIST.length; i++) {
            LinearLayout sirenRow = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.row_prefs_siren, sirenLayout, false);
            boolean supported;
            // The custom siren (id 100) needs camera version 133 or later. Other sirens need 103
            // or later, except the first two, which are always enabled. For example, version 110
            // enables every built-in siren but not the custom one.
            supported = SIREN_DATA_LIST[i].id == 100
                    ? camVersion >= 133     // custom siren
                    : camVersion >= 103 || i < 2;
            sirenButtons[i] = setupSirenRow(sirenRow, i, supported);
            sirenLayout.addView(sirenRow, rowIndex + i);
        }

        durationText = view.findViewById(R.id.pref_dialog_siren_duration);
        durationBar = view.findViewById(R.id.pref_dialog_siren_seekbar);

        // Progress then ranges from 0 to 32, one step per DURATIONS entry.
        durationBar.setMax(DURATIONS.length - 1);
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls are skipped here; the end of this method calls
                // updateDurationText itself after setting the bar.
                if (!fromUser) {
                    return;
                }
                final int duration = DURATIONS[progress];
                updateDurationText(duration);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Integer division recovers the siren id; an id that is unknown or no longer listed falls
        // back to the first row.
        SirenRow alarmRowToCheck = findButtonRowBySireneId(sirenValue / 1000);
        if (alarmRowToCheck == null) {
            alarmRowToCheck = sirenButtons[0];
        }
        getRadioButton(alarmRowToCheck).setChecked(true);

        // The duration is clamped to 1..900 seconds, and then the nearest listed value is found.
        // For example, 3007 gives 7 seconds, which findProgressByDuration maps to index 5 (6
        // seconds).
        int duration = MathUtils.clamp(sirenValue % 1000, DURATIONS[0], DURATIONS[DURATIONS.length - 1]);
        int progress = findProgressByDuration(duration);
        durationBar.setProgress(progress);
        updateDurationText(duration);
    }


    // Unsupported rows get a disabled radio button, dimmed icons and no listeners. The play icon
    // starts hidden, and alarmCheckedChanged shows it when its row is checked.
    private SirenRow setupSirenRow(LinearLayout sirenRow, int i, boolean supported) {
        SirenData sirenData = SIREN_DATA_LIST[i];
        RadioButton radioButton = sirenRow.findViewById(R.id.siren_row_radiobuttton);
        radioButton.setText(sirenData.nameRes);
        if (supported) {
            radioButton.setOnCheckedChangeListener(alarmCheckedChanged);
        } else {
            radioButton.setEnabled(false);
        }
        ImageView chooseFileButton = sirenRow.findViewById(R.id.siren_row_choose_file);
        // Only the custom siren row shows the choose-file button, and it only opens the picker
        // when the camera supports it.
        if (sirenData.id == 100) {  // custom siren
            chooseFileButton.setVisibility(View.VISIBLE);
            if (supported) {
                chooseFileButton.setOnClickListener(editButtonClicked);
            }
        } else {
            chooseFileButton.setVisibility(View.GONE);
        }
        ImageView playIcon = sirenRow.findViewById(R.id.siren_row_play_icon);
        playIcon.setVisibility(View.GONE);
        if (supported) {
            playIcon.setOnClickListener(playButtonClicked);
        }
        if (!supported) {
            chooseFileButton.setAlpha(0.38f);
            playIcon.setAlpha(0.38f);
        }
        return new SirenRow(sirenData.id, sirenRow, radioButton, playIcon);
    }


    // userId, cameraId, sirenValue and customFile are all set here, before onBindDialogView reads
    // cameraId and sirenValue.
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final SirenExtendedPreference pref = getThisPreference();
        userId = pref.getUserId();
        cameraId = pref.getCameraId();

        // Saved state takes precedence over the preference, so choices made in the dialog survive
        // recreation.
        sirenValue = (savedInstanceState == null) ? pref.getSirenValue() : savedInstanceState.getInt(SIREN_VALUE);

        String customSirenName = (savedInstanceState == null) ? pref.getCustomSirenName() : savedInstanceState.getString(SIREN_CUSTOM_FILE);
        if (customSirenName == null) {
            customFile = null;
        } else {
            // A missing local file starts an asynchronous download. Until it lands, checking the
            // custom row shows an hourglass instead of the speaker icon.
            customFile = CameraUtils.getSirenMonitorFile(getContext(), cameraId, customSirenName);
            if (!customFile.exists()) {
                loadCustomSirenFile(customSirenName);
            }
        }

        // On a fresh open the backup is the current file path. After recreation the saved backup
        // is kept, so it still points at the original file rather than a newly picked one.
        backupCustomFile = (savedInstanceState == null) ? (customFile == null ? null : customFile.getPath()) : savedInstanceState.getString(SIREN_BACKUP_FILE);
        customFileChanged = savedInstanceState != null && savedInstanceState.getBoolean(SIREN_FILE_CHANGED);

        return super.onCreateDialog(savedInstanceState);
    }


    // Downloads Siren/<name> under the user and camera folder into customFile. Only success is
    // handled; nothing reacts to a failed download.
    private void loadCustomSirenFile(String customSirenName) {
        CloudStorage.storage().root()
                .child(userId)
                .child(cameraId)
                .child("Siren")
                .child(customSirenName)
                .getFile(customFile)
                .addOnSuccessListener(this::onCustomSirenLoaded);
    }

    // Only swaps the icon image to the speaker. Visibility is left alone, so the icon appears only
    // if the custom row is already checked.
    private void onCustomSirenLoaded(FileDownloadTask.TaskSnapshot result) {
        final SirenRow sirenRow = findButtonRowBySireneId(100);
        if (sirenRow != null) {
            sirenRow.playIcon.setImageResource(R.drawable.ic_speaker_on_svg);
        }
    }


    // Reports the problem and returns null when the dialog is attached to a preference of another
    // type.
    private SirenExtendedPreference getThisPreference() {
        DialogPreference preference = getPreference();
        if (preference instanceof SirenExtendedPreference) {
            return (SirenExtendedPreference) preference;
        }
        ErrorReporter.report("Wrong preference is running this dialog.");
        return null;
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Stops the stream, unloads the last sample and releases the pool, in that order. Nulling
        // the field makes later play taps do nothing.
        if (soundPool != null) {
            soundPool.stop(streamId);
            soundPool.unload(soundId);
            soundPool.release();
            soundPool = null;
        }

        // The value is rebuilt from the UI even on cancel; positiveResult tells the preference
        // whether to keep it.
        int selectedSirenId = getSelectedSirenId();
        countSirenValue(getSelectedSirenDuration(), selectedSirenId);

        final SirenExtendedPreference pref = getThisPreference();

        // True when any siren other than the custom one is selected, or when the custom one is
        // selected and its file exists on disk.
        boolean customFileSelected = selectedSirenId != 100 || (customFile != null && customFile.exists());
        if (!customFileSelected) {
            // custom siren selected without a file cannot be accepted
            positiveResult = false;
        }
        // A new custom file is uploaded only on confirm, and only when one was picked in this
        // dialog. Its file name becomes the stored custom siren name.
        if (positiveResult && customFileChanged && customFile != null && customFile.exists()) {
            pref.setCustomSirenChanged(true);
            pref.setCustomSirenName(customFile.getName());
            StorageReference rootRef = CloudStorage.storage().root();
            rootRef
                    .child(userId)
                    .child(cameraId)
                    .child("Siren")
                    .child(customFile.getName())
                    .putFile(Uri.fromFile(customFile));
            // The original file is removed from storage and disk only when its path differs from
            // the new one. When the new copy kept the same name, it already overwrote the
            // original.
            if (backupCustomFile != null && !backupCustomFile.equals(customFile.getPath())) {
                File fileToDelete = new File(backupCustomFile);
                rootRef
                        .child(userId)
                        .child(cameraId)
                        .child("Siren")
                        .child(fileToDelete.getName())
                        .delete();
                fileToDelete.delete();
            }
        }

        pref.dialogClosing(positiveResult, sirenValue);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the custom file name is saved; onCreateDialog rebuilds the full path with
        // getSirenMonitorFile.
        super.onSaveInstanceState(outState);
        countSirenValue();
        outState.putInt(SIREN_VALUE, sirenValue);
        if (customFile != null) {
            outState.putString(SIREN_CUSTOM_FILE, customFile.getName());
        }
        if (backupCustomFile != null) {
            outState.putString(SIREN_BACKUP_FILE, backupCustomFile);
        }
        outState.putBoolean(SIREN_FILE_CHANGED, customFileChanged);
    }


    private int getSelectedSirenDuration() {
        // Clamping keeps the index inside DURATIONS even if the bar reports an out-of-range
        // progress.
        int progress = MathUtils.clamp(durationBar.getProgress(), 0, DURATIONS.length - 1);
        return DURATIONS[progress];
    }

    private int getSelectedSirenId() {
        // When no row is checked this gives -1, which the clamp turns into index 0, so the first
        // siren's id is returned.
        int checked = getCheckedAlarmRow();
        int i = MathUtils.clamp(checked, 0, SIREN_DATA_LIST.length - 1);
        return SIREN_DATA_LIST[i].id;
    }

    @Nullable
    private SirenRow findAlarmRowByButton(View radioButton) {
        for (SirenRow alarmRow : sirenButtons) {
            if (getRadioButton(alarmRow).equals(radioButton)) {
                return alarmRow;
            }
        }
        return null;
    }

    // Returns the row at the same index as the matching SIREN_DATA_LIST entry, or null when the id
    // is not listed.
    @Nullable
    private SirenRow findButtonRowBySireneId(int sirenId) {
        for (int i = 0; i < SIREN_DATA_LIST.length; i++) {
            if (SIREN_DATA_LIST[i].id == sirenId) {
                return sirenButtons[i];
            }
        }
        return null;
    }

    // Binary search that returns the exact index, or the index of the nearest listed duration.
    // Inputs outside 1..900 return the end indexes directly.
    private int findProgressByDuration(int duration) {
        if (duration < DURATIONS[0]) return 0;
        if (duration > DURATIONS[DURATIONS.length - 1]) return DURATIONS.length - 1;
        int min = 0;
        int max = DURATIONS.length - 1;
        while (min <= max) {
            int med = (max + min) / 2;
            if (duration < DURATIONS[med]) {
                max = med - 1;
            } else if (duration > DURATIONS[med]) {
                min = med + 1;
            } else {
                return med;
            }
        }
        // After the loop, min equals max + 1, so the value lies between DURATIONS[max] and
        // DURATIONS[min]. A tie goes to max, the shorter duration: 7 seconds ends with min 6 (8 s)
        // and max 5 (6 s), and picks 5.
        return (DURATIONS[min] - duration < duration - DURATIONS[max]) ? min : max;
    }

    // Returns -1 when the view is not the play icon of any row.
    private int getAlarmRowByIcon(View playIcon) {
        for (int i = 0; i < sirenButtons.length; i++) {
            if (getPlayIcon(sirenButtons[i]).equals(playIcon)) {
                return i;
            }
        }
        return -1;
    }

    // Returns -1 when no radio button is checked.
    private int getCheckedAlarmRow() {
        for (int i = 0; i < sirenButtons.length; i++) {
            if (getRadioButton(sirenButtons[i]).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    // The radio buttons sit in separate inflated rows rather than one group, so this listener
    // keeps them exclusive and manages the play icon of the row that changed.
    private final CompoundButton.OnCheckedChangeListener alarmCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            SirenRow alarmRow = findAlarmRowByButton(v);
            if (alarmRow != null) {
                // Checking the custom row with no file hides the play icon and pulses the
                // choose-file button. The pulse scales it up to 1.5 times for 500 ms and plays
                // twice (one repeat).
                if (getRowId(alarmRow) == 100 && isChecked) {
                    if (customFile == null) {
                        getPlayIcon(alarmRow).setVisibility(View.GONE);
                        ScaleAnimation scale = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(500);
                        scale.setRepeatCount(1);
                        scale.setFillAfter(false);
                        ImageView chooseFileButton = getRow(alarmRow).findViewById(R.id.siren_row_choose_file);
                        chooseFileButton.startAnimation(scale);
                    } else if (customFile.exists()) {
                        getPlayIcon(alarmRow).setImageResource(R.drawable.ic_speaker_on_svg);
                        getPlayIcon(alarmRow).setVisibility(View.VISIBLE);
                    } else {
                        // file is being loaded on the backgroud
                        getPlayIcon(alarmRow).setImageResource(R.drawable.ic_hourglass_empty_svg);
                        getPlayIcon(alarmRow).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Built-in rows show their play icon only while checked; unchecking hides it
                    // again.
                    getPlayIcon(alarmRow).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
            // Checking a row stops the running preview and unchecks all other rows. Each uncheck
            // re-enters this listener with isChecked false, which hides that row's icon.
            if (v.isChecked()) {
                soundPool.stop(streamId);
                uncheckButtons(alarmRow);
            }
        }
    };

    private void uncheckButtons(SirenRow exceptAlarmRow) {
        for (SirenRow alarmRow : sirenButtons) {
            if (!alarmRow.equals(exceptAlarmRow)) {
                getRadioButton(alarmRow).setChecked(false);
            }
        }
    }

    // The load-complete listener is set before loading so the sample starts as soon as it is
    // ready. A loop value of 2 plays the sound three times. A custom row with no file loads
    // nothing, so nothing plays.
    private final View.OnClickListener playButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View playIcon) {
            int i = getAlarmRowByIcon(playIcon);
            if (i >= 0 && soundPool != null) {
                soundPool.stop(streamId);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        streamId = soundPool.play(soundId, 1, 1, 1, 2, 1);
                    }
                });
                switch (getRowId(sirenButtons[i])) {
                    case 100:
                        if (customFile != null) {
                            soundId = soundPool.load(customFile.getPath(), 1);
                        }
                        break;
                    default:
                        soundId = soundPool.load(getContext(), SIREN_DATA_LIST[i].alarmRes, 1);


                        break;
                }
            }
        }
    };


    // Formats the seconds as minutes and seconds and inserts the result into the dialog's duration
    // string.
    private void updateDurationText(int duration) {
        String timeShort = CameraUtils.formatTimeMinSec(getContext(), duration);
        String msg = getContext().getString(R.string.pref_cam_siren_dialog_duration, timeShort);
        durationText.setText(msg);
    }

    private void showErrorToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void showErrorToast(int stringRes) {
        Toast.makeText(getContext(), stringRes, Toast.LENGTH_SHORT).show();
    }

    private final View.OnClickListener editButtonClicked = this::openFilePicker;

    // Results other than RESULT_OK, such as a cancelled picker, are ignored silently. A missing
    // URI, path or context shows the cannot-open toast.
    private void onSirenFilePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            Context context = getContext();
            if (data == null || data.getData() == null || data.getData().getPath() == null || context == null) {
                showErrorToast(R.string.pref_cam_siren_cannot_open_file);
                return;
            }
            Uri sourceUri = data.getData();
            Log2.rootTree.d("+++ we have siren uri %s", sourceUri.getPath());
            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(sourceUri, "r");
                if (afd != null) {
                    // check size
                    long size = afd.getLength();
                    Log2.rootTree.d("+++ file size %d", size);
                    if (size > MAX_CUSTOM_FILE_SIZE) {
                        showErrorToast(context.getString(R.string.pref_cam_siren_file_too_big, (MAX_CUSTOM_FILE_SIZE / (1024 * 1024))));
                        return;
                    }
                }

                // delete previously picked file unless it is the backup
                if (backupCustomFile != null && customFile != null && !backupCustomFile.equals(customFile.getPath())) {
                    customFile.delete();
                }

                // The new name is computed before customFile is replaced, because
                // createNewSirenCustomFile reads the old customFile.
                File newCustomFile = createNewSirenCustomFile(context, sourceUri);
                customFile = newCustomFile;
                CameraUtils.copyUriToFile(context, sourceUri, customFile);
                Log2.rootTree.d("+++ copied custom sound to %s", customFile.getAbsoluteFile());
                final SirenRow sirenRow = findButtonRowBySireneId(100);
                if (sirenRow != null) {
                    sirenRow.playIcon.setImageResource(R.drawable.ic_speaker_on_svg);
                    sirenRow.playIcon.setVisibility(View.VISIBLE);
                    // Checking the custom row fires alarmCheckedChanged, which unchecks the other
                    // rows.
                    sirenRow.radioButton.setChecked(true);
                }
                // Any IOException skips this line, so a failed copy never marks the file as
                // changed.
                customFileChanged = true;
            } catch (IOException e) {
                showErrorToast(R.string.pref_cam_siren_cannot_open_file);
            }
        }
    }

    // Builds a name of the form s<two digits> plus the lowercase extension inside the camera's
    // siren folder.
    @NonNull
    private File createNewSirenCustomFile(@NonNull Context context, @NonNull Uri uri) {
        File sirenFolder = CameraUtils.getSirenMonitorFolder(context, cameraId);
        String extension = getExtension(context, uri).toLowerCase(Locale.ROOT);
        String fileName = "s01";

        // If the current file is the existing saved backup, the number is incremented so the
        // backup survives until saving: s07.mp3 becomes s08, and s99 wraps to s01. Otherwise the
        // first three characters are reused, so a pending pick is overwritten. Any parse or
        // substring failure keeps "s01".
        if (customFile != null) {
            // the new file must have unique name
            if (customFile.exists() && customFile.getPath().equals(backupCustomFile)) {
                // old custom siren has been changed, make a new unique name
                String oldName = customFile.getName();
                try {
                    int n = Integer.parseInt(oldName.substring(1, 3)) + 1;
                    if (n >= 100) {
                        n = 1;
                    }
                    fileName = "s" + String.format("%02d", n);
                } catch (Throwable t) {
                    // do nothing
                }
            } else {
                // reuse the 3-character base name, e.g. "s01" of "s01.mp3"
                String oldName = customFile.getName();
                try {
                    fileName = oldName.substring(0, 3);
                } catch (Throwable t) {
                    // do nothing
                }
            }
        }
        // With no extension known, the name stays without a dot, for example "s01".
        if (!extension.isEmpty()) {
            fileName = fileName + "." + extension;
        }
        return new File(sirenFolder, fileName);
    }

    // Content URIs use the extension from the path only when the last dot is within four
    // characters of the end, so "song.mp3" gives "mp3". Otherwise the extension comes from the
    // resolver's MIME type. Other schemes convert the path to a file URL and take its extension. A
    // null result becomes an empty string.
    private String getExtension(@NonNull Context context, @NonNull Uri uri) {
        String extension;

        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            String path = uri.getPath();
            if (path == null || (path.lastIndexOf(".") < path.length() - 4)) {
                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
            } else {
                int p = path.lastIndexOf(".");
                if (p >= 0) {
                    extension = path.substring(p + 1);
                } else {
                    extension = "";
                }
            }
        } else  {
            String path = uri.getPath();
            if (path != null) {
                String newUriPath = Uri.fromFile(new File(uri.getPath())).toString();
                Log2.rootTree.d("+++ We have file path: %s", newUriPath);
                extension = MimeTypeMap.getFileExtensionFromUrl(newUriPath);
            } else {
                extension = "";
            }
        }
        if (extension == null) extension = "";
        return extension;
    }

    // Asks for any audio type through a system chooser; the result arrives in onSirenFilePicked
    // through filePickResultLauncher.
    private void openFilePicker(View anchorView) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.pref_cam_siren_open_file_title));
        filePickResultLauncher.launch(chooserIntent);
    }

}
