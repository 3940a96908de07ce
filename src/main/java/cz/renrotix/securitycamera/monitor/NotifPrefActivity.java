/*
 * Shows the notification settings screen. The activity lays content out edge to edge, sets up the
 * toolbar, attaches one preference fragment and keeps a toast receiver registered only while
 * resumed. The fragment fills summaries for the interval and two ringtone preferences, opens the
 * system ringtone picker when a ringtone entry is clicked, and stores the picked URI in
 * preferences when the result returns. Its change listener, live between onStart and onStop,
 * refreshes a summary whenever one of those keys changes. Both ringtone entries use the same flow
 * and differ only in key and request code.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.LayoutRes;
import cz.renrotix.securitycamera.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.material.appbar.MaterialToolbar;

import androidx.activity.OnBackPressedCallback;
import unnamed.BasePreferenceFragment;
import unnamed.CameraEventReceiver;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.Log2;
import unnamed.LocalizedActivity;
import unnamed.PreferencesProvider;
import unnamed.StringResources;
import androidx.activity.EdgeToEdge;
import unnamed.ViewIds;
import androidx.core.view.WindowInsetsCompat;
import unnamed.AppConfig;

public class NotifPrefActivity extends LocalizedActivity {

    /**
     * The same tag is used to add the fragment and to look it up, so the two must stay equal.
     */
    private static final String NOTIF_PREF_FRAGMENT = "NotifPrefFragment";
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    private CameraEventReceiver toastInformator;

    /**
     * These codes tell the picker results apart in onActivityResult, so they must differ.
     */
    private static final int REQUEST_CODE_NOTIF_RINGTONE = 1;
    private static final int REQUEST_CODE_OVERHEAT_RINGTONE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the content view is set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_cam_preferences);
        // A. set toolbar
        MaterialToolbar toolbar = findViewById(ViewIds.cam_prefs_appbar);

        // toolbar and content get their padding from the window insets
        final View mainContent = findViewById(ViewIds.cam_prefs_fragment);
        // The listener sits on the toolbar but pads both the toolbar and the content container.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyInsets(toolbar, mainContent, v, insets));

        setSupportActionBar(toolbar);
        // The navigation icon closes the screen, just as the back callback below does.
        toolbar.setNavigationOnClickListener(v -> NotifPrefActivity.this.finish());

        // B. Receiver informing user by toasts
        toastInformator = new CameraEventReceiver(this);

        // C. Add preference fragment
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, and the null
        // check stops a duplicate from being added.
        BasePreferenceFragment prefFragment = (BasePreferenceFragment) fm.findFragmentByTag(NOTIF_PREF_FRAGMENT);
        if (prefFragment == null) {
            // not stored in savestate bundle, so we need to add it
            // The fragment is added under NOTIF_PREF_FRAGMENT so the lookup above can find it
            // after rotation.
            fm.beginTransaction()
                    .add(ViewIds.cam_prefs_fragment, new NotifPrefFragment(), NOTIF_PREF_FRAGMENT)
                    .commit();
        }

        // Back press (new way)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is created enabled, so back always finishes this activity.
                NotifPrefActivity.this.finish();
            }
        });

    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with registerReceiver in onResume, so toasts appear only while the screen is in
        // the foreground.
        toastInformator.unregisterReceiver();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered again on each resume because onPause removes it.
        toastInformator.registerReceiver();
    }

    /**
     * Holds the notification preferences. Its listener method is also called directly from
     * onCreatePreferences to fill the first summaries.
     */
    public static class NotifPrefFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Without a context the preferences can't be reached, so the picked ringtone is
            // dropped after logging.
            if(getContext() == null){
                Log2.rootTree.e("Cannot resolve selected ringtone, context is null");
                return;
            }

            // ringtone picker
            if (requestCode == REQUEST_CODE_NOTIF_RINGTONE && resultCode == RESULT_OK) {
                if (data != null) {
                    // Only a RESULT_OK reply with a non-null picked URI is saved; any other result
                    // leaves the stored value unchanged.
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtoneUri != null) {
                        SharedPreferences sp = PreferencesProvider.getPreferences(getContext());
                        // Writing the key lets the change listener, when registered, refresh this
                        // entry's summary.
                        sp.edit().putString("notif_ringtone", ringtoneUri.toString()).apply();
                    }
                }
            } else if (requestCode == REQUEST_CODE_OVERHEAT_RINGTONE && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtoneUri != null) {
                        SharedPreferences sp = PreferencesProvider.getPreferences(getContext());
                        sp.edit().putString("notif_overheat_ringtone", ringtoneUri.toString()).apply();
                    }
                }
            }

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Loads the preference tree before any findPreference lookup in the listener.
            setPreferencesFromResource(R.xml.notif_pref, rootKey);

            if(getContext() != null){
                SharedPreferences sp = PreferencesProvider.getPreferences(getContext());
                // Runs the listener once per key so the summaries show current values before any
                // change happens.
                onSharedPreferenceChanged(sp, "notif_interval");
                onSharedPreferenceChanged(sp, "notif_ringtone");
                onSharedPreferenceChanged(sp, "notif_overheat_ringtone");
            }

        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            // Opens the picker for notification sounds with the default entry shown and the silent
            // entry hidden.
            if ("notif_ringtone".equals(preference.getKey())) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false);
                Uri defaultRingToneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultRingToneUri);

                String currentRingtoneUri = getPreferenceScreen().getSharedPreferences()
                        .getString("notif_ringtone", "");
                // An empty stored string preselects the system default notification sound;
                // otherwise the stored URI is preselected.
                Uri ringtoneUri = currentRingtoneUri.isEmpty() ? defaultRingToneUri : Uri.parse(currentRingtoneUri);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri );

                // The reply arrives in onActivityResult under this request code.
                startActivityForResult(intent, REQUEST_CODE_NOTIF_RINGTONE);
                return true;
            }

            // Same picker flow for the overheat sound, stored under its own key and request code.
            if ("notif_overheat_ringtone".equals(preference.getKey())) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false);
                Uri defaultRingToneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultRingToneUri);

                String currentRingtoneUri = getPreferenceScreen().getSharedPreferences()
                        .getString("notif_overheat_ringtone", "");
                Uri ringtoneUri = currentRingtoneUri.isEmpty() ? defaultRingToneUri : Uri.parse(currentRingtoneUri);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri );

                startActivityForResult(intent, REQUEST_CODE_OVERHEAT_RINGTONE);
                return true;
            }

            // Other entries get the default click handling.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if ("notif_interval".equals(key) ) {
                ListPreference listPref = findPreference(key);
                if (listPref != null) {

                    // When unset, the default is the dialog value at index DEFAULT_NOTIF_INTERVAL.
                    String currentIntString = sharedPreferences.getString(key,
                            getResources().getStringArray(R.array.pref_notif_int_dialog_values)
                                    [AppConfig.getInstance().DEFAULT_NOTIF_INTERVAL()]);
                    String [] intervals = getResources().getStringArray(R.array.pref_notif_int_summ_entries);

                    // The summary entries use the same positions as the list values, so this index
                    // selects the matching text.
                    int currentIntIndex = listPref.findIndexOfValue(currentIntString);

                    // Index 0 shows its entry as is; a positive index, e.g. 2, is formatted into
                    // pref_notif_int_summ; -1, meaning the value is not found, leaves the summary
                    // unchanged.
                    if (currentIntIndex == 0){
                        listPref.setSummary(intervals[0]);
                    } else if (currentIntIndex > 0) {
                        listPref.setSummary(getString(StringResources.pref_notif_int_summ,intervals[currentIntIndex]));
                    }
                }
            }  else if ("notif_ringtone".equals(key)) {

                Preference pref = findPreference(key);
                if (pref != null) {
                    // An empty string falls back to the default notification URI.
                    String ringtoneUriString = sharedPreferences.getString(key, "");
                    Uri ringtoneUri = ringtoneUriString.isEmpty()
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            : Uri.parse(ringtoneUriString);
                    // getRingtone can return null, and then the summary shows the unknown text.
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                    if (ringtone != null){
                        pref.setSummary(ringtone.getTitle(getActivity()));
                    } else {
                        pref.setSummary(StringResources.unknown);
                    }
                }

            } else if ("notif_overheat_ringtone".equals(key)) {
                // Same summary logic as the notification ringtone, under the overheat key.
                Preference pref = findPreference(key);
                if (pref != null) {
                    String ringtoneUriString = sharedPreferences.getString(key, "");
                    Uri ringtoneUri = ringtoneUriString.isEmpty()
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            : Uri.parse(ringtoneUriString);
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                    if (ringtone != null){
                        pref.setSummary(ringtone.getTitle(getActivity()));
                    } else {
                        pref.setSummary(StringResources.unknown);
                    }
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The listener is registered only while the fragment is started, so changes made while
            // it is stopped produce no summary update.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);

        }

        @Override
        public void onStop() {
            super.onStop();
            // Must pair with the registration in onStart so the listener is not left attached
            // after the fragment stops.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Combines system-bar and cutout insets. The toolbar takes the top, left and right sides, and
     * the content takes the left, right and bottom. With a top of 24 and a bottom of 48, the
     * toolbar gets top padding 24 and the content gets bottom padding 48. Returning CONSUMED stops
     * the insets from reaching child views.
     */
    public static WindowInsetsCompat applyInsets(MaterialToolbar toolbar, View mainContent, View view, WindowInsetsCompat windowInsets) {
        // system bars and display cutout
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        // Inset the toolbar down by status bar height
        toolbar.setPadding(insets.left, insets.top, insets.right, 0);
        // Move content container up by nav/soft keys heights
        mainContent.setPadding(insets.left,0, insets.right, insets.bottom);

        // Return CONSUMED if you don't want want the window insets to keep being
        // passed down to descendant views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Finishes the given activity, the same as the toolbar navigation and the back handling do.
     */
    public static void onNavigationClick(NotifPrefActivity act, View view) {
        act.finish();
    }
}
