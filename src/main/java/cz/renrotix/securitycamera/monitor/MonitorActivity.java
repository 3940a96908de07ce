/*
 * Shows the monitor's cameras in a RecyclerView grid whose rows live in one list, shared with
 * MonitorViewModel so they survive configuration changes. Camera batches come from the view
 * model's live data and are merged by kind into that list, keeping own, shared and demo cameras in
 * order with an optional ad row last. Every change goes to the adapter as a notify call, often
 * with a payload the box view holders act on. Box events open other activities or send JSON orders
 * through NetWheel plus Firestore updates. Their results come back in lambdas or in
 * MonitorTaskListener and MonitorCallbacks, which reach private state through the static
 * accessors. A Refresher runs on the main handler between onResume and onPause. Drawer actions
 * delete the monitor document before a mode change, logout or account deletion.
 */
package cz.renrotix.securitycamera.monitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.firebase.ui.auth.AuthUI;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.purchase.BuyActivity;
import cz.renrotix.securitycamera.utils.AboutActivity;
import cz.renrotix.securitycamera.utils.BoxLineWarning;
import cz.renrotix.securitycamera.utils.LocationPermissionActivity;
import cz.renrotix.securitycamera.webrtc.MonRtcCallActivity;
import cz.renrotix.securitycamera.webrtc.MonRtcDemoActivity;

import unnamed.AppNotifications;
import unnamed.BaseCameraSettings;
import unnamed.CameraBoxListener;
import unnamed.CameraListItem;
import unnamed.CameraUtils;
import unnamed.DemoCameraSettings;
import unnamed.GeofenceManager;
import unnamed.HelpTipsManager;
import unnamed.IceServerDecoder;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import unnamed.MonitorCallbacks;
import unnamed.MonitorTaskListener;
import unnamed.NotificationUtils;
import unnamed.PermissionUtils;
import unnamed.StringResources;
import unnamed.TipButtonsListener;
import unnamed.ViewIds;

/**
 * Monitor home: the list of own, shared and demo cameras, each in a camera box with its hot
 * image, status and quick actions, plus the navigation drawer of the monitor mode.
 */
