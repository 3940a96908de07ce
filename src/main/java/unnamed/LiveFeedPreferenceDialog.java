/*
 * Preference dialog that edits a live-feed option string through three radio buttons (audio and
 * video, video only, audio only) and an HD check box. onCreateDialog loads the string from the
 * preference, or from saved state after recreation. onBindDialogView decodes it into control
 * states, and getLiveFeedOptions rebuilds it from the controls when state is saved or when the
 * dialog closes with a positive result. Older camera versions are limited to audio with video.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.LiveFeedPreference;

/**
 * Live feed dialog
 */
public class LiveFeedPreferenceDialog extends PreferenceDialogBase {

    private static final String LIVE_FEED_STATE = "liveFeedState";
    private static final String ARG_CAMERA_VERSION_CODE = "cameraVersionCode";

    private RadioButton radioButtonAv;
    private RadioButton radioButtonV;
    private RadioButton radioButtonA;
    private CheckBox checkBoxHD;

    private String liveFeedOptions;

    public LiveFeedPreferenceDialog() {
    }

    /**
     * The preference key and the camera version travel in the fragment arguments; the version is
     * read back when the view is bound.
     */
    public static LiveFeedPreferenceDialog newInstance(String key, int cameraVersionCode) {
        LiveFeedPreferenceDialog fragment = new LiveFeedPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        b.putInt(ARG_CAMERA_VERSION_CODE, cameraVersionCode);
        fragment.setArguments(b);

        return fragment;
    }

    private LiveFeedPreference getThisPreference() {
        DialogPreference pref = getPreference();
        if (pref instanceof LiveFeedPreference) {
            return (LiveFeedPreference)pref;
        } else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        int cameraVersionCode;
        Bundle b = getArguments();
        // Missing arguments count as version 0, which falls under the older-camera restrictions
        // below.
        cameraVersionCode = b == null ? 0 : b.getInt(ARG_CAMERA_VERSION_CODE, 0);

        radioButtonAv = view.findViewById(R.id.pref_cam_livefeed_av);
        radioButtonV = view.findViewById(R.id.pref_cam_livefeed_v);
        radioButtonA = view.findViewById(R.id.pref_cam_livefeed_a);
        checkBoxHD = view.findViewById(R.id.pref_cam_livefeed_hd);
        TextView warningView = view.findViewById(R.id.pref_cam_livefeed_warning);

        // set current state
        if (LiveFeedUtils.isLiveFeedHdVideo(liveFeedOptions)) {
            // HD video wanted
            checkBoxHD.setChecked(true);
            if (LiveFeedUtils.isLiveFeedAudio(liveFeedOptions)) {
                // audio as well - so A/V
                radioButtonAv.setChecked(true);
            } else {
                // only hi-res video, no audio
                radioButtonV.setChecked(true);
            }
        } else if (LiveFeedUtils.isLiveFeedSdVideo(liveFeedOptions)) {
            // video wanted
            checkBoxHD.setChecked(false); // but standard res
            if (LiveFeedUtils.isLiveFeedAudio(liveFeedOptions)) {
                // audio as well - so A/V
                radioButtonAv.setChecked(true);
            } else {
                // only std-res video, no audio
                radioButtonV.setChecked(true);
            }
        } else {
            if (LiveFeedUtils.isLiveFeedAudio(liveFeedOptions)) {
                // audio only
                ((CheckBox)view.findViewById(R.id.pref_cam_livefeed_hd)).setChecked(true); // we will display hd as checked first
                checkBoxHD.setEnabled(false); // but disabled - there is no video to choose hd
                radioButtonA.setChecked(true);
            } else {
                // neither audio nor video - default to a/v
                radioButtonAv.setChecked(true);
                checkBoxHD.setChecked(true);
                checkBoxHD.setEnabled(true);
            }
        }

        // This check runs after the stored state is applied, so a stored audio-only or video-only
        // choice stays selected even though its button is disabled.
        if (cameraVersionCode < 127) {
                // below camera version 127 only audio with video can be chosen
                radioButtonA.setEnabled(false); // disable audio-only option
                radioButtonV.setEnabled(false); // disable video-only option
                warningView.setVisibility(View.VISIBLE);
            } else {
                warningView.setVisibility(View.GONE);
        }

        // set listeners
        radioButtonAv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks keep the HD box in step with the choice: both video options enable it and
                // audio only disables it. Its checked state is never changed here, so going back
                // to video restores the earlier HD choice.
                enableHdCheckBox(v);
            }
        });
        radioButtonV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableHdSecondCheckBox(v);
            }
        });
        radioButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableHdCheckBox(v);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LiveFeedPreference thisPreference = getThisPreference();

        // onBindDialogView decodes liveFeedOptions, so it must hold a value before the dialog view
        // is bound; a recreated dialog uses the saved string, so unsaved edits survive recreation.
        liveFeedOptions = savedInstanceState == null ? thisPreference.getData() : savedInstanceState.getString(LIVE_FEED_STATE);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            LiveFeedPreference thisPreference = getThisPreference();
            // save value
            String value = getLiveFeedOptions();
            // The change listener can veto the new value, and only an accepted value is stored; a
            // negative result leaves the preference untouched.
            if (thisPreference.callChangeListener(value)) {
                thisPreference.setData(value);
            }
        }
    }

    private void enableHdCheckBox(View v) {
        checkBoxHD.setEnabled(true);
    }

    private void disableHdCheckBox(View v) {
        checkBoxHD.setEnabled(false);
    }

    private void enableHdSecondCheckBox(View v) {
        checkBoxHD.setEnabled(true);
    }

    /**
     * Encodes the controls as an optional A followed by HD or SD when video is chosen: audio and
     * video in HD gives AHD, video only in SD gives SD, and audio only gives A. The HD box is
     * ignored when audio only is selected.
     */
    private String getLiveFeedOptions() {
        StringBuilder result = new StringBuilder();
        if (radioButtonAv.isChecked() || radioButtonA.isChecked()) {
            // audio
            result.append("A");
        }
        if (radioButtonAv.isChecked() || radioButtonV.isChecked()) {
            // video, in HD or SD
            result.append(checkBoxHD.isChecked() ? "HD" : "SD");
        }
        return result.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String name = LIVE_FEED_STATE;
        // Saves the current control state, not the original preference value, and onCreateDialog
        // reads it back on recreation.
        outState.putString(name, getLiveFeedOptions());
    }
}
