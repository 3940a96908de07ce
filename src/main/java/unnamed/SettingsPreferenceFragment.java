package unnamed;

import com.google.android.material.color.MaterialColors;

import androidx.lifecycle.ViewModelProvider;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.utils.ColorPickerExtendedPreference;
import cz.renrotix.securitycamera.utils.FocusPreference;
import cz.renrotix.securitycamera.utils.LiveFeedPreference;

import java.util.HashMap;

public class SettingsPreferenceFragment extends BasePreferenceFragment {
    private CameraViewModel viewModel;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (!viewModel.isMissingData()) {
            view.setBackgroundColor(MaterialColors.getColor(requireContext(), android.R.attr.windowBackground, -1));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (viewModel.isMissingData()) {
            return;
        }
        ((CamPreferencesActivity) requireActivity()).setTopAppBarDefault(R.string.pref_cam_advanced_title);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String str) {
        CameraViewModel cameraViewModel = (CameraViewModel) new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        viewModel = cameraViewModel;
        if (!cameraViewModel.isMissingData()) {
            setPreferencesFromResource(R.xml.cam_pref_advanced, str);

            Context requireContext = requireContext();
            BaseCameraSettings cameraData = viewModel.getCameraData();
            int appCodeVersion = cameraData.getAppCodeVersion();
            LiveFeedPreference onLiveFeedChange = (LiveFeedPreference) findPreference("pref_cam_live_feed");
            if (onLiveFeedChange != null) {
                if (appCodeVersion >= 55) {
                    String liveFeedState;
                    if (appCodeVersion >= 127) {
                        liveFeedState = cameraData.getSettingsString("lf", "AHD");
                    } else {
                        liveFeedState = "A".concat(requireContext.getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE)
                                .getBoolean("hdVideo_" + viewModel.getCameraId(), true) ? "HD" : "SD");
                    }
                    onLiveFeedChange.setData(liveFeedState);
                    onLiveFeedChange.setSummary(LiveFeedUtils.liveFeedStateToSummary(requireContext, liveFeedState));
                    onLiveFeedChange.setOnPreferenceChangeListener((preference, newValue) ->
                            handleLiveFeedChange(appCodeVersion, cameraData, requireContext, preference, newValue));
                    onLiveFeedChange.setEnabled(true);
                } else {
                    onLiveFeedChange.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    onLiveFeedChange.setEnabled(false);
                }
            }
            FocusPreference onFocusChange = (FocusPreference) findPreference("pref_cam_focus");
            if (onFocusChange != null) {
                int settingsInt = cameraData.getSettingsInt("focuM", 0);
                if (appCodeVersion < 93) {
                    onFocusChange.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    onFocusChange.setEnabled(false);
                } else if (cameraData.getSettings().containsKey("cameraZoomSupported")) {
                    onFocusChange.setSummary(getString(R.string.pref_cam_focus_not_supported, getString(R.string.pref_cam_focus_common_camera)));
                    onFocusChange.setEnabled(false);
                } else if (appCodeVersion <= 95) {
                    onFocusChange.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    onFocusChange.setEnabled(false);
                } else if (viewModel.getOriginalCameraNo() != cameraData.getCameraNo()) {
                    onFocusChange.setSummary(null);
                    onFocusChange.setEnabled(false);
                } else if (settingsInt <= 0) {
                    onFocusChange.setSummary(getString(R.string.pref_cam_focus_not_supported, CameraUtils.getCameraFacingName(requireContext, CameraUtils.parseStringListToArrayInt(cameraData.getSettingsString("camerasList")), cameraData.getSettingsInt("cameraNo", 0))));
                    onFocusChange.setEnabled(false);
                } else {
                    int settingsInt2 = cameraData.getSettingsInt("focus", 0);
                    onFocusChange.setInitialValues(settingsInt, settingsInt2);
                    onFocusChange.setEnabled(true);
                    onFocusChange.setTitle(getString(R.string.pref_cam_focus_title));
                    onFocusChange.setSummary(CameraUtils.getFocusDistanceText(requireContext, settingsInt2));
                    onFocusChange.setOnPreferenceChangeListener((preference, newValue) ->
                            handleFocusChange(cameraData, requireContext, preference, newValue));
                }
            }
            SwitchPreferenceCompat onMeteringChange = (SwitchPreferenceCompat) findPreference("pref_cam_metering_center");
            if (onMeteringChange != null) {
                Integer settingsUniValueAsInt = cameraData.getSettingsUniValueAsInt(0);
                if (appCodeVersion < 187) {
                    onMeteringChange.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    onMeteringChange.setEnabled(false);
                } else if (settingsUniValueAsInt == null || settingsUniValueAsInt.intValue() == 0) {
                    onMeteringChange.setSummary(getString(R.string.pref_cam_center_metering_not_supported));
                    onMeteringChange.setEnabled(false);
                } else {
                    String settingsUniValue = cameraData.getSettingsUniValue(1);
                    onMeteringChange.setChecked(!(settingsUniValue == null || settingsUniValue.equals("0")));
                    onMeteringChange.setOnPreferenceChangeListener((preference, newValue) ->
                            handleMeteringChange(cameraData, preference, newValue));
                    onMeteringChange.setEnabled(true);
                }
            }
            ColorPickerExtendedPreference onTimestampEnabledChange = (ColorPickerExtendedPreference) findPreference("pref_cam_write_timestamp");
            if (onTimestampEnabledChange != null) {
                onTimestampEnabledChange.setChecked(cameraData.getSettingsBoolean("wrTs"));
                if (appCodeVersion < 103) {
                    onTimestampEnabledChange.setSummary(getString(R.string.pref_cam_upgrade_cam));
                } else if (appCodeVersion < 106) {
                    onTimestampEnabledChange.setSummary(getString(R.string.pref_cam_timestamp_color_unsupported));
                } else {
                    onTimestampEnabledChange.setColor(cameraData.getSettingsInt("tsC", -65536));
                    colorPreferenceSetSummary(onTimestampEnabledChange, onTimestampEnabledChange.isChecked(), onTimestampEnabledChange.getColor());
                }
                onTimestampEnabledChange.setOnPreferenceChangeListener((preference, newValue) ->
                        handleTimestampEnabledChange(cameraData, preference, newValue));
                onTimestampEnabledChange.setOnColorChangedListener((preference, newValue) ->
                        handleColorPickerSelected(cameraData, preference, newValue));
                onTimestampEnabledChange.setEnabled(appCodeVersion < 103 ? false : true);
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(@Nullable Preference preference) {
        if (getActivity() != null) {
            int appCodeVersion = viewModel.getCameraData().getAppCodeVersion();
            if (preference instanceof FocusPreference) {
                FocusPreferenceDialog newInstance = FocusPreferenceDialog.newInstance(preference.getKey());
                newInstance.setTargetFragment(this, 0);
                newInstance.show(getActivity().getSupportFragmentManager(), "FocusPreferenceDialog");
            } else if ((preference instanceof ColorPickerExtendedPreference) && appCodeVersion >= 106) {
                ColorPickerPreferenceDialog newInstance2 = ColorPickerPreferenceDialog.newInstance(preference.getKey());
                newInstance2.setTargetFragment(this, 0);
                newInstance2.show(getActivity().getSupportFragmentManager(), "ColorPickerPreferenceDialog");
            } else if ((preference instanceof LiveFeedPreference) && appCodeVersion >= 55) {
                LiveFeedPreferenceDialog newInstance3 = LiveFeedPreferenceDialog.newInstance(preference.getKey(), appCodeVersion);
                newInstance3.setTargetFragment(this, 0);
                newInstance3.show(getActivity().getSupportFragmentManager(), "LiveFeedPreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        } else {
            return;
        }
    }

    private final boolean handleColorPickerSelected(BaseCameraSettings baseCameraSettings, Preference preference, Object obj) {
        baseCameraSettings.getSettings().put("wrTs", Boolean.TRUE);
        baseCameraSettings.getSettings().put("tsC", obj);
        colorPreferenceSetSummary((ColorPickerExtendedPreference) preference, true, ((Integer) obj).intValue());
        return true;
    }

    private final boolean handleTimestampEnabledChange(BaseCameraSettings baseCameraSettings, Preference preference, Object obj) {
        baseCameraSettings.getSettings().put("wrTs", obj);
        HashMap<String, Object> settings = baseCameraSettings.getSettings();
        ColorPickerExtendedPreference colorPickerExtendedPreference = (ColorPickerExtendedPreference) preference;
        settings.put("tsC", Integer.valueOf(colorPickerExtendedPreference.getColor()));
        colorPreferenceSetSummary(colorPickerExtendedPreference, ((Boolean) obj).booleanValue(), colorPickerExtendedPreference.getColor());
        return true;
    }

    private static boolean handleFocusChange(BaseCameraSettings baseCameraSettings, Context context, Preference preference, Object obj) {
        int intValue = ((Integer) obj).intValue();
        FocusPreference focusPreference = (FocusPreference) preference;
        baseCameraSettings.getSettings().put("focus", Integer.valueOf(intValue));
        focusPreference.setSummary(CameraUtils.getFocusDistanceText(context, intValue));
        return true;
    }

    private static boolean handleMeteringChange(BaseCameraSettings baseCameraSettings, Preference preference, Object obj) {
        baseCameraSettings.setSettingsUniValue(1, ((Boolean) obj).booleanValue() ? "1" : "0");
        return true;
    }

    private final boolean handleLiveFeedChange(int i, BaseCameraSettings baseCameraSettings, Context context, Preference preference, Object obj) {
        String str = (String) obj;
        if (i >= 127) {
            baseCameraSettings.getSettings().put("lf", str);
        } else {
            context.getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).edit()
                    .putBoolean("hdVideo_" + viewModel.getCameraId(), str.contains("HD")).apply();
        }
        ((LiveFeedPreference) preference).setSummary(LiveFeedUtils.liveFeedStateToSummary(context, str));
        return true;
    }

    private void colorPreferenceSetSummary(ColorPickerExtendedPreference colorPickerExtendedPreference, boolean z, int i) {
        if (z) {
            int findColorIndex = CameraUtils.findColorIndex(AppConfig.COLOR_PICKER_COLORS, i);
            colorPickerExtendedPreference.setSummary(AppConfig.COLOR_PICKER_COLOR_NAMES[findColorIndex]);
            return;
        }
        colorPickerExtendedPreference.setSummary(R.string.off);
    }
}