public class MonitorActivity extends LocalizedActivity implements CameraBoxListener, TipButtonsListener,
        NavigationView.OnNavigationItemSelectedListener {

    /** Payload of a box update after a new hot image was stored in the local file. */
    public record HotImagePayload(String hotImageTs, int utcOffset) {
    }

    /** Row shown between the cameras for users with ads. */
    public static class AdItem extends CameraListItem {
    }

    /**
     * Times of the last answered hot-image asks. A camera whose heartbeat is older than all of
     * them ignored every ask and counts as offline.
     */
    public static class HotImageAsksHistory {
        private static final int SIZE = 3;
        private final long[] asks = new long[SIZE];
        private int count = 0;

        /**
         * Shifts the entries one place left, dropping the oldest, and appends the newest; count
         * stops at SIZE. Example: after 10, 20, 30 the oldest is 10; adding 40 leaves 20, 30, 40
         * and the oldest becomes 20.
         */
        public void addAskTime(long time) {
            System.arraycopy(asks, 1, asks, 0, SIZE - 1);
            asks[SIZE - 1] = time;
            if (count < SIZE) count++;
        }

        /** Oldest ask of a full history; 0 until enough asks were answered. */
        public long getOldestTime() {
            // With fewer than three answered asks it returns 0, so no heartbeat can be older than
            // it.
            return count < SIZE ? 0 : asks[0];
        }
    }

    private static final String DEMO_CAMERA_ID = "camDemo1";
    /**
     * View types returned by getItemViewType: an AdItem row is an ad, every other row is a camera
     * box.
     */
    private static final int VIEW_TYPE_CAMERA = 0;
    private static final int VIEW_TYPE_AD = 1;

    /**
     * The AppSettings instance that supplies user, monitor, ad and sign-out data throughout this
     * activity.
     */
    private AppSettings gNotifier;
    /**
     * Main-thread handler that runs the Refresher and the posted box notifications; onDestroy
     * drops everything still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Refresher periodicCameraUpdate = new Refresher(this);
    /**
     * True between onResume and onPause; the Refresher reads it through isActivityRunning.
     */
    private boolean activityRunning = false;
    /**
     * Rows of the adapter in display order; the same instance is handed to the view model, so the
     * adapter and the view model see one list.
     */
    private final List<CameraListItem> items = new ArrayList<>();
    /**
     * Reset to 0 in each onResume; the Refresher reads and writes it through the accessors.
     */
    private int cameraUpdateCounter = 0;
    /**
     * Set by callback classes through setIceServersCache and passed to the alerts screen; it may
     * still be null when a box is tapped.
     */
    private IceServerDecoder iceServersCache;
    private MonitorViewModel viewModel;
    private long lastHotImageAsk = 0;
    private HotImageAsksHistory hotImageAsksHistory = new HotImageAsksHistory();
    private CamerasAdapter adapter;

    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private View loadingView;
    private View instructionsView;
    private BoxLineWarning lineWarning;
    private HelpTipsManager tips;
    /**
     * Each flag is set by the first batch of its kind, even an empty one; until both are set an
     * empty list shows the loading view instead of the instructions.
     */
    private boolean ownReceived = false;
    private boolean sharedReceived = false;
    /**
     * At most one progress dialog; showProgress replaces it and finishLogout or the mode change
     * callbacks close it.
     */
    private AlertDialog progressDialog;

    /**
     * The result launchers are registered in onCreate, as the Activity Result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> camPreferencesLauncher;
    private ActivityResultLauncher<IntentSenderRequest> appUpdateLauncher;
    private AppUpdateManager appUpdateManager;
    /**
     * Non-null only when Play reports an available update; it enables the update line and the
     * update flow.
     */
    private AppUpdateInfo appUpdateInfo;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    // === Lifecycle ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gNotifier = AppSettings.getInstance(this);
        // Without a user the app restarts at its launcher; finish inside onCreate goes straight to
        // onDestroy, so onResume never runs with the views and adapter unset.
        if (gNotifier.getUserId() == null) {
            // signed out meanwhile, the launcher decides where to go
            Log2.rootTree.e("Monitor started without user, restarting app");
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }
        setContentView(LayoutRes.activity_monitor);

        MaterialToolbar toolbar = findViewById(ViewIds.mon_appbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(ViewIds.drawer_layout_mon);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                StringResources.navig_drawer_open, StringResources.navig_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(ViewIds.navig_drawer_mon);
        navigationView.setNavigationItemSelectedListener(this);
        // A drawer without a header simply shows no name and e-mail.
        View header = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0) : null;
        if (header != null) {
            TextView line1 = header.findViewById(ViewIds.drawer_header_line1);
            TextView line2 = header.findViewById(ViewIds.drawer_header_line2);
            if (line1 != null) line1.setText(gNotifier.getUserName());
            if (line2 != null) line2.setText(gNotifier.getUserEmail());
        }

        loadingView = findViewById(ViewIds.mon_loading);
        instructionsView = findViewById(ViewIds.mon_instructions_frame);
        lineWarning = findViewById(ViewIds.mon_line_warning);
        // Hidden until checkLocationInfo decides which warning, if any, to show.
        lineWarning.setVisibility(View.GONE);
        Button demoButton = findViewById(ViewIds.mon_instructions_demo_btn);
        if (demoButton != null) {
            demoButton.setOnClickListener(v -> onDemoCameraClick());
        }

        recyclerView = findViewById(ViewIds.mon_recycler);
        // The column count is computed once here from the screen width.
        recyclerView.setLayoutManager(new GridLayoutManager(this, getGridColumnsCount()));
        adapter = new CamerasAdapter();
        recyclerView.setAdapter(adapter);

        camPreferencesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onCamPreferencesResult);
        appUpdateLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new MonitorCallbacks(this));
        checkForAppUpdate();
        // Whatever the user answers, the warning line is evaluated again, so it disappears once
        // notifications are allowed.
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> doCheckLocationInfo(this));

        viewModel = new ViewModelProvider(this).get(MonitorViewModel.class);
        if (viewModel.getAppData() != null) {
            // configuration change: the list survives in the view model
            items.addAll(viewModel.getAppData());
        }
        // Setting the activity's list back on the view model keeps one shared list instance for
        // the next recreation.
        viewModel.setAppData(items);
        // Every emitted value is treated as a CamerasState batch of one camera kind.
        viewModel.getCamerasLiveData().observe(this, value -> handleCamerasUpdate(this, (CamerasState) value));

        // Tips that were open before recreation are rebuilt from the saved state.
        if (savedInstanceState != null && HelpTipsManager.isSavedInBundle(savedInstanceState)) {
            tips = new HelpTipsManager(savedInstanceState);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes the drawer, then ends open tips as if they were confirmed, and
                // only then finishes.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (tips != null) {
                    onTipDoneClick();
                } else {
                    finish();
                }
            }
        });

        // update the monitor document so the cloud knows the monitor is in use
        String monitorId = gNotifier.getMonitorId();
        // Without a monitor id nothing is written; lastRun takes the server's time, and only
        // success is logged.
        if (monitorId != null) {
            Map<String, Object> update = new HashMap<>();
            update.put("lastRun", FieldValue.serverTimestamp());
            update.put("appCode", gNotifier.getAppVersionCode());
            FirebaseFirestore.getInstance().collection("monitors").document(monitorId).update(update)
                    .addOnSuccessListener(MonitorActivity::logMonitorUpdated);
        }
        // Stored purchases are checked once per fresh start, not after every recreation.
        if (savedInstanceState == null) cz.renrotix.securitycamera.purchase.BillingManager.checkPurchasesSavedOnServer(this);
        // After a recreation with restored cameras the list is shown at once; otherwise the
        // loading view waits for the first batches.
        updateEmptyState();
        Log2.rootTree.d("Created");
    }

    @Override
    public void onResume() {
        super.onResume();
        activityRunning = true;
        // The first tick after resuming starts counting again from zero.
        cameraUpdateCounter = 0;
        // the first ask goes out at once, then the Refresher keeps its own period
        handler.post(periodicCameraUpdate);
        // A payload bind of all rows refreshes only the alerts button of each camera box; the ad
        // row ignores it.
        adapter.notifyItemRangeChanged(0, items.size(), "updateAlertsButton");
        // Permissions may have changed while the activity was hidden, so the warning line is
        // evaluated again.
        doCheckLocationInfo(this);
        Log2.rootTree.d("Resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        activityRunning = false;
        // Removes the pending Refresher run, so no asks go out while the activity is paused.
        handler.removeCallbacks(periodicCameraUpdate);
        Log2.rootTree.d("Paused");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also drops notifyCamera runnables still queued, so none touches the adapter after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tips != null) {
            tips.saveToBundle(outState);
        }
    }

    // === Accessors used by Refresher and the callback classes ================

    public static Handler getHandler(MonitorActivity a) {
        return a.handler;
    }

    public static Runnable getPeriodicCameraUpdate(MonitorActivity a) {
        return a.periodicCameraUpdate;
    }

    public static boolean isActivityRunning(MonitorActivity a) {
        return a.activityRunning;
    }

    public static List<CameraListItem> getItems(MonitorActivity a) {
        return a.items;
    }

    public static int getCameraUpdateCounter(MonitorActivity a) {
        return a.cameraUpdateCounter;
    }

    public static void setCameraUpdateCounter(MonitorActivity a, int counter) {
        a.cameraUpdateCounter = counter;
    }

    public static AppSettings getNotifier(MonitorActivity a) {
        return a.gNotifier;
    }

    public static IceServerDecoder getIceServersCache(MonitorActivity a) {
        return a.iceServersCache;
    }

    public static void setIceServersCache(MonitorActivity a, IceServerDecoder cache) {
        a.iceServersCache = cache;
    }

    public static MonitorViewModel getViewModel(MonitorActivity a) {
        return a.viewModel;
    }

    public static long getLastHotImageAsk(MonitorActivity a) {
        return a.lastHotImageAsk;
    }

    public static void setLastHotImageAsk(MonitorActivity a, long time) {
        a.lastHotImageAsk = time;
    }

    public static RecyclerView.Adapter<?> getAdapter(MonitorActivity a) {
        return a.adapter;
    }

    public static HotImageAsksHistory getHotImageAsksHistory(MonitorActivity a) {
        return a.hotImageAsksHistory;
    }

    /** [0] a real camera is in the list, [1] the demo camera is in the list. */
    public static boolean[] getMonitorBoxTypes(MonitorActivity a) {
        // Ad rows are skipped. Example: one own camera and the demo camera give {true, true}; an
        // empty list gives {false, false}.
        boolean[] result = {false, false};
        for (CameraListItem item : a.items) {
            if (item instanceof CameraItem) {
                if (((CameraItem) item).isDemo()) {
                    result[1] = true;
                } else {
                    result[0] = true;
                }
            }
        }
        return result;
    }

    /** Two columns on wide screens (landscape or tablets), else one. */
    public int getGridColumnsCount() {
        // Width in dp is pixels divided by density. Example: 1080 px at density 2.625 is about 411
        // dp, one column; 1600 px at density 2.0 is 800 dp, two columns.
        float widthDp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        return widthDp >= 600 ? 2 : 1;
    }

    // === Camera list updates =================================================

    /**
     * Applies one batch of camera changes of one kind (own, shared or demo): changed cameras are
     * updated or added, cameras of that kind missing in the batch are removed.
     */
    public static void handleCamerasUpdate(MonitorActivity a, CamerasState state) {
        // Static entry used by the live-data observer in onCreate.
        a.onCamerasUpdate(state);
    }

    private void onCamerasUpdate(CamerasState state) {
        if (state == null) {
            return;
        }
        CameraItem.SharedStatus kind = state.sharedStatus();
        // Marking the kind as received before the loop means an empty batch still ends the loading
        // state for that kind.
        if (kind == CameraItem.SharedStatus.OWN) ownReceived = true;
        if (kind == CameraItem.SharedStatus.SHARED) sharedReceived = true;
        List<String> presentIds = new ArrayList<>();
        // Every id of the batch is recorded as present, even a change with null data for an
        // unknown camera, which adds no row.
        for (CameraDataChange change : state.camerasLiveData()) {
            presentIds.add(change.cameraId());
            int pos = findCameraPosition(change.cameraId());
            if (pos >= 0) {
                CameraItem item = (CameraItem) items.get(pos);
                // A CHANGED change always refreshes the box; any other type refreshes it only when
                // the new data differs from the stored data.
                if (change.type() == MonitorViewModel.ChangeStatus.CHANGED || !Objects.equals(item.getCameraData(), change.cameraData())) {
                    item.setNewCameraData(change.cameraData());
                    adapter.notifyItemChanged(pos);
                }
            } else if (change.cameraData() != null) {
                CameraItem item = new CameraItem(change, kind);
                // New rows are inserted inside the block of their kind, so a shared camera never
                // lands among the own ones.
                int insertAt = getInsertPosition(kind);
                items.add(insertAt, item);
                adapter.notifyItemInserted(insertAt);
            }
        }
        // remove cameras of this kind which are not in the batch any more
        for (int i = items.size() - 1; i >= 0; i--) {
            CameraListItem li = items.get(i);
            if (li instanceof CameraItem && ((CameraItem) li).getSharedStatus() == kind
                    && !presentIds.contains(((CameraItem) li).getCameraId())) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
        // After the merge the ad row is put right, shared cameras are stored for notifications,
        // channels are created for the current list, and the empty state and tips are updated.
        updateAdRow();
        AppNotifications.storeSharedCameras(this, items);
        NotificationUtils.createNotificationChannels(this, items);
        updateEmptyState();
        checkMonitorTips();
    }

    /**
     * Counts the cameras whose kind is not after the new one. Example: with own A, own B, shared C
     * and the ad row, a new shared camera goes to 3, after C, and a new own camera to 2, before C;
     * the ad row, kept last, is never passed.
     */
    private int getInsertPosition(CameraItem.SharedStatus kind) {
        // own cameras first, then shared, the demo camera last; ads stay at the end
        int pos = 0;
        for (CameraListItem li : items) {
            if (li instanceof CameraItem && ((CameraItem) li).getSharedStatus().ordinal() <= kind.ordinal()) {
                pos++;
            }
        }
        return pos;
    }

    /**
     * Linear search for the first camera row with this id; -1 when it is not in the list.
     */
    private int findCameraPosition(String cameraId) {
        for (int i = 0; i < items.size(); i++) {
            CameraListItem li = items.get(i);
            if (li instanceof CameraItem && cameraId.equals(((CameraItem) li).getCameraId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ad rows are not counted, so a list holding only an ad is empty.
     */
    private int countCameras() {
        int n = 0;
        for (CameraListItem li : items) {
            if (li instanceof CameraItem) n++;
        }
        return n;
    }

    /**
     * If several ad rows exist, the last one found is the one handled.
     */
    private void updateAdRow() {
        int adPos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AdItem) adPos = i;
        }
        // The ad row is wanted only for users with ads and at least one camera; it is added,
        // removed or moved to the end to match.
        boolean wanted = gNotifier.showAds() && countCameras() > 0;
        if (wanted && adPos < 0) {
            items.add(new AdItem());
            adapter.notifyItemInserted(items.size() - 1);
        } else if (!wanted && adPos >= 0) {
            items.remove(adPos);
            adapter.notifyItemRemoved(adPos);
        } else if (wanted && adPos != items.size() - 1) {
            CameraListItem ad = items.remove(adPos);
            items.add(ad);
            adapter.notifyItemMoved(adPos, items.size() - 1);
        }
    }

    private void updateEmptyState() {
        // Not loaded and empty shows the loading view, loaded and empty shows the instructions,
        // and any camera shows the list. Example: own batch received, shared not yet, no cameras:
        // loading view.
        boolean loaded = ownReceived && sharedReceived;
        boolean empty = countCameras() == 0;
        loadingView.setVisibility(!loaded && empty ? View.VISIBLE : View.GONE);
        instructionsView.setVisibility(loaded && empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** Writes offline into the status of an own camera which stopped answering. */
    public static void doSetOwnCameraOfflineStatus(MonitorActivity a, String userId, CameraItem item) {
        Map<String, Object> update = new HashMap<>();
        // The dotted field path changes only status.online in the camera document and leaves the
        // other status fields; a failure is only logged.
        update.put("status.online", false);
        FirebaseFirestore.getInstance().collection("cameras").document(item.getCameraId()).update(update)
                .addOnFailureListener(e -> Log2.rootTree.e("Cannot set camera %1$s offline: %2$s", item.getCameraId(), e.getMessage()));
    }

    /** A shared camera's document cannot be written, so only the local copy shows it offline. */
    public static void doSetSharedCameraOfflineStatus(MonitorActivity a, CameraItem item) {
        BaseCameraSettings data = item.getCameraData();
        // online is set to false in the map returned by getStatus(); only the box's online part is
        // rebound, through the updateOnlineStatus payload.
        data.getStatus().put("online", false);
        int pos = a.findCameraPosition(item.getCameraId());
        if (pos >= 0) {
            a.adapter.notifyItemChanged(pos, "updateOnlineStatus");
        }
    }

    /**
     * Method reference for the success of the lastRun update in onCreate.
     */
    public static void logMonitorUpdated(Void result) {
        Log2.rootTree.d("Monitor document updated");
    }

    // === Camera box events ===================================================

    @Override
    public void onVideoClick(CameraItem item) {
        if (item == null) return;
        BaseCameraSettings camData = item.getCameraData();
        // The demo camera opens the demo call screen and a real one the call screen; both get the
        // id, app code, the parsed camera list, the camera number defaulting to 0 and the live
        // feed option with a fixed default.
        Intent i = new Intent(this, item.isDemo() ? MonRtcDemoActivity.class : MonRtcCallActivity.class);
        i.putExtra("cz.renrotix.securitycamera.rtcRemoteId", item.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.rtcRemoteAppCode", camData.getAppCodeVersion());
        i.putExtra(MonRtcCallActivity.EXTRA_CAMERAS_FACINGS,
                CameraUtils.parseStringListToArrayInt(camData.getSettingsString("camerasList")));
        i.putExtra("cameraNo", camData.getSettingsInt("cameraNo", 0));
        i.putExtra(MonRtcCallActivity.EXTRA_LIVE_FEED_OPTIONS, camData.getSettingsString("lf", "AHD"));
        if (item.isDemo() && camData instanceof DemoCameraSettings) {
            // Only demo data of type DemoCameraSettings goes along as a parcel.
            i.putExtra("cz.renrotix.securitycamera.cameraData", camData);
        }
        startActivity(i);
    }

    @Override
    public void onAlertsClick(CameraItem item) {
        if (item == null) return;
        Intent i = new Intent(this, AlertsActivity.class);
        i.putExtra("cz.renrotix.securitycamera.cameraId", item.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.cameraIsShared", item.isShared());
        i.putExtra("cz.renrotix.securitycamera.cameraData", item.getCameraData());
        i.putExtra("cameraIsDemo", item.isDemo());
        // The cached ICE servers go along, and may be null before the callbacks set them.
        i.putExtra("iceServers", iceServersCache);
        startActivity(i);
    }

    @Override
    public void onSettingsClick(CameraItem item) {
        if (item == null) return;
        BaseCameraSettings camData = item.getCameraData();
        Intent i = new Intent(this, CamPreferencesActivity.class);
        i.putExtra("cz.renrotix.securitycamera.userId", gNotifier.getUserId());
        i.putExtra("cz.renrotix.securitycamera.cameraId", item.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.cameraData", camData);
        i.putExtra("cz.renrotix.securitycamera.cameraIsShared", item.isShared());
        i.putExtra("cameraIsDemo", item.isDemo());
        i.putExtra("cameraNo", camData.getSettingsInt("cameraNo", 0));
        int[] facings = CameraUtils.parseStringListToArrayInt(camData.getSettingsString("camerasList"));
        // The camera count is the length of the parsed list, or 1 when the list could not be
        // parsed.
        i.putExtra("camerasCount", facings == null ? 1 : facings.length);
        // Started through the launcher so the result comes back in onCamPreferencesResult.
        camPreferencesLauncher.launch(i);
    }

    @Override
    public void onPreviewClick(CameraItem item) {
        if (item == null) return;
        BaseCameraSettings camData = item.getCameraData();
        Intent i = new Intent(this, PreviewHotActivity.class);
        i.putExtra("cz.renrotix.securitycamera.cameraId", item.getCameraId());
        // The box's own hot-image time and UTC offset go along, so the preview shows the same
        // image.
        i.putExtra("cz.renrotix.securitycamera.timeStamp", camData.getHotImage());
        i.putExtra("cz.renrotix.securitycamera.utcOffset", camData.getUtcOffset());
        i.putExtra("cz.renrotix.securitycamera.cameraIsShared", item.isShared());
        i.putExtra("cz.renrotix.securitycamera.cameraOnAndOnline", camData.isOnAndOnline());
        i.putExtra("cameraIsDemo", item.isDemo());
        startActivity(i);
    }

    @Override
    public void onPreviewLongClick() {
        // long press shows how the boxes are used
        showMonitorTips(new int[]{HelpTipsManager.PAGE_MONITOR_SWIPE_LR, HelpTipsManager.PAGE_MONITOR_MOVE_UD});
    }

    @Override
    public void onPowerOnClick(CameraItem item) {
        // Shared cameras cannot be switched from here; the demo camera is switched locally by the
        // view model and sends no order.
        if (item == null || item.isShared()) return;
        if (item.isDemo()) {
            item.setTurningCameraOn();
            viewModel.setDemoCameraOn();
            return;
        }
        sendSwitchOn(item);
    }

    @Override
    public void onPowerOffSwipe(CameraItem item) {
        if (item == null || item.isShared()) return;
        if (item.isDemo()) {
            viewModel.setDemoCameraOff();
            return;
        }
        // The per-user preferences file, named by the user id, can turn the confirmation off
        // through powerOffNoWarn.
        SharedPreferences userPrefs = getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE);
        if (userPrefs.getBoolean("powerOffNoWarn", false)) {
            sendSwitchOff(item);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(StringResources.pref_cam_switch_off_title)
                .setMessage(getString(StringResources.pref_cam_switch_off_msg, item.getCameraData().getName()))
                .setPositiveButton(android.R.string.ok, (d, w) -> sendSwitchOff(item))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onPowerOnTimeout(CameraItem item) {
        // A camera that did not come online is only logged.
        Log2.rootTree.e("Camera %s did not come online after power on", item.getCameraId());
    }

    /**
     * Downloads the small hot image of the camera into the local file and refreshes its box. The
     * demo camera takes its picture from the downloaded demo media.
     */
    @Override
    public void onHotImageRequest(CameraItem item) {
        if (item == null) return;
        final String cameraId = item.getCameraId();
        final BaseCameraSettings camData = item.getCameraData();
        // Time and offset are taken before the download starts, so the stored values belong to the
        // requested image even if the camera data changes meanwhile.
        final String hotImageTs = camData.getHotImage();
        final int utcOffset = camData.getUtcOffset();
        final File dest;
        try {
            dest = CameraUtils.getMonitorHotImageS(this, cameraId);
        } catch (IOException e) {
            // Without a target file the box is not notified at all.
            Log2.rootTree.e("Cannot get hot image file: %s", e.getMessage());
            return;
        }
        if (item.isDemo()) {
            // A demo item whose data is not DemoCameraSettings gets nothing and no error.
            if (camData instanceof DemoCameraSettings) {
                try {
                    File src = new File(CameraUtils.getDemoMediaDir(this), ((DemoCameraSettings) camData).getDemoBaseImageName());
                    CameraUtils.copyFile(src, dest);
                    onHotImageStored(cameraId, hotImageTs, utcOffset);
                } catch (IOException e) {
                    Log2.rootTree.e("Cannot copy demo hot image: %s", e.getMessage());
                    notifyCamera(cameraId, "hotImageError");
                }
            }
            return;
        }
        // A camera without its own user id is read from the signed-in user's storage folder.
        String ownerId = camData.getUserId();
        if (ownerId == null) {
            ownerId = gNotifier.getUserId();
        }
        StorageReference ref = com.google.firebase.storage.FirebaseStorage.getInstance().getReference()
                .child(ownerId).child(cameraId).child("img_hot_s.jpg");
        // The listener is bound to the activity, so the Task API drops it when the activity stops.
        ref.getFile(dest).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                onHotImageStored(cameraId, hotImageTs, utcOffset);
            } else {
                Log2.rootTree.e("Hot image of %1$s not loaded: %2$s", cameraId, CameraUtils.getErrorMessage(task));
                notifyCamera(cameraId, "hotImageError");
            }
        });
    }

    private void onHotImageStored(String cameraId, String hotImageTs, int utcOffset) {
        // The shown image's time and offset are stored in the camera's own preferences before the
        // box is told, so a rebinding box reads the new values.
        getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE).edit()
                .putString("hotImage", hotImageTs)
                .putInt("utcOffset", utcOffset)
                .apply();
        notifyCamera(cameraId, new HotImagePayload(hotImageTs, utcOffset));
    }

    private void notifyCamera(String cameraId, Object payload) {
        // posted: the demo box gets its image while it is being bound, when the list must not change
        handler.post(() -> {
            // The position is looked up only when the runnable runs; a box removed meanwhile is
            // skipped.
            int pos = findCameraPosition(cameraId);
            if (pos >= 0) {
                adapter.notifyItemChanged(pos, payload);
            }
        });
    }

    @Override
    public String onAvailableUpdateNameRequest() {
        // Both values are written or removed by checkForAppUpdate; null and 0 mean no update is
        // known.
        return getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE).getString("availableAppVersion", null);
    }

    @Override
    public long onAvailableUpdateSinceRequest() {
        return getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE).getLong("availableAppVersionSince", 0);
    }

    // === Power on / off ======================================================

    private void sendSwitchOn(CameraItem item) {
        // The box shows the turning-on state at once, before the order is sent.
        item.setTurningCameraOn();
        notifyCamera(item.getCameraId(), "updateOnlineStatus");
        JSONObject json = new JSONObject();
        // The order sent through the jsonForCameraC callable names the camera and this monitor;
        // only a failure is reported, with a toast.
        CameraUtils.jsonPut(json, "timeToLive", 0);
        CameraUtils.jsonPut(json, "objType", "switchOn");
        CameraUtils.jsonPut(json, "cameraId", item.getCameraId());
        CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
        CameraUtils.jsonPut(json, "turnedOn", true);
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", json)
                .addOnFailureListener(this, e -> {
                    Log2.rootTree.e("Switch on not sent: %s", e.getMessage());
                    Toast.makeText(this, StringResources.toast_settings_error, Toast.LENGTH_LONG).show();
                });
    }

    private void sendSwitchOff(CameraItem item) {
        String cameraId = item.getCameraId();
        Map<String, Object> update = new HashMap<>();
        // status.isSetting takes the server time first, so the camera document marks a change in
        // progress before the order is sent.
        update.put("status.isSetting", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("cameras").document(cameraId).update(update);
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "timeToLive", 0);
        CameraUtils.jsonPut(json, "objType", "switchOff");
        CameraUtils.jsonPut(json, "cameraId", cameraId);
        CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", json)
                .addOnCompleteListener(this, new MonitorTaskListener(this, cameraId, 3));
    }

    public static void handleSwitchOffSent(MonitorActivity a, String cameraId, Task task) {
        if (task.isSuccessful()) {
            Log2.rootTree.d("Switch off sent to camera %s", cameraId);
        } else {
            Log2.rootTree.e("Switch off to camera %1$s failed: %2$s", cameraId, CameraUtils.getErrorMessage(task));
            Toast.makeText(a, StringResources.toast_settings_error, Toast.LENGTH_LONG).show();
            Map<String, Object> update = new HashMap<>();
            // On failure isSetting is reset to epoch time 0, ending the in-progress mark; the
            // result of this write is not checked.
            update.put("status.isSetting", new Date(0));
            FirebaseFirestore.getInstance().collection("cameras").document(cameraId).update(update);
        }
    }

    // === Camera settings result ==============================================

    private void onCamPreferencesResult(ActivityResult result) {
        // Only an OK result with data for a camera still in the list is applied.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        Intent data = result.getData();
        String cameraId = data.getStringExtra("cz.renrotix.securitycamera.cameraId");
        if (cameraId == null) return;
        int pos = findCameraPosition(cameraId);
        if (pos < 0) return;
        CameraItem item = (CameraItem) items.get(pos);
        String onOff = data.getStringExtra("cz.renrotix.securitycamera.cameraOnOff");
        // An on/off result is handled alone and returns; settings are compared only when there is
        // none.
        if (onOff != null) {
            switch (onOff) {
                case CamPreferencesActivity.ON_OFF_RESULT_ON:
                    onPowerOnClick(item);
                    break;
                case CamPreferencesActivity.ON_OFF_RESULT_OFF:
                    if (item.isDemo()) viewModel.setDemoCameraOff();
                    else sendSwitchOff(item);
                    break;
                // The demo camera is disposed in the view model; for a real one the geofence is
                // removed locally and the order is sent without watching its result.
                case CamPreferencesActivity.ON_OFF_RESULT_DISPOSED:
                    if (item.isDemo()) {
                        viewModel.disposeDemoCamera();
                    } else {
                        GeofenceManager.getInstance(this).removeGeofence(this, cameraId);
                        // the camera un-registers itself (FCM "disposeCamera")
                        JSONObject json = CameraUtils.jsonOf("objType", "disposeCamera");
                        CameraUtils.jsonPut(json, "timeToLive", 0);
                        CameraUtils.jsonPut(json, "cameraId", cameraId);
                        CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
                        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", json);
                    }
                    break;
                case CamPreferencesActivity.ON_OFF_RESULT_SELF_SHARE_DELETED:
                    // The row goes at once without waiting for a new batch, and the empty state
                    // follows.
                    items.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    updateEmptyState();
                    break;
                default:
                    break;
            }
            return;
        }
        BaseCameraSettings newData = data.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
        if (newData == null) return;
        // Only values that differ are kept. Example: old {a:1, b:2} and new {a:1, b:3, c:4} give
        // {b:3, c:4}; keys found only in the old settings are not part of it.
        HashMap<String, Object> changed = new HashMap<>();
        HashMap<String, Object> oldSettings = item.getCameraData().getSettings();
        for (Map.Entry<String, Object> e : newData.getSettings().entrySet()) {
            if (!Objects.equals(oldSettings.get(e.getKey()), e.getValue())) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        if (changed.isEmpty()) return;
        // A changed demo camera is set in the view model; nothing is written to Firestore.
        if (item.isDemo()) {
            viewModel.setDemoCameraSettings(changed, true);
            return;
        }
        sendNewCameraConfig(item, changed);
    }

    /** Writes changed settings to the camera document and orders the camera to apply them. */
    private void sendNewCameraConfig(CameraItem item, HashMap<String, Object> changed) {
        // Keys get the settings. prefix so each nested field is updated alone. Example: {b:3}
        // writes settings.b = 3 and status.isSetting = server time, and the order carries
        // newConfig {"b":3}.
        Map<String, Object> update = new HashMap<>();
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            update.put("settings." + e.getKey(), e.getValue());
        }
        update.put("status.isSetting", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("cameras").document(item.getCameraId()).update(update);
        JSONObject json = new JSONObject();
        JSONObject newConfig = new JSONObject();
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            CameraUtils.jsonPut(newConfig, e.getKey(), e.getValue());
        }
        CameraUtils.jsonPut(json, "timeToLive", 0);
        CameraUtils.jsonPut(json, "objType", "newCameraConfig");
        CameraUtils.jsonPut(json, "cameraId", item.getCameraId());
        CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
        CameraUtils.jsonPut(json, "newConfig", newConfig);
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", json)
                .addOnCompleteListener(this, task -> onRotateGearConfigResult(this, item, changed, task));
    }

    /** End of a settings change: on failure the gear stops and the user is told. */
    public static void onRotateGearConfigResult(MonitorActivity a, CameraItem item, HashMap changed, Task task) {
        // Success is only logged; on failure isSetting is reset to epoch time 0 and a toast tells
        // the user.
        if (task.isSuccessful()) {
            Log2.rootTree.d("New config %1$s sent to camera %2$s", changed.keySet(), item.getCameraId());
            return;
        }
        Log2.rootTree.e("New config not sent to camera %1$s: %2$s", item.getCameraId(), CameraUtils.getErrorMessage(task));
        Toast.makeText(a, StringResources.toast_settings_error, Toast.LENGTH_LONG).show();
        Map<String, Object> update = new HashMap<>();
        update.put("status.isSetting", new Date(0));
        FirebaseFirestore.getInstance().collection("cameras").document(item.getCameraId()).update(update);
    }

    // === Demo camera =========================================================

    private void onDemoCameraClick() {
        // A negative result is an error, a positive one means media is still missing and is
        // downloaded, and 0 means the demo camera is ready.
        int missing = viewModel.createDemoCamera();
        if (missing < 0) {
            Toast.makeText(this, StringResources.mon_cam_demo_preparing_error, Toast.LENGTH_LONG).show();
        } else if (missing > 0) {
            Toast.makeText(this, StringResources.mon_cam_demo_media_download, Toast.LENGTH_SHORT).show();
            viewModel.getDemoCameraMediaDownload().observe(this, count -> {
                // A negative download count reports the preparation error.
                if (count instanceof Integer && (Integer) count < 0) {
                    Toast.makeText(this, StringResources.mon_cam_demo_preparing_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // === Geofences and location info =========================================

    /**
     * Shows the warning line when home detection runs on some own camera but this monitor lacks
     * the location permission, or when notifications are not permitted, else when Play offers an
     * app update.
     */
    public static void doCheckLocationInfo(MonitorActivity a) {
        a.checkLocationInfo();
    }

    /**
     * Home detection counts only on own cameras.
     */
    private void checkLocationInfo() {
        boolean homeDetection = false;
        for (CameraListItem li : items) {
            if (li instanceof CameraItem && ((CameraItem) li).isOwn()
                    && ((CameraItem) li).getCameraData().isHomeDetection()) {
                homeDetection = true;
            }
        }
        // Order of warnings: missing location permission on own cameras with home detection, then
        // missing notification permission on Android 13 and later, then an available update;
        // otherwise the line is hidden.
        if (homeDetection && !(PermissionUtils.checkLocationPositionPermission(this)
                && PermissionUtils.checkLocationBackgroundPermission(this))) {
            lineWarning.setText(getString(StringResources.camera_location_perms_info_title));
            lineWarning.setButton(getString(StringResources.location_permission_next));
            lineWarning.setOnButtonListener(v -> startActivity(new Intent(this, LocationPermissionActivity.class)));
            lineWarning.setVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            lineWarning.setText(getString(StringResources.mon_status_no_notif_perm));
            lineWarning.setButton(getString(StringResources.location_permission_next));
            // The button asks for the notification permission; the launcher re-runs this check
            // after the answer.
            lineWarning.setOnButtonListener(v -> notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS));
            lineWarning.setVisibility(View.VISIBLE);
        } else if (appUpdateInfo != null) {
            lineWarning.setText(getString(StringResources.mon_status_update_available));
            lineWarning.setButton(getString(StringResources.app_update_start));
            lineWarning.setOnButtonListener(v -> startAppUpdate());
            lineWarning.setVisibility(View.VISIBLE);
        } else {
            lineWarning.setVisibility(View.GONE);
        }
    }

    // === App update ==========================================================

    /**
     * Asks Play (in-app updates) for an update and keeps what it finds in the user's preferences
     * (version and the time Play has known it) for the camera boxes; an available one shows the
     * update line.
     */
    private void checkForAppUpdate() {
        // Stores the manager for startAppUpdate, which needs the same instance.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this, info -> {
            SharedPreferences.Editor prefs = getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE).edit();
            // Without an update both stored keys are removed, so the boxes show no update.
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                prefs.remove("availableAppVersion").remove("availableAppVersionSince").apply();
                return;
            }
            // Null staleness counts as 0 days. Example: 3 days stores now minus 259,200,000 ms as
            // the since time.
            Integer days = info.clientVersionStalenessDays();
            prefs.putString("availableAppVersion", String.valueOf(info.availableVersionCode()))
                    .putLong("availableAppVersionSince", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days == null ? 0 : days))
                    .apply();
            // Set only when an update is available; checkLocationInfo then may show the update
            // line.
            appUpdateInfo = info;
            checkLocationInfo();
        }).addOnFailureListener(this, e -> Log2.rootTree.d("App update check failed: %s", e.getMessage()));
    }

    /** Starts Play's update flow; its result comes back through appUpdateLauncher. */
    private void startAppUpdate() {
        Toast.makeText(this, StringResources.app_update_starting, Toast.LENGTH_SHORT).show();
        // Only reached from the update line, which needs appUpdateInfo; an immediate update is
        // asked for, and false means the flow could not start.
        if (!appUpdateManager.startUpdateFlowForResult(appUpdateInfo, appUpdateLauncher,
                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
            Toast.makeText(this, StringResources.app_update_failed, Toast.LENGTH_LONG).show();
        }
    }

    public static void handleAppUpdateResult(MonitorActivity a, ActivityResult result) {
        // Any result other than OK is reported as a failed update.
        if (result.getResultCode() != RESULT_OK) {
            Log2.rootTree.e("App update not done, result %d", result.getResultCode());
            Toast.makeText(a, StringResources.app_update_failed, Toast.LENGTH_LONG).show();
        } else {
            Log2.rootTree.d("App update started");
        }
    }

    // === Tips ================================================================

    private void checkMonitorTips() {
        // Tips open only when none are shown and at least one camera is listed, and only until the
        // swipe tip is confirmed.
        if (tips != null || countCameras() == 0) return;
        if (HelpTipsManager.activityTipRequest(this, HelpTipsManager.TIPS_GROUP_MONITOR) == HelpTipsManager.RESULT_OK
                && HelpTipsManager.isTipConfirmed(this, HelpTipsManager.PAGE_MONITOR_SWIPE_LR) == HelpTipsManager.RESULT_NO) {
            showMonitorTips(new int[]{HelpTipsManager.PAGE_MONITOR_SWIPE_LR, HelpTipsManager.PAGE_MONITOR_MOVE_UD});
        }
    }

    private void showMonitorTips(int[] pages) {
        // Only one tips manager at a time; a second request is ignored.
        if (tips != null) return;
        tips = new HelpTipsManager(this, HelpTipsManager.TIPS_GROUP_MONITOR, pages);
    }

    @Override
    public void onTipPrevClick() {
        if (tips != null) tips.showPrev(this);
    }

    @Override
    public void onTipNextClick() {
        if (tips != null) tips.showNext(this);
    }

    @Override
    public void onTipDoneClick() {
        if (tips == null) return;
        // The confirmation is stored before closing, so checkMonitorTips does not show these tips
        // again.
        tips.storeConfirmed(this);
        tips.close(this);
        tips = null;
    }

    // === Drawer ==============================================================

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The drawer closes for every item; unknown ids return false and are not handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (id == ViewIds.navig_notifications) {
            startActivity(new Intent(this, NotifPrefActivity.class));
        } else if (id == ViewIds.navig_buy) {
            startActivity(new Intent(this, BuyActivity.class));
        } else if (id == ViewIds.navig_invite) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(StringResources.invite_text_recomend));
            startActivity(Intent.createChooser(send, getString(StringResources.invite_choose_title)));
        } else if (id == ViewIds.navig_change_to_camera) {
            new AlertDialog.Builder(this)
                    .setMessage(StringResources.navig_dialog_change_to_camera)
                    .setPositiveButton(android.R.string.ok, (d, w) -> changeToCamera())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (id == ViewIds.navig_signout) {
            offerLogout();
        } else if (id == ViewIds.navig_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            return false;
        }
        return true;
    }

    private void showProgress(int textId) {
        if (progressDialog != null) progressDialog.dismiss();
        // Not cancelable, so the user waits for the delete callback that hides it.
        progressDialog = new AlertDialog.Builder(this).setMessage(textId).setCancelable(false).show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Deletes the monitor document; the listener continues by the action (0 mode, 1 logout, 2 account). */
    private void deleteMonitorDocument(int action) {
        String monitorId = gNotifier.getMonitorId();
        // A missing monitor id becomes an empty one, which skips the delete.
        if (monitorId == null) {
            monitorId = "";
        }
        if (monitorId.isEmpty()) {
            // With no document to delete, a task already completed with null goes straight to the
            // listener, so logout or mode change goes on the same way.
            Task<Void> done = com.google.android.gms.tasks.Tasks.forResult(null);
            new MonitorTaskListener(this, monitorId, action).onComplete(done);
            return;
        }
        FirebaseFirestore.getInstance().collection("monitors").document(monitorId).delete()
                .addOnCompleteListener(this, new MonitorTaskListener(this, monitorId, action));
    }

    private void changeToCamera() {
        showProgress(StringResources.mon_changing_mode_progress);
        // Action 0 leads to the mode change when the delete completes.
        deleteMonitorDocument(0);
    }

    private void offerLogout() {
        new AlertDialog.Builder(this)
                .setMessage(StringResources.navig_logout_dialog)
                .setPositiveButton(StringResources.navig_logout_btn, (d, w) -> {
                    showProgress(StringResources.mon_logout_progress);
                    deleteMonitorDocument(1);
                })
                .setNeutralButton(StringResources.navig_logout_delete_btn, (d, w) -> offerAccountDelete())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void offerAccountDelete() {
        new AlertDialog.Builder(this)
                .setTitle(StringResources.navig_logout_delete_title)
                .setMessage(StringResources.navig_logout_delete_text)
                .setPositiveButton(StringResources.navig_logout_delete_btn, (d, w) -> {
                    showProgress(StringResources.mon_logout_delete_progress);
                    deleteMonitorDocument(2);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void handleModeChangeDeleted(MonitorActivity a, String monitorId, Task task) {
        a.hideProgress();
        if (!task.isSuccessful()) {
            Log2.rootTree.e("Monitor %1$s not deleted: %2$s", monitorId, CameraUtils.getErrorMessage(task));
            Toast.makeText(a, StringResources.mon_changing_mode_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Listeners are detached and the monitor id cleared before the setup screen starts with
        // startModeChange 1; a failed delete leaves everything as it was.
        a.viewModel.detachListeners();
        a.gNotifier.clearMonitorId(a.gNotifier.getUserId());
        Intent i = new Intent(a, DecideActivity.class);
        i.putExtra("startModeChange", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }

    public static void handleLogoutMonitorDeleted(MonitorActivity a, String monitorId, Task task) {
        if (!task.isSuccessful()) {
            // the monitor document stays in the cloud; the local sign out goes on anyway
            Log2.rootTree.e("Monitor %1$s not deleted on logout: %2$s", monitorId, CameraUtils.getErrorMessage(task));
            Toast.makeText(a, StringResources.navig_logout_offline, Toast.LENGTH_LONG).show();
        }
        // The monitor id is cleared whenever a user is known; the progress stays until
        // finishLogout.
        String userId = a.gNotifier.getUserId();
        if (userId != null) {
            a.gNotifier.clearMonitorId(userId);
        }
        AuthUI.getInstance().signOut(a).addOnCompleteListener(t -> a.finishLogout(t.isSuccessful()
                ? 0 : StringResources.mon_logout_error));
    }

    public static void handleAccountDeleted(MonitorActivity a, String monitorId, Task task) {
        // On failure the account is kept and the progress is closed; on success the account is
        // deleted and logout follows whether the deletion succeeded or not, with a matching toast.
        if (!task.isSuccessful()) {
            a.hideProgress();
            Log2.rootTree.e("Monitor %1$s not deleted: %2$s", monitorId, CameraUtils.getErrorMessage(task));
            Toast.makeText(a, StringResources.mon_logout_delete_error, Toast.LENGTH_LONG).show();
            return;
        }
        String userId = a.gNotifier.getUserId();
        if (userId != null) {
            a.gNotifier.clearMonitorId(userId);
        }
        AuthUI.getInstance().delete(a).addOnCompleteListener(t -> a.finishLogout(t.isSuccessful()
                ? StringResources.mon_logout_delete_ok : StringResources.mon_logout_delete_error));
    }

    private void finishLogout(int messageId) {
        hideProgress();
        viewModel.detachListeners();
        // 0 means no toast.
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        // The local user is signed out before the intro screen replaces the whole task.
        gNotifier.userSignedOut();
        Intent i = new Intent(this, ScreenSlideActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    // === Adapter =============================================================

    private class CamerasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof AdItem ? VIEW_TYPE_AD : VIEW_TYPE_CAMERA;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_AD) {
                // Ad rows use a plain holder with no binding.
                View v = inflater.inflate(LayoutRes.box_monitor_ad, parent, false);
                return new RecyclerView.ViewHolder(v) {
                };
            }
            View v = inflater.inflate(LayoutRes.box_monitor, parent, false);
            // The activity is both the context and the listener of each camera box.
            return new CameraBoxViewHolder(MonitorActivity.this, v, MonitorActivity.this);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CameraBoxViewHolder) {
                ((CameraBoxViewHolder) holder).setData((CameraItem) items.get(position));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list or an ad row takes the full bind, which does nothing for an ad
            // row.
            if (payloads.isEmpty() || !(holder instanceof CameraBoxViewHolder)) {
                onBindViewHolder(holder, position);
                return;
            }
            // Each queued payload is applied in order to the same box, so several partial updates
            // can arrive in one bind.
            for (Object payload : payloads) {
                ((CameraBoxViewHolder) holder).setData((CameraItem) items.get(position), payload);
            }
        }

        @Override
        public int getItemCount() {
            // Read from the live list, so every change to items must be followed by its notify
            // call.
            return items.size();
        }
    }
}
