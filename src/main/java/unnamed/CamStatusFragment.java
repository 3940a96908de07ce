/*
 * Renders the camera status screen: an on/off switch and info cards that reflect the camera thread
 * state, the charger, connectivity, permissions, battery optimization, app updates, screen lock
 * and the user's monitor devices, plus a navigation drawer and a 30-second inactivity timer that
 * asks the host to show its lock screen. The host activity must be a CamStatusActivity, because
 * onAttach casts to it and most handlers call it without a null check. onViewCreated finds the
 * views and wires the handlers. onResume then registers the battery receiver, the connectivity
 * listener, a Firestore listener on the user's monitors and the touch-driven timer, and onPause
 * removes them again. Any of these sources can call showState, which redraws everything from
 * current state but does nothing unless the fragment is resumed and has a view.
 */
package unnamed;

import com.google.firebase.firestore.DocumentSnapshot;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import cz.renrotix.securitycamera.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.utils.CamStatusInfo;
import cz.renrotix.securitycamera.utils.TouchLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CamStatusFragment extends Fragment {
    /**
     * Thirty seconds in milliseconds. It is both the delay before goScreenLock runs and the
     * duration of the screensaver progress animation, so the bar fills at the moment the lock
     * screen is requested.
     */
    private static final int SCREEN_LOCK_TIMEOUT = 30 * 1000;

    /**
     * Set true only at the end of onViewCreated and false in onDestroyView; exposed through
     * isViewCreated.
     */
    private boolean viewCreated;
    /**
     * Gates showState: true only between onResume and onPause, so callbacks that arrive late
     * redraw nothing.
     */
    private boolean isResumed;
    /**
     * Settings object taken in onAttach; supplies the user id and email, the operation mode, the
     * boot capability and the version name.
     */
    private AppSettings gNotifier;
    private CamStatusActivity mActivity;
    private View fragmentView;
    private CamStatusFragmentEvents camStatusFragmentEvents;

    /**
     * Last charger state taken from the battery broadcast; false until the first broadcast is
     * received.
     */
    private boolean isPlugged;

    private Handler timerHandler;

    /**
     * Shared DeviceInfo instance, used here to add and remove the connectivity listener.
     */
    private DeviceInfo states;
    private CamStatusInfo infoBasic;
    private LinearLayout infoNoMonitor;
    private RelativeLayout infoBlock;
    private CamStatusInfo infoCharger;
    private CamStatusInfo infoNoEssentialPerms;
    private CamStatusInfo infoNoOverlay;
    private CamStatusInfo infoBatteryOpt;
    private CamStatusInfo infoLock;
    private CamStatusInfo infoMainWarning;
    private CamStatusInfo infoUpdateAvailable;
    /**
     * Bar inside infoBlock whose width showStatusProgress scales to the done/total fraction.
     */
    private View infoProgress;
    /**
     * Bar scaled from 0 to 1 over SCREEN_LOCK_TIMEOUT to show how long remains before the lock
     * screen.
     */
    private View screenSaverProgress;
    private TouchLinearLayout bodyContainer;
    private SwitchCompat buttonOnOff;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ConnectivityListener connectivityListener;
    private BroadcastReceiver batteryReceiver;
    /**
     * Keeps register and unregister paired. Android throws IllegalArgumentException when a
     * receiver that is not registered is unregistered.
     */
    private boolean isBatteryReceiverRegistered;
    /**
     * Firestore registration created in each onResume and removed in onPause.
     */
    private ListenerRegistration monitorsListener;

    /**
     * True when the latest server-confirmed monitors query returned no documents.
     */
    private boolean noMonitors;
    /**
     * "manufacturer model" of the first monitor whose appCode is below the threshold, or empty
     * when there is none. An empty value means no warning.
     */
    private String noRtdbMonitors;

    /**
     * Posted on timerHandler by resetScreenLockTimer. It does nothing if onAttach found no host
     * activity.
     */
    private final Runnable goScreenLock = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null) {
                mActivity.showLockScreen();
            }
        }
    };

    /**
     * Builds the fragment with no arguments; all state comes from the host and from settings.
     */
    public static CamStatusFragment create() {
        CamStatusFragment fragment = new CamStatusFragment();
        return fragment;
    }

    /**
     * Returns true when the app is exempt from battery optimizations, so the battery-optimization
     * card stays hidden.
     */
    private boolean isBatteryOptimizationOk() {
        String packageName = requireContext().getPackageName();
        PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the check counts as passed, so no warning card is shown.
        if (pm == null) {
            return true;
        }
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log2.rootTree.d("onAttach");
        // The host must be a CamStatusActivity, otherwise this cast throws ClassCastException.
        mActivity = (CamStatusActivity)getActivity();
        gNotifier = AppSettings.getInstance(context);
        if (mActivity != null) {
            camStatusFragmentEvents = mActivity;
        }
        // Lets the host set up the system bars for this screen as soon as the fragment is
        // attached.
        if (camStatusFragmentEvents != null) {
            camStatusFragmentEvents.onCamStatusSystemBarsRequest();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log2.rootTree.d("onConfigurationChanged");
        // Forwards the new configuration so the drawer toggle icon is refreshed. mDrawerToggle
        // exists only after onViewCreated.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.rootTree.d("onCreate");
        isResumed = false;
        isBatteryReceiverRegistered = false;
        // The receiver is created once per fragment instance but is registered only while the
        // fragment is resumed.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1. AC, USB and wireless count as plugged; any other
                // value, such as 0 on battery, sets isPlugged to false before the redraw.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB);
                isPlugged = isPlugged || (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                showState();
            }
        };
        noMonitors = false;
        noRtdbMonitors = "";
        states = DeviceInfo.getInstance();
        // The connectivity callback only posts showState to the UI thread, so the listener can be
        // invoked from any thread.
        connectivityListener = online -> mActivity.runOnUiThread(this::showState);
        isPlugged = false;
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here, so goScreenLock runs on the UI thread.
        timerHandler = new Handler();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; onViewCreated wires the views.
        return inflater.inflate(LayoutRes.fragment_cam_status, container, false);
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown matches onResume step for step: touch listener, timer, Firestore listener,
        // connectivity listener and battery receiver. Clearing isResumed makes any callback that
        // is already queued skip showState.
        bodyContainer.setOnInterceptTouchListener(null);
        isResumed = false;
        // Removes the pending lock request so the lock screen is not shown after the user has left
        // this screen.
        timerHandler.removeCallbacks(goScreenLock);
        monitorsListener.remove();
        states.removeConnectivityListener(connectivityListener);
        unregisterBatteryReceiver();
        screenSaverProgress.clearAnimation();
        Log2.rootTree.d("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before showState below, which returns early while isResumed is false.
        isResumed = true;
        Log2.rootTree.d("onResume");
        showState();
        states.addConnectivityListener(requireContext(), connectivityListener);
        registerBatteryReceiver();
        CollectionReference collection = FirebaseFirestore.getInstance().collection("monitors");
        String userId = gNotifier.getUserId();
        // Queries the monitor documents whose userId matches the signed-in user.
        // MetadataChanges.INCLUDE also fires the listener on metadata-only changes, for example
        // when a cached result is confirmed by the server.
        monitorsListener = collection.whereEqualTo("userId", userId)
                .addSnapshotListener(MetadataChanges.INCLUDE, (snapshots, e) -> {
            // snapshots is null when the listener reports an error in e. The error is ignored and
            // the previous state is kept.
            if (snapshots == null) {
                return;
            }
            // Results from the local cache are skipped, so the no-monitors and old-monitor
            // warnings are decided only from results that came from the server.
            if (snapshots.getMetadata().isFromCache()) {
                return;
            }
            boolean change = false;
            String noRtdbMonitorsNew = "";

            final List<DocumentSnapshot> docs = snapshots.getDocuments();
            StringBuilder noRtdbMonitorsOut = new StringBuilder();
            for (DocumentSnapshot monitor : docs) {
                // check monitors version
                Number appCode = monitor.get("appCode", Number.class);
                // A missing appCode gives null, and that monitor is never flagged.
                Long devModelCode = appCode != null ? appCode.longValue() : null;
                // Only the last three digits are compared. For example, appCode 2157 gives 157,
                // which is below 158 and flagged; 2158 gives 158 and is not flagged.
                if ((devModelCode != null) && ((devModelCode % 1000) < 158)) {
                    Log2.rootTree.d("Monitor %s doesnt support rtdb media", monitor.getId());
                    // The first flagged device alone feeds noRtdbMonitors for the card.
                    // noRtdbMonitorsOut lists every flagged device, each on a new line, for the
                    // dialog.
                    if (noRtdbMonitorsNew.isEmpty()) {
                        noRtdbMonitorsNew = monitor.getString("manufacturer") + " " + monitor.getString("model");
                    }
                    noRtdbMonitorsOut.append("\n").append(monitor.getString("manufacturer")).append(" ").append(monitor.getString("model"));
                }
            }
            // The dialog is shown only when the first flagged name changes, so repeated snapshots
            // with the same first device do not show it again.
            if (!noRtdbMonitors.equals(noRtdbMonitorsNew)) {
                noRtdbMonitors = noRtdbMonitorsNew;
                if (!noRtdbMonitors.isEmpty()) {
                    mActivity.showNoRtdbMonitorsInfo(getString(StringResources.cam_status_dialog_rtdb_monitors, noRtdbMonitorsOut.toString()));
                }
                change = true;
            }
            // Hidden on every snapshot that flags nothing, even when the value did not change.
            if (noRtdbMonitors.isEmpty()) {
                mActivity.hideNoRtdbMonitorsInfo();
            }

            if (noMonitors != snapshots.isEmpty()) {
                noMonitors = snapshots.isEmpty();
                change = true;
            }
            // Redraws only if the flagged name or the empty state changed.
            if (change) {
                showState();
            }
        });

        // Starts the inactivity countdown. Presses on the body, drawer events and menu selections
        // restart it.
        resetScreenLockTimer();
        bodyContainer.setOnInterceptTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a new press restarts the timer, not every move of a gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resetScreenLockTimer();
                }
                return false;
            }
        });

        // Asks the host to check for an app update on every resume.
        mActivity.checkForAppUpdate();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Matches the hamburger icon to the drawer's open or closed state once the view is
        // restored.
        mDrawerToggle.syncState();
        Log2.rootTree.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("onStop");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        fragmentView = view;
        MaterialToolbar toolbar = fragmentView.findViewById(ViewIds.camstatus_appbar);
        toolbar.setTitle(StringResources.app_name);
        bodyContainer = fragmentView.findViewById(ViewIds.camstatus_content);
        View btnsLayout = fragmentView.findViewById(ViewIds.cam_status_buttons);
        // set insets listener only to toolbar
        NavigationView navigationView = fragmentView.findViewById(ViewIds.navig_drawer_cam);
        // Toolbar gets the raw system-bar and cutout insets at the top and sides. Body and buttons
        // get the standard margin plus the side insets, the buttons also get the bottom inset, and
        // the drawer gets only the left inset. For example, with a 16 px margin and a 40 px left
        // cutout, the body's left padding is 56. Returning CONSUMED stops children from applying
        // the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets iv = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int margin = (int)getResources().getDimension(R.dimen.activity_standard_margin);
            toolbar.setPadding(
                    iv.left,
                    iv.top,
                    iv.right,
                    0);
            bodyContainer.setPadding(
                    margin + iv.left,
                    bodyContainer.getPaddingTop(),
                    margin + iv.right,
                    bodyContainer.getPaddingBottom());
            btnsLayout.setPadding(
                    margin + iv.left,
                    btnsLayout.getPaddingTop(),
                    margin + iv.right,
                    margin + iv.bottom);
            navigationView.setPadding(
                    iv.left,
                    0,
                    0,
                    0);
            return WindowInsetsCompat.CONSUMED;
        });
        // The toolbar becomes the activity's action bar, which the drawer toggle below drives.
        mActivity.setSupportActionBar(toolbar);
        View toolbar_shadow = fragmentView.findViewById(ViewIds.toolbar_shadow);
        if (toolbar_shadow != null) {
            toolbar_shadow.setVisibility(View.GONE);
        }

        mDrawerLayout = fragmentView.findViewById(ViewIds.drawer_layout_cam);
        // Opening or closing the drawer counts as user activity and restarts the lock timer.
        mDrawerToggle = new ActionBarDrawerToggle(
                mActivity,
                mDrawerLayout,
                toolbar,
                StringResources.navig_drawer_open,
                StringResources.navig_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Log2.rootTree.d("Drawer closed");
                resetScreenLockTimer();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Log2.rootTree.d("Drawer opened");
                resetScreenLockTimer();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Portrait uses larger top and bottom padding around the switch than landscape does.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int padding = getResources().getDimensionPixelSize(
                portrait ? R.dimen.activity_standard_25_margin : R.dimen.activity_standard_15_margin);
        int padding_btm = getResources().getDimensionPixelSize(
                portrait ? R.dimen.activity_standard_2_margin : R.dimen.activity_standard_margin);
        buttonOnOff = fragmentView.findViewById(ViewIds.cam_onoff_switch);
        buttonOnOff.setPadding(0, padding, 0, padding_btm);
        // The switch cannot toggle itself. Touches go to the host through onSwitchClick, and the
        // checked state is set only by showState.
        buttonOnOff.setClickable(false);
        buttonOnOff.setOnTouchListener((v, event) -> {
            onSwitchClick();
            return false;
        });

        infoProgress = fragmentView.findViewById(ViewIds.cam_onoff_progress);
        infoProgress.setVisibility(View.INVISIBLE);
        infoBlock = (RelativeLayout)fragmentView.findViewById(ViewIds.cam_onoff_block);

        TextView btnPreview = fragmentView.findViewById(ViewIds.cam_status_btn_preview);
        btnPreview.setOnClickListener(v -> {
            mActivity.showPreviewScreen();
        });

        RelativeLayout btnScreensaver = fragmentView.findViewById(ViewIds.cam_status_btn_screensaver);
        btnScreensaver.setOnClickListener(v -> mActivity.showLockScreen());

        navigationView.setNavigationItemSelectedListener(new NavigationItemListener());
        Menu menu = navigationView.getMenu();
        // The start-on-boot item is enabled per settings, and the change-to-monitor item is shown
        // only when ConsentUtils allows it.
        menu.findItem(ViewIds.navig_camera_start_on_boot).setEnabled(gNotifier.canStartAfterBoot());
        menu.findItem(ViewIds.navig_change_to_monitor).setVisible(ConsentUtils.isApi21Favour());
        String email = gNotifier.getUserEmail();
        View header = navigationView.getHeaderView(0);
        TextView tvHeaderLine2 = header.findViewById(ViewIds.drawer_header_line2);
        tvHeaderLine2.setText(email);
        TextView tvNoMonEmail = fragmentView.findViewById(ViewIds.cam_info_no_mon_email);
        // Filled only when the inflated layout contains this view.
        if (tvNoMonEmail != null) {
            tvNoMonEmail.setText(getString(StringResources.cam_no_monitors2c, email));
        }

        screenSaverProgress = fragmentView.findViewById(ViewIds.cam_status_screensaver_progress);

        TextView tvKeepScreen = fragmentView.findViewById(ViewIds.cam_keep_on_screen);
        // Picks the first text when the mode is not 2 and either the mode is not 0 or the SDK is
        // at least S (31). Mode 0 on an older SDK and mode 2 give the second text; mode 1 always
        // gives the first.
        tvKeepScreen.setText(
                (gNotifier.getCameraOperationMode() != 2) &&
                        ((gNotifier.getCameraOperationMode() != 0) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S))
                ? StringResources.cam_status_keep_on_screen : StringResources.cam_status_keep_on_screen2);


        infoBasic = fragmentView.findViewById(ViewIds.cam_info_basic);
        infoNoMonitor = fragmentView.findViewById(ViewIds.cam_info_no_mon_box);
        infoMainWarning = fragmentView.findViewById(ViewIds.cam_info_main_warning);
        infoCharger = fragmentView.findViewById(ViewIds.cam_info_charger);
        infoLock = fragmentView.findViewById(ViewIds.cam_info_lock);
        infoNoEssentialPerms = fragmentView.findViewById(ViewIds.cam_info_no_essential_perms);
        infoNoOverlay = fragmentView.findViewById(ViewIds.cam_info_no_overlay);
        infoBatteryOpt = fragmentView.findViewById(ViewIds.cam_info_batt_opt);
        infoUpdateAvailable = fragmentView.findViewById(ViewIds.cam_update_available);
        // Each card's button delegates to the host activity.
        infoBatteryOpt.setOnBtnClickListener(v -> mActivity.showBatteryOptimizationInfo());
        infoNoEssentialPerms.setOnBtnClickListener(v -> mActivity.requestEssentialPermissions());
        infoNoOverlay.setOnBtnClickListener(v -> mActivity.showOverlayPermissionInfo(true));
        infoLock.setOnBtnClickListener(v -> mActivity.openInBrowser("https://vendor-site.example/help/camera-main-screen.html#lock-screen"));
        infoUpdateAvailable.setOnBtnClickListener(v -> mActivity.startAppUpdate());

        // Set last, so isViewCreated reports true only after every view above is found and wired.
        viewCreated = true;
    }

    /**
     * Handles drawer menu items. Every selection restarts the lock timer, and returning true marks
     * the item as selected. Ids that match no branch do nothing else.
     */
    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            resetScreenLockTimer();
            int id = menuItem.getItemId();
            if (id == ViewIds.navig_night_mode) {
                mActivity.showDarkModeDialog();
            } else if (id == ViewIds.navig_feedback) {
                mActivity.sendFeedbackEmail();
            } else if (id == ViewIds.navig_faqs) {
                mActivity.showWebHelpFAQs();
            } else if (id == ViewIds.navig_language) {
                mActivity.showLanguageDialog();
            } else if (id == ViewIds.navig_camera_start_on_boot) {
                mActivity.showStartOnBootDialog();
            } else if (id == ViewIds.navig_change_to_monitor) {
                mActivity.changeToMonitor();
            } else if (id == ViewIds.navig_signout) {
                mActivity.offerLogout();
            } else if (id == ViewIds.navig_about) {
                mActivity.showAboutScreen();
            } else if (id == ViewIds.navig_camera_service_mode) {
                mActivity.showServiceModeDialog();
            }
            return true;
        }
    }

    /**
     * Returns true only when it closed an open drawer, so the caller can tell whether anything
     * happened. Needs fragmentView, so it is valid only after onViewCreated.
     */
    public boolean closeDrawer() {
        View navigationView = fragmentView.findViewById(ViewIds.navig_drawer_cam);
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navigationView)) {
            mDrawerLayout.closeDrawer(navigationView, true);
            return true;
        }
        return false;
    }

    /**
     * True only when the drawer layout exists and the navigation view is open.
     */
    public boolean isDrawerOpened() {
        View navigationView = fragmentView.findViewById(ViewIds.navig_drawer_cam);
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navigationView));
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * The host performs the on/off action. The switch reflects the result later through showState.
     */
    private void onSwitchClick() {
        Log2.rootTree.d("Switch pressed");
        mActivity.onSwitchClick();
    }

    private void registerBatteryReceiver() {
        if (!isBatteryReceiverRegistered) {
            requireContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            isBatteryReceiverRegistered = true;
        }
    }

    private void unregisterBatteryReceiver() {
        if (isBatteryReceiverRegistered) {
            requireContext().unregisterReceiver(batteryReceiver);
            isBatteryReceiverRegistered = false;
        }
    }

    /**
     * Hides each card it is given. The early-return branches of showState use it to hide the
     * detail cards.
     */
    private void setStatusInfosGone(CamStatusInfo... infos) {
        for (CamStatusInfo info: infos) {
            info.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the switch and the basic card from the camera thread state, then works down a chain in
     * priority order: no monitors, camera cannot open while on, low memory, offline, old monitors.
     * Each of these shows only its warning, hides the detail cards and returns. Otherwise the
     * charger, permission, battery, update and lock cards are each decided on their own.
     */
    public void showState() {
        if (!isResumed || (fragmentView == null)) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        int csmState = CameraStates.getCameraThreadState();
        // Per the case comments, 0 is off, 1 starting, 2 on and 3 ending. Any other value leaves
        // the switch as it was.
        switch (csmState) {
            case 0: // off
                buttonOnOff.setChecked(false);
                buttonOnOff.setText(StringResources.cam_status_line1_off);
                buttonOnOff.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorAlert));
                break;
            case 3: // ending
                buttonOnOff.setChecked(false);
                buttonOnOff.setText(StringResources.cam_status_line1_ending);
                buttonOnOff.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorAccent));
                break;
            case 1: // starting
                buttonOnOff.setChecked(true);
                buttonOnOff.setText(StringResources.cam_status_line1_starting);
                buttonOnOff.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorAccent));
                break;
            case 2: // on
                buttonOnOff.setChecked(true);
                buttonOnOff.setText(StringResources.cam_status_line1_on);
                buttonOnOff.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorPrimaryDark));
                break;
        }

        switch (csmState) {
            case 0:
                infoBasic.setBodyText(getString(StringResources.cam_status_line2_off));
                infoBasic.setBodyText2(null);
                break;
            case 1:
                infoBasic.setBodyText(getString(StringResources.cam_status_line2_preparing));
                infoBasic.setBodyText2(null);
                break;
            // Covers states 2 and 3, and any other value.
            default: // on, ending
                infoBasic.setBodyText(getString(StringResources.cam_status_line2_on));
                infoBasic.setHtmlBodyText2(getString(StringResources.cam_status_personal_data));
        }
        // Set on every call. It matters only when body text 2 is shown, that is for states other
        // than 0 and 1.
        infoBasic.setBodyText2OnClickListener(v -> {
            mActivity.showPersonalInfoScreen();
        });

        // With no monitors, the only card shown besides the no-monitor box is the offline warning,
        // if it applies.
        if (noMonitors) {
            infoNoMonitor.setVisibility(View.VISIBLE);
            if (!DeviceInfo.isOnline(context)) {
                infoMainWarning.setBodyText(getString(StringResources.cam_status_no_internet));
                infoMainWarning.setButton(null);
                infoMainWarning.setVisibility(View.VISIBLE);
            } else {
                infoMainWarning.setVisibility(View.GONE);
            }
            setStatusInfosGone(infoCharger, infoNoEssentialPerms, infoNoOverlay, infoBatteryOpt,
                    infoLock, infoUpdateAvailable);
            return;
        }
        infoNoMonitor.setVisibility(View.GONE);
        // The cannot-open-camera warning applies only while the camera state is 2 (on).
        if ((CameraStates.getCameraThreadState() == 2) &&
                CameraStates.getCannotOpenHWCamera()) {
            infoMainWarning.setBodyText(getString(StringResources.cam_status_cant_open_cam));
            infoMainWarning.setButton(getString(StringResources.cam_status_cant_open_cam_btn));
            infoMainWarning.setOnBtnClickListener(v -> mActivity.openInBrowser("https://vendor-site.example/help/camera-cannot-access-sensor.html"));
            infoMainWarning.setVisibility(View.VISIBLE);
            setStatusInfosGone(infoCharger, infoNoEssentialPerms, infoNoOverlay, infoBatteryOpt,
                    infoLock, infoUpdateAvailable);
            return;

        } else if (CameraStates.isIsMemoryLowTakingPicture()) {
            infoMainWarning.setBodyText(getString(StringResources.mon_cam_off_box_low_mem));
            infoMainWarning.setButton(getString(StringResources.cam_status_cant_open_cam_btn));
            infoMainWarning.setOnBtnClickListener(v -> mActivity.openInBrowser("https://vendor-site.example/help/low-memory-taking-pict.html"));
            infoMainWarning.setVisibility(View.VISIBLE);
            setStatusInfosGone(infoCharger, infoNoEssentialPerms, infoNoOverlay, infoBatteryOpt,
                    infoLock, infoUpdateAvailable);
            return;
        }
        if (!DeviceInfo.isOnline(context)) {
            Log2.rootTree.d("Device is offline");
            infoMainWarning.setBodyText(getString(StringResources.cam_status_no_internet));
            infoMainWarning.setButton(null);
            infoMainWarning.setVisibility(View.VISIBLE);
            setStatusInfosGone(infoCharger, infoNoEssentialPerms, infoNoOverlay, infoBatteryOpt,
                    infoLock, infoUpdateAvailable);
            return;
        }
        // Names only the first flagged monitor; the full list goes to the dialog raised by the
        // Firestore listener.
        if (!noRtdbMonitors.isEmpty()) {
            infoMainWarning.setBodyText(getString(StringResources.cam_status_no_rtdb_monitors, noRtdbMonitors));
            infoMainWarning.setButton(null);
            infoMainWarning.setVisibility(View.VISIBLE);
            setStatusInfosGone(infoCharger, infoNoEssentialPerms, infoNoOverlay, infoBatteryOpt,
                    infoLock, infoUpdateAvailable);
            return;
        }
        infoMainWarning.setVisibility(View.GONE);
        // Shown whenever no AC, USB or wireless charger was reported.
        infoCharger.setVisibility(isPlugged ? View.GONE : View.VISIBLE);
        List<String> missingPerms = PermissionUtils.getCameraMissingEssentialsPermissions(context);
        // Missing essential permissions take precedence, so at most one of the permission and
        // overlay cards is visible.
        if (!missingPerms.isEmpty()) {
            infoNoOverlay.setVisibility(View.GONE);
            String missing = PermissionUtils.getMissingEssentialPermissionsText(context, missingPerms);
            infoNoEssentialPerms.setBodyText(getString(StringResources.cam_status_missing_essential_perms, missing));
            infoNoEssentialPerms.setVisibility(View.VISIBLE);
        } else if (PermissionUtils.isOverlayPermissionNeeded() &&
                !PermissionUtils.isOverlayPermissionGranted(context)) {
            infoNoEssentialPerms.setVisibility(View.GONE);
            infoNoOverlay.setVisibility(View.VISIBLE);
        } else {
            infoNoEssentialPerms.setVisibility(View.GONE);
            infoNoOverlay.setVisibility(View.GONE);
        }
        if (isBatteryOptimizationOk()) {
            infoBatteryOpt.setVisibility(View.GONE);
        } else {
            infoBatteryOpt.setVisibility(View.VISIBLE);
        }
        String latestName = CameraStates.getAppUpdateAvailableName();
        long latestSince = CameraStates.getAppUpdateAvailableSince();
        // Shown only when a newer version name is known and has been available for at least 7
        // days. For example, available since 10 days ago shows the card, and 3 days ago hides it.
        if ((latestName != null) && (CameraUtils.getDifferenceInDays(latestSince, System.currentTimeMillis()) >= 7)) {
            infoUpdateAvailable.setBodyText(getString(StringResources.cam_status_update_available_ver,
                    gNotifier.getAppVersionName("?"), latestName));
            infoUpdateAvailable.setVisibility(View.VISIBLE);
        } else {
            infoUpdateAvailable.setVisibility(View.GONE);
        }
        // Shown when CameraUtils reports that the device screen is not secured.
        infoLock.setVisibility(CameraUtils.isDeviceScreenSecured(context) ? View.GONE : View.VISIBLE);
    }

    /**
     * Removes any pending lock request before posting a new one, so only one countdown runs. The
     * bar restarts at zero width and grows to full over the same 30 seconds.
     */
    public void resetScreenLockTimer() {
        timerHandler.removeCallbacks(goScreenLock);
        timerHandler.postDelayed(goScreenLock, SCREEN_LOCK_TIMEOUT);
        screenSaverProgress.setScaleX(0.0f);
        screenSaverProgress.animate().scaleX(1.0f).setDuration(SCREEN_LOCK_TIMEOUT);
    }

    public void showStatusProgress(int done, int total) {
        // Does nothing before onViewCreated has found the bar and its block.
        if ((infoProgress == null) || (infoBlock == null)) {
            return;
        }

        // Hidden when nothing has started, when the total is zero (which also avoids dividing by
        // zero) or when the work is complete.
        if ((done == 0) || (total == 0) || (done == total)) {
            infoProgress.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)infoProgress.getLayoutParams();
            // Multiplies before dividing so integer division keeps precision. For example, a 300
            // px block with done 1 of total 4 gives 75 px.
            params.width = infoBlock.getWidth() * done / total;
            params.height = infoBlock.getHeight();
            infoProgress.setLayoutParams(params);
            // Changes visibility only when it is not already visible.
            if (infoProgress.getVisibility() != View.VISIBLE) {
                infoProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Host callbacks of this fragment. */
    public interface CamStatusFragmentEvents {
        /**
         * Called from onAttach so the host can configure the system bars for this screen.
         */
        void onCamStatusSystemBarsRequest();
    }
}
