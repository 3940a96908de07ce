/*
 * Shows a camera's daily event log files, newest first, and keeps the local copies in step with
 * cloud storage. On first creation it reads the per-camera log directory and, when the camera is
 * online, sends a sendEventLogs request. The camera's answer arrives as a local broadcast, which
 * triggers listing the user's storage folder, pruning local days missing there, and downloading
 * new days plus the newest one, one file at a time through chained callbacks. Rows are marked by
 * long press or icon tap, and the marked set drives the toolbar title and which share, download
 * and delete actions are visible. Share and download write text copies to the public Downloads
 * folder on a background thread, then return to the UI thread to unmark rows and report.
 */
package cz.renrotix.securitycamera.monitor;

import androidx.core.content.ContextCompat;
import com.google.android.material.color.MaterialColors;

import unnamed.LayoutRes;
import unnamed.ResourceIds3;
import cz.renrotix.securitycamera.R;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import androidx.activity.EdgeToEdge;
import unnamed.CameraEventReceiver;
import unnamed.CameraUtils;
import unnamed.CloudStorage;
import unnamed.DrawableIds;
import unnamed.InfoDialog;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import unnamed.OkCancelDialogListener;
import unnamed.OkDialogListener;
import unnamed.ConfirmDialogFragment;
import android.os.VibrationEffect;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.snackbar.Snackbar;
import unnamed.PermissionUtils;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import unnamed.StringResources;
import unnamed.ViewIds;

/**
 * Camera event logs by day:
 * - lists local event log files (EventLogHelper.EventLogFiles), newest first
 * - initiates refresh from camera using the swipe refresh handler
 * - receives the "event logs ready" local broadcast and downloads the logs from server storage
 * - marked days can be shared, downloaded or deleted
 */
public class CamPrefEventsDaysActivity extends LocalizedActivity
        implements OkCancelDialogListener, OkDialogListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key under which onSaveInstanceState stores the current list of day items, so a
     * recreated activity restores it instead of rereading the directory.
     */
    public static final String BACKUP_LOG_FILES = "backupLogFiles";
    /**
     * Bundle key for cameraLogsDownloaded, which decides on recreation whether the empty view says
     * there are no logs or that they are still loading.
     */
    public static final String CAMERA_LOGS_LOADED = "cameraLogsLoaded";

    private MaterialToolbar topAppBar;
    /**
     * Set only in onCreateOptionsMenu; updateMenu and the button enable helpers dereference it, so
     * they rely on the menu having been created first.
     */
    private Menu menu;
    private Vibrator vibrator;

    private String cameraId;
    private String cameraName;
    private String userId;
    /**
     * Taken from the launching intent; when false, swipe refresh is disabled, no request is sent
     * to the camera and the logs count as already downloaded.
     */
    private boolean isCameraOnAndOnline;
    /**
     * Guards registerReceiver and unregisterReceiver so that repeated pause and resume calls never
     * register the broadcast receiver twice or unregister it when absent.
     */
    private boolean isReceiverRegistered;
    /**
     * Becomes true only when processServerLogs has walked the whole server list, or at once when
     * the camera is offline.
     */
    private boolean cameraLogsDownloaded;

    private String monitorId;
    private File eventLogsDir;
    /**
     * Backing list shared by the adapter, the click handlers and the server sync; it is kept
     * sorted newest first by LogFileDateComparator after loads and inserts.
     */
    private ArrayList<EventLogHelper.EventLogFile> data;
    private EventDaysAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver broadcastReceiver;
    private CameraEventReceiver toastInformator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge drawing is enabled before super.onCreate, and the insets listener below
        // then pads the toolbar and list so content is not hidden behind the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_cam_pref_log_days);

        topAppBar = findViewById(ViewIds.log_days_appbar);
        swipeRefreshLayout = findViewById(ViewIds.log_days_swipe);

        ViewCompat.setOnApplyWindowInsetsListener(topAppBar, this::applyWindowInsets);
        setSupportActionBar(topAppBar);


        toastInformator = new CameraEventReceiver(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Intent intent = getIntent();
        cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        cameraName = intent.getStringExtra("cz.renrotix.securitycamera.cameraName");
        isCameraOnAndOnline = intent.getBooleanExtra("cz.renrotix.securitycamera.cameraOnAndOnline", true); // fallback: enable asking for camera logs

        monitorId = AppSettings.getInstance(this).getMonitorId();
        userId = AppSettings.getInstance(this).getUserId();
        // Without the user, monitor and camera ids no storage path or camera request can be built,
        // so the activity closes before building any views.
        if ((userId == null)||(monitorId == null)||(cameraId == null)) {
            finish();
            return;
        }

        eventLogsDir = CameraUtils.getMonitorEventLogDir(this, cameraId);
        // The per-camera directory is created when missing; if it is neither present nor creatable
        // there is nowhere to store logs and the activity closes.
        if (!eventLogsDir.isDirectory() && !eventLogsDir.mkdirs()) {
            finish();
            return;
        }

        listView = findViewById(ViewIds.logDaysListView);

        data = new ArrayList<>();
        adapter = new EventDaysAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(ViewIds.logDaysEmptyText));

        // Refresh is only offered for a camera that is on and online, since a pull would otherwise
        // send a request nothing can answer.
        swipeRefreshLayout.setColorSchemeResources(ResourceIds3.colorPrimaryDark);
        if (isCameraOnAndOnline) {
            swipeRefreshLayout.setOnRefreshListener(this);   // refresh handler
        } else {
            swipeRefreshLayout.setEnabled(false); // disable refreshing
        }

        // local broadcast
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the eventLogsReady action is handled, and only when the JSON payload names
                // this activity's camera; messages for other cameras are ignored.
                if (intent.getAction() != null && intent.getAction().equals("cz.renrotix.securitycamera.eventLogsReady")) {
                    try {
                        JSONObject obj = new JSONObject(intent.getStringExtra("cz.renrotix.securitycamera.jsonData"));
                        if (cameraId.equals(obj.optString("cameraId"))) {
                            downloadServerLogs();
                        }
                    } catch (JSONException | NullPointerException e) {
                        // A malformed or missing payload is logged and dropped, leaving the list
                        // and the refresh indicator as they were.
                        Log2.rootTree.e("Error parsing events logs message");
                    }
                }
            }
        };

        // A fresh start reads the directory and asks the camera; a recreated activity restores the
        // saved list and download flag instead, so no new request is sent on rotation.
        if (savedInstanceState == null) {
            loadLocalLogs();
            // With the camera offline nothing will arrive, so the list is treated as final at
            // once; for example an offline camera with no files shows the no-logs text rather than
            // loading.
            cameraLogsDownloaded = !isCameraOnAndOnline; // nothing to download when camera is offline

            if (isCameraOnAndOnline) {  // cannot get list when being offline
                swipeRefreshLayout.setRefreshing(true);
                askCameraLogs();
            }
        } else {
            ArrayList<EventLogHelper.EventLogFile> temp = savedInstanceState.getParcelableArrayList(BACKUP_LOG_FILES);
            if (temp != null) {
                data.addAll(temp);
                adapter.notifyDataSetChanged();
            }
            cameraLogsDownloaded = savedInstanceState.getBoolean(CAMERA_LOGS_LOADED);
        }

        // The empty view text depends on whether more logs can still arrive: no logs once the
        // download is done, a loading message while it is pending.
        final TextView emptyText = findViewById(ViewIds.logDaysEmptyText);
        if (cameraLogsDownloaded) {
            if (data.size() == 0) emptyText.setText(StringResources.pref_cam_event_logs_no);
        } else {
            if (data.size() == 0) emptyText.setText(StringResources.pref_cam_event_logs_loading);
        }


        // Back is routed through backPressed so that a first press only leaves selection mode and
        // a second press closes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override   // override back button pressing
            public void handleOnBackPressed() {
                backPressed();
            }
        });
    }


    // pad the toolbar and the list by the system bars insets
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Display cutouts are added to the system bars so the toolbar also clears a notch; the
        // toolbar takes the top inset and the list area takes the bottom one.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        topAppBar.setPadding(bars.left, bars.top, bars.right, 0);
        swipeRefreshLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
        // Returning CONSUMED stops the same insets from being applied again by child views, which
        // would double the padding.
        return WindowInsetsCompat.CONSUMED;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("Started");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are active only while the activity is in the foreground; a broadcast sent
        // while paused is not handled by this screen.
        toastInformator.registerReceiver();
        registerReceiver();
        Log2.rootTree.d("Resumed");
    }


    @Override
    public void onPause() {
        super.onPause();
        toastInformator.unregisterReceiver();
        unregisterReceiver();
        Log2.rootTree.d("Paused");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("Stopped");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The whole item list, including each item's marked state as far as its parcel form
        // carries it, is saved together with the download flag.
        savedState.putParcelableArrayList(BACKUP_LOG_FILES, data);
        savedState.putBoolean(CAMERA_LOGS_LOADED, cameraLogsDownloaded);
    }


    @Override   // initiates refresh from camera
    public void onRefresh() {
        // A pull-to-refresh sends the same request as the first load; the spinner is stopped later
        // by processServerLogs or by askCameraLogsFailed.
        askCameraLogs();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu reference is kept because the share, download and delete items are shown,
        // hidden and enabled later outside the menu callbacks.
        getMenuInflater().inflate(R.menu.mon_event_logs_menu, menu);
        this.menu = menu;
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every invalidateOptionsMenu call ends up here, so the toolbar title and the action
        // visibility are recomputed from the marked items each time.
        updateMenu();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // In selection mode the navigation icon is a cross, and it shares the back handling so
        // that it clears the marks instead of closing the screen.
        if (id == android.R.id.home) {       // toolbar navigation acts as back
            backPressed();
            return true;
        }
        if (id == ViewIds.action_event_logs_share) {
            onShareClick();
            return true;
        }
        if (id == ViewIds.action_event_logs_download) {
            onDownloadClick();
            return true;
        }
        if (id == ViewIds.action_event_logs_delete) {
            onDeleteClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override       // storage info dialog confirmed: ask for the permission
    public void onDialogOkResult(int requestCode) {
        // 39 is the code passed to the storage info dialog in onDownloadClick, so confirming that
        // dialog leads on to the permission request.
        if (requestCode == 39) {
            requestWriteStoragePermission();
        }
    }


    @Override
    public void onDialogOkCancelResult(int requestCode, int resultCode) {
        // 64 matches the code of the delete confirmation dialog; only an OK answer deletes, any
        // other result leaves the marked items untouched.
        if (requestCode == 64) {
            if (resultCode == Activity.RESULT_OK) {

                ArrayList<String> dayIds = new ArrayList<>();
                // The explicit iterator allows removing items from data while walking it; for each
                // marked day the local file, the list entry and, if known, the server copy are
                // removed.
                Iterator<EventLogHelper.EventLogFile> iterator = data.iterator();
                while (iterator.hasNext()) {
                    EventLogHelper.EventLogFile item = iterator.next();
                    if (item.marked) {
                        File file = new File(item.filePath);
                        dayIds.add(item.id);
                        file.delete();
                        iterator.remove();
                        if (item.reference != null) item.reference.delete(); // delete also server logs
                    }
                }

                // Marks are cleared and the menu refreshed after removal, so the toolbar leaves
                // selection mode.
                unmarkAll();
                adapter.notifyDataSetChanged();

                // The camera is asked to delete the same days, named by the ids collected above;
                // for example deleting two marked days sends a list of those two ids.
                sendDeleteCameraLogs(dayIds);
            }
        }
    }


    @Override       // answer to the storage write permission request
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 37 is the code used by requestWriteStoragePermission; the permission is checked again
        // rather than trusting grantResults, and the download starts only if it is now held.
        if (requestCode == 37) {
            if (PermissionUtils.checkWriteExternalStoragePermission(this)) {
                doDownload();
            }
        }
    }


    // -------------------------------- private methods ----------------------------------------------------

    private void askCameraLogs() {
        // The request has a time to live of 0 and names both camera and monitor; the logs come
        // back through the eventLogsReady broadcast, not as the callable's result.
        NetWheel wheel = NetWheel.getInstance(this);

        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "sendEventLogs");
        CameraUtils.jsonPut(json, "timeToLive", 0);
        CameraUtils.jsonPut(json, "cameraId", cameraId);
        CameraUtils.jsonPut(json, "monitorId", monitorId);
        // Only failure is handled here, because success just means the request was sent, not that
        // logs are ready.
        wheel.sendToCallable("jsonForCameraC", json)
                .addOnFailureListener(this, this::askCameraLogsFailed);
    }


    /**
     * Stops the refresh spinner and tells the user the camera could not be asked; the list keeps
     * what it already had.
     */
    private void askCameraLogsFailed(Exception e) {
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(this, getText(StringResources.pref_cam_event_logs_error), Toast.LENGTH_SHORT).show();
    }


    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // The filter matches the single action that onReceive checks, so the receiver sees
            // only event log readiness messages.
            IntentFilter filter = new IntentFilter();
            filter.addAction("cz.renrotix.securitycamera.eventLogsReady");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            isReceiverRegistered = true;
            Log2.rootTree.d("Receiver registered");
        }
    }


    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            isReceiverRegistered = false;
            Log2.rootTree.d("Receiver unregistered");
        }
    }


    private void requestWriteStoragePermission() {
        // The request code 37 ties the answer back to onRequestPermissionsResult.
        PermissionUtils.askForPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, 37);
    }


    /**
     * Opens the first downloaded copy in a text viewer, granting read access to its uri; if no app
     * can open it the failure is only logged.
     */
    private void openLogFileAction(List<CameraUtils.OutputUriPaths> result, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(result.get(0).uri, "text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Throwable th) {
            Log2.rootTree.e("Cannot start default app to download log file");
        }
    }


    private void openDownloadsFolderAction(View v) {
        try {
            // Used when several files were saved, since a single file viewer cannot show them all;
            // a missing handler is logged and ignored.
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        } catch (Throwable th) {
            Log2.rootTree.d("Cannot start default app to open download folder");
        }
    }


    private void backPressed() {
        Log2.rootTree.d("Back pressed");
        boolean unmarked = false;
        // Each marked item is cleared, and its row, looked up by the tag set in getView, is
        // repainted directly; rows not on screen are repainted when they are next bound.
        for (EventLogHelper.EventLogFile item : data) {
            if (item.marked) {
                item.marked = false;
                View view = listView.findViewWithTag(item.id);
                if (view != null) {
                    setItemBackground(view, item);
                    setItemIcon(view, item);
                }
                unmarked = true;
            }
        }

        // Marks found means this press only leaves selection mode by rebuilding the menu; with no
        // marks the activity finishes.
        if (unmarked) {
            supportInvalidateOptionsMenu();
        } else {
            finish();
        }
    }


    // --- --- --- --- --- --- --- menu actions, share, download, delete


    private void onShareClick() {    // disabled until sharing is finished
        // The share action stays disabled until onShareResult runs, so a second tap cannot start a
        // parallel share of the same items.
        setSharedBtnEnabled(false);
        // The background thread walks a copy of the list, so items added or removed from data on
        // the UI thread during the work do not disturb its iteration.
        List<EventLogHelper.EventLogFile> items = new ArrayList<>(data);
        new Thread(() -> shareInBackground(items)).start();
    }


    private void onDeleteClick() { 
        // get number of marked items
        int markedCount = 0;
        // The marked count feeds the plural form of the confirmation text, for example one day
        // versus three days.
        for (EventLogHelper.EventLogFile item: data) {
            if (item.marked) {
                markedCount++;
            }
        }

        // The confirmation answer comes back through onDialogOkCancelResult with request code 64.
        ConfirmDialogFragment.newInstance(64, null,
                getResources().getQuantityString(R.plurals.pref_cam_event_logs_delete, markedCount, markedCount))
                .show(getSupportFragmentManager(), "RC_MON_DELETE_EVENT_LOGS");
    }


    private void onDownloadClick() {
        // With the permission already held the copy starts at once; otherwise a rationale dialog
        // or the system request comes first and the copy resumes from their callbacks.
        if (PermissionUtils.checkWriteExternalStoragePermission(this)) {
            doDownload();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                InfoDialog.newInstance(39, null, getString(StringResources.pref_cam_event_download_info))
                        .show(getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");
            } else {    // no rationale to show
                requestWriteStoragePermission();
            }
        }
    }


    private void doDownload() {
        // The download action stays disabled until onDoDownloadResult re-enables it on the UI
        // thread.
        setDownloadBtnEnabled(false);
        List<EventLogHelper.EventLogFile> items = new ArrayList<>(data);
        new Thread(() -> doDownloadInBackground(items)).start();
    }


    // marked logs are copied to the Downloads folder and marked as kept, the user is informed by a snackbar
    private void doDownloadInBackground(List<EventLogHelper.EventLogFile> items) {
        ArrayList<CameraUtils.OutputUriPaths> result = new ArrayList<>();
        for (EventLogHelper.EventLogFile item : items) {
            // Kept items are skipped because they have already been downloaded once; each
            // remaining marked item is copied and then renamed so it counts as kept.
            if (item.marked && !item.keep) {
                try {
                    result.add(createLogFileInDownloads(item));
                    // A failed rename raises an exception so the failure is logged like the other
                    // errors, but the copy already added to the result stays in it.
                    if (!item.renameToKeep()) throw new SCException("Cannot rename log file");
                } catch (IOException | SecurityException | NullPointerException | SCException e) {
                    Log2.rootTree.e("Error downloading logFile %1$s: %2$s", item.id, e.getMessage());
                    // continue in process
                }
            }
        }

        // List and menu changes must happen on the UI thread, so the collected results are handed
        // back there.
        runOnUiThread(() -> onDoDownloadResult(result));
    }


    private void onDoDownloadResult(ArrayList<CameraUtils.OutputUriPaths> result) {
        // Marks are cleared and the button re-enabled even when nothing was copied, so the screen
        // never stays in selection mode after a download.
        unmarkAll();
        setDownloadBtnEnabled(true);

        if (result.size() == 0) return;

        // One file gives a snackbar that opens that file; two or more give one that opens the
        // Downloads folder, both showing the folder of the first result.
        if (result.size() == 1) {
            Snackbar make = Snackbar.make(swipeRefreshLayout,
                    getString(StringResources.event_log_file_downloaded, result.get(0).dir),
                    Snackbar.LENGTH_LONG);
            make.setAction(StringResources.open_file, v -> openLogFileAction(result, v));
            make.show();
        } else {
            Snackbar make = Snackbar.make(swipeRefreshLayout,
                    getString(StringResources.event_log_files_downloaded, result.get(0).dir),
                    Snackbar.LENGTH_LONG);
            make.setAction(StringResources.open_folder, v -> openDownloadsFolderAction(v));
            make.show();
        }
    }


    // share the selected items with other apps: write log items into public external text file and send the file to apps
    private void shareInBackground() {
        // Shares a copy of the whole current list; only its marked items are written out, the same
        // as the per-item overload below.
        shareInBackground(new ArrayList<>(data));
    }


    private void shareInBackground(List<EventLogHelper.EventLogFile> items) {
        ArrayList<Uri> result = new ArrayList<>();
        for (EventLogHelper.EventLogFile item : items) {
            // Unlike download, sharing also writes kept items, since each share needs its own uri
            // to hand to the receiving app.
            if (!item.marked) continue;
            try {
                result.add(createLogFileInDownloads(item).uri);
            } catch (IOException | SecurityException | NullPointerException e) {
                Log2.rootTree.e("Error sharing logFile %1$s: %2$s", item.id, e.getMessage());
                // continue in process
            }
        }

        runOnUiThread(() -> onShareResult(result));
    }


    private void onShareResult(ArrayList<Uri> result) {
        unmarkAll();

        // The read grant lets the chosen app open the content uris; one uri is sent with
        // ACTION_SEND, two or more with ACTION_SEND_MULTIPLE.
        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (result.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, result.get(0));
        } else if (result.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
        }

        setSharedBtnEnabled(true);
        // The chooser lets the user pick the target app; the share action is re-enabled just
        // before it opens.
        startActivity(Intent.createChooser(intent, getResources().getString(StringResources.mon_share)));
    }


    // writes a readable text copy of the log file into the public Downloads folder
    private CameraUtils.OutputUriPaths createLogFileInDownloads(EventLogHelper.EventLogFile item) throws NullPointerException, IOException {
        // The public file is named from the camera name and the day id; its uri is where the text
        // is written and its file is used for older platform versions below.
        CameraUtils.OutputUriPaths result = CameraUtils.createPublicDownloadFile(this, cameraName, item.id, true);
        Log2.rootTree.d("+++ createPublicDownloadFile: %s", result.uri.getPath());
        try (FileOutputStream stream = (FileOutputStream) getContentResolver().openOutputStream(result.uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(item.filePath)))) {
            // The copy starts with three header lines: camera name, the day's date in long format
            // and a divider, followed by one report line per event.
            stream.write(getString(StringResources.event_log_file_camera, cameraName).getBytes());
            stream.write(getString(StringResources.event_log_file_date, CameraUtils.formatDateLong(item.date)).getBytes());
            stream.write(getString(StringResources.event_log_file_divider).getBytes());
            // Each raw line is parsed as a log event and written as its date string, a colon and a
            // readable report; a line that fails to parse is logged and skipped, not fatal.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    EventLogHelper.LogEvent eventLine = new EventLogHelper.LogEvent(line);
                    stream.write(eventLine.dateStr.getBytes());
                    stream.write(": ".getBytes());
                    stream.write(EventLogHelper.getDataItemReport(this, eventLine).getBytes());
                    stream.write("\n".getBytes());
                } catch (SCException e) {
                    Log2.rootTree.e("Event line cannot be added: %s", e.getMessage());
                }
            }
        }
        // Before Android Q the written file is also registered through the gallery helper so it
        // appears to other apps; from Q on only the content uri is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File file = result.file;
            if (file != null) {
                CameraUtils.addTxtDownloadToGallery(this, file);
            }
        }
        return result;
    }


    private void sendDeleteCameraLogs(List<String> dayIds) {

        // The camera request carries the deleted day ids as a JSON array; no result listener is
        // attached, so a failed send is not reported to the user.
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "deleteEventLogs");
        CameraUtils.jsonPut(json, "list", new JSONArray(dayIds));
        CameraUtils.jsonPut(json, "timeToLive", 0);
        CameraUtils.jsonPut(json, "cameraId", cameraId);
        CameraUtils.jsonPut(json, "monitorId", monitorId);

        NetWheel wheel = NetWheel.getInstance(this);
        wheel.sendToCallable("jsonForCameraC", json);
    }


    // --- --- --- --- --- --- --- logs list helpers, load, save, add, items management


    // load local files to display
    private void loadLocalLogs() {
        // A null listing means the directory could not be read, and the current list is then left
        // unchanged rather than cleared.
        File[] files = eventLogsDir.listFiles();
        if (files == null) return;

        data.clear();
        for (File file: files) {
            EventLogHelper.EventLogFile item;
            try {
                item = new EventLogHelper.EventLogFile(file);
            } catch (Exception e) {
                Log2.rootTree.e("Cannot read event log file %1$s: %2$s", file.getName(), e.getMessage());
                // A file that cannot be parsed into a day item is removed from disk so it is not
                // retried on every load.
                file.delete();  // bad format, remove it
                continue;
            }

            String dayId = item.id;
            if (dayId == null) continue;  // bad format

            int daysAgo = CameraUtils.getTimeStampAgeInDays(dayId);
            // Days older than the configured history length are deleted unless marked as kept;
            // kept days survive any age.
            if (!item.keep && daysAgo >= AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS()) {
                file.delete();  // remove, too old
                continue;
            }

            data.add(item);
        }
        // Sorting after the loop gives the newest-first order that processServerLogs relies on
        // when it takes data.get(0) as the newest day.
        Collections.sort(data, new LogFileDateComparator());

        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }


    // sorts log items newest first
    public static class LogFileDateComparator implements Comparator<Object> {
        /**
         * Compares b against a to get descending order: with ids "a" and "b", compare(a, b) is
         * positive, so "b" is placed first; case is ignored.
         */
        public int compare(Object a, Object b) {
            if ((a instanceof EventLogHelper.EventLogFile) && (b instanceof EventLogHelper.EventLogFile)) {
                return ((EventLogHelper.EventLogFile) b).id.compareToIgnoreCase(((EventLogHelper.EventLogFile) a).id);
            } else {
                // Objects that are not day items are never reported as equal or smaller, they
                // always compare as greater.
                return 1;
            }
        }
    }


    // --- --- --- --- --- --- --- download cam files from server to local storage


    private void downloadServerLogs() {
        // Server logs live under the user id, then the camera id, then a LogsEvents folder.
        StorageReference dir = CloudStorage.getInstance().getReference()
                .child(userId)
                .child(cameraId)
                .child("LogsEvents");

        // all listing pages of the directory are collected before local and server lists are
        // compared
        dir.listAll().addOnCompleteListener(this::onServerLogsDownloaded);
    }


    private void onServerLogsDownloaded(Task<ListResult> task) {
        if (task.isSuccessful()) {
            // The listing holds only file items; a failed listing is logged and the local list
            // stays as it was.
            List<StorageReference> list = task.getResult().getItems();
            Log2.rootTree.d("Got list of %s event logs from server", list.size());

            // remove local items that are not on server, unless they are kept
            Iterator<EventLogHelper.EventLogFile> iterator = data.iterator();
            while (iterator.hasNext()) {
                EventLogHelper.EventLogFile logFileItem = iterator.next();
                StorageReference ref = findItemById(list, logFileItem.id);
                if (ref == null) {
                    // A local day missing on the server is deleted unless kept, because the server
                    // listing is treated as the source for days that are not kept.
                    if (!logFileItem.keep) {
                        new File(logFileItem.filePath).delete(); // remove the file
                        iterator.remove();  //remove from list of local items
                    }
                } else {
                    logFileItem.setStorageReference(ref);
                }
            }

            adapter.notifyDataSetChanged();
            // The first remaining item is the newest local day because data is sorted newest
            // first; an empty list passes an empty id so no local day is taken as newest.
            processServerLogs(list, 0, (!data.isEmpty()) ? data.get(0).id : "");
        } else {
            Log2.rootTree.e("Error getting list of event logs from server: %s", CameraUtils.getErrorMessage(task));
        }
    }


    private void processServerLogs(List<StorageReference> list, int index, String newestId) {
        // stop when all items are processed
        if (index >= list.size()) {
            cameraLogsDownloaded = true; // mark to not revert list when activity recreating
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(StringResources.pref_cam_event_logs_updated), Toast.LENGTH_SHORT).show();
            return;
        }

        StorageReference ref = list.get(index);

        // delete server logs with bad names or too old
        String dayId = CameraUtils.getDayTimeStampFromString(ref.getName());
        // A name that gives no day id, fails the file pattern or is older than the history length
        // is deleted from the server and the chain moves on without downloading.
        if ((dayId == null)||(!AppConfig.EVENT_LOG_FILE_PATTERN.matcher(ref.getName()).matches()) ||
                (CameraUtils.getTimeStampAgeInDays(dayId) >= AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS())) {
            ref.delete();
            processServerLogs(list, index+1, newestId);
            return;
        }

        EventLogHelper.EventLogFile logFileItem = findItemById(dayId);
        // A day already stored locally is downloaded again only if it is the newest one, since
        // that day's log may still be growing; older local days just get their reference.
        if ((logFileItem != null) && (!logFileItem.id.equals(newestId))) {
            logFileItem.setStorageReference(ref);   // older local item: only update its storage reference
            processServerLogs(list, index + 1, newestId);
            return;
        }

        // new item or the newest one: download it from server
        File file = (logFileItem == null) ? new File(eventLogsDir, ref.getName()) : new File(logFileItem.filePath);

        // Only one download runs at a time: the next index is processed from the completion
        // callback, which keeps the list and the adapter changes in order.
        ref.getFile(file).addOnCompleteListener(task ->
                onServerLogDownloaded(ref, file, logFileItem, list, index, newestId, task));
    }


    private void onServerLogDownloaded(StorageReference ref, File file, EventLogHelper.EventLogFile logFileItem,
                         List<StorageReference> list, int index, String newestId, Task task) {
        if (task.isSuccessful()) {
            Log2.rootTree.d("Downloaded event log %s from server", ref.getName());
            try {
                // The downloaded file is parsed with its reference; a new day is appended and the
                // list resorted, while an existing day keeps its item and only updates path and
                // reference.
                EventLogHelper.EventLogFile item = new EventLogHelper.EventLogFile(file, ref);
                if (logFileItem == null) {
                    data.add(item);     // maintain list sorting
                    Collections.sort(data, new LogFileDateComparator());
                } else {
                    logFileItem.setFilePath(file);  // keep ref and update local backup file
                    logFileItem.setStorageReference(ref);
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log2.rootTree.e("Cannot read downloaded event log %1$s: %2$s", ref.getName(), e.getMessage());
            }
        } else {
            Log2.rootTree.e("Error downloading event log from server: %s", CameraUtils.getErrorMessage(task));
        }
        // The chain always continues, whether this download succeeded, failed or could not be
        // parsed, so one bad file cannot stop the rest from being processed.
        processServerLogs(list, index+1, newestId);
    }


    /**
     * Finds a local day by exact id; null or an unknown id gives null, which callers treat as a
     * missing or new day.
     */
    private EventLogHelper.EventLogFile findItemById(String dayId) {
        if (dayId == null) return null;
        for (EventLogHelper.EventLogFile item: data) {
            if (item.id.equals(dayId)) return item;
        }
        return null;
    }


    /**
     * Finds the server entry whose file name yields the given day id, so local and server files
     * match by day rather than by full file name.
     */
    private StorageReference findItemById(List<StorageReference> list, String dayId) {
        if (dayId == null) return null;
        for (StorageReference item: list) {
            if (dayId.equals(CameraUtils.getDayTimeStampFromString(item.getName()))) return item;
        }
        return null;
    }


    // --- --- --- --- --- --- --- menu: mark, unmark, change background, change title


    private void setSharedBtnEnabled(boolean enabled) {
        // Relies on the menu being created; called when share starts and when it ends.
        menu.findItem(ViewIds.action_event_logs_share).setEnabled(enabled);
    }


    private void setDownloadBtnEnabled(boolean enabled) {
        menu.findItem(ViewIds.action_event_logs_download).setEnabled(enabled);
    }


    private void setTitleByMarkedCount(int count) {
        // In selection mode the title shows the marked count, for example three marked days show
        // "3", with a highlight color and a cross for cancelling.
        if (count > 0) {
            topAppBar.setTitle(Integer.toString(count));
            topAppBar.setBackgroundColor(ContextCompat.getColor(this, ResourceIds3.selectedItemToolbar));
            topAppBar.setNavigationIcon(DrawableIds.ic_cross_white);
            topAppBar.setNavigationContentDescription(StringResources.cancel_selection);
        } else {
            topAppBar.setTitle(StringResources.pref_cam_event_logs_title);
            // Outside selection mode the toolbar takes the surface color at night and the primary
            // color by day, with white when the attribute cannot be resolved.
            topAppBar.setBackgroundColor(MaterialColors.getColor(this,
                    CameraUtils.isNightMode(this) ? com.google.android.material.R.attr.colorSurface : com.google.android.material.R.attr.colorPrimary,
                    Color.WHITE));
            topAppBar.setNavigationIcon(DrawableIds.ic_arrow_back);
            topAppBar.setNavigationContentDescription(StringResources.back);
        }
    }


    private void updateMenu() {
        boolean showDownload = false;
        boolean showShare = false;
        boolean showDelete = false;
        int count = 0;
        // Delete and share appear when any day is marked; download appears only when at least one
        // marked day is not yet kept, so all-kept selections cannot be downloaded again.
        for (EventLogHelper.EventLogFile logFileItem: data) {
            if (logFileItem.marked) {
                showDelete = true;
                count++;
                if (logFileItem.keep) {
                    showShare = true;
                } else {
                    showDownload = true;
                    showShare = true;
                }
            }
        }

        menu.findItem(ViewIds.action_event_logs_download).setVisible(showDownload);
        menu.findItem(ViewIds.action_event_logs_share).setVisible(showShare);
        menu.findItem(ViewIds.action_event_logs_delete).setVisible(showDelete);
        setTitleByMarkedCount(count);
    }


    private void unmarkAll() {
        // Marks are cleared on the data only; the adapter refresh repaints the rows and the menu
        // rebuild leaves selection mode.
        for (EventLogHelper.EventLogFile logFileItem: data) {
            logFileItem.marked = false;
        }
        adapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
    }




    // --- --- --- --- --- --- --- processing of mark, unmark


    private void setItemText(View view, EventLogHelper.EventLogFile logFileItem) {
        TextView textView = view.findViewById(ViewIds.box_log_days_line1);
        textView.setText( CameraUtils.formatDateLong(logFileItem.date) );
    }


    private void setItemIcon(View view, EventLogHelper.EventLogFile logFileItem) {
        // Marked rows show a check on a marked background; unmarked rows show a lock for kept days
        // or a calendar for the others.
        ImageView iv = view.findViewById(ViewIds.box_event_logs_img);
        if (logFileItem.marked) {
            iv.setImageResource(DrawableIds.ic_mark_white_svg);
            iv.setBackgroundResource(DrawableIds.bck_share_marked);
        } else {
            iv.setBackgroundResource(DrawableIds.bck_share_empty);
            iv.setImageResource(logFileItem.keep ? DrawableIds.ic_lock : DrawableIds.ic_calendar_empty);
        }
    }


    private void setItemBackground(View view, EventLogHelper.EventLogFile logFileItem) {
        view.setBackgroundColor(ContextCompat.getColor(this, logFileItem.marked ? ResourceIds3.shareRowTitleSelected : ResourceIds3.shareRowTitle));
    }


    private void onItemClick(View view) {
        // count items in selection mode
        int markedCount = 0;
        // Any marked item means the list is in selection mode, where a plain tap toggles a mark
        // instead of opening the day.
        for (EventLogHelper.EventLogFile logFileItem: data) {
            if (logFileItem.marked) markedCount++;
        }

        // normal browsing mode
        if (markedCount == 0) {
            EventLogHelper.EventLogFile temp = findItemById((String) view.getTag());
            if (temp == null) return;

            // Opens the events of one day; refreshing there is allowed only for a day 0 days old
            // and only while the camera is online.
            Intent alertsI = new Intent(this, CamPrefEventsActivity.class);
            alertsI.putExtra("cz.renrotix.securitycamera.logFileItem", temp);
            alertsI.putExtra("cz.renrotix.securitycamera.cameraName", cameraName);
            alertsI.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
            alertsI.putExtra("cz.renrotix.securitycamera.eventLogCanRefresh",
                    isCameraOnAndOnline && (CameraUtils.getTimeStampAgeInDays(temp.id) == 0)); // enable only actual today's log
            startActivity(alertsI);
            return;
        }

        // selection mode
        onItemLongClick(view, false);
    }


    private void onItemLongClick(View view, boolean vibrate) {
        // The row tag holds the day id set in getView; a row whose tag matches no item is ignored.
        EventLogHelper.EventLogFile item = findItemById((String) view.getTag());
        if (item == null) return;

        if (vibrate) vibrateLongPress();
        // Toggling flips one item's mark and repaints just its row; the menu rebuild then updates
        // the count and the actions.
        item.marked = !item.marked;
        setItemIcon(view, item);
        setItemBackground(view, item);
        invalidateOptionsMenu();
    }


    @SuppressWarnings("deprecation")
    private void vibrateLongPress() {
        // From API 26 a one-shot effect at default amplitude is used; older versions use the plain
        // duration call, both with the configured long press length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(AppConfig.getInstance().VIBRATION_LONG_PRESS(), VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        }
    }


    // --- --- --- --- --- --- --- adapter to each item in list: holds the day icon and the day date


    public class EventDaysAdapter extends ArrayAdapter<EventLogHelper.EventLogFile> {
        public static final int VERSION = 0;

        public EventDaysAdapter(@NonNull Context context, @NonNull ArrayList<EventLogHelper.EventLogFile> data) {
            super(context, 0, data);
        }


        @NonNull
        @Override   // called for each row in listView
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            EventLogHelper.EventLogFile logFileItem = getItem(position);

            // Recycled rows are reused, so every bound property, including the tag and all
            // listeners, is set again for the current item.
            View view = (convertView == null)
                    ? LayoutInflater.from(getContext()).inflate(LayoutRes.row_event_logs, parent,false)
                    : convertView;

            if (logFileItem == null) return view;           // fallback problem, should not happen

            setItemIcon(view, logFileItem);
            setItemText(view, logFileItem);
            setItemBackground(view, logFileItem);

            // view click
            view.setTag(logFileItem.id);
            view.setOnClickListener(CamPrefEventsDaysActivity.this::onItemClick);
            view.setOnLongClickListener(v -> {onItemLongClick(v, true); return true;});
            ImageView imageView = view.findViewById(ViewIds.box_event_logs_img);
            // Tapping the icon toggles the mark without vibration by passing the icon's parent
            // row, whose tag carries the day id.
            imageView.setOnClickListener(v -> {
                ViewParent parentView = v.getParent();
                if (parentView instanceof View) {
                    onItemLongClick((View) parentView, false);
                }
            });

            return view;
        }


    }



    /** Static entry points for EventsDaysRunnable: kind 0 downloads, any other kind shares. */
    public static void runDoDownload(CamPrefEventsDaysActivity activity) {
        // Starts the same download as the menu action, which disables the download button, so the
        // options menu must already exist.
        activity.doDownload();
    }

    public static void runShareLogFiles(CamPrefEventsDaysActivity activity) {
        // Calls the whole-list share on the thread that invokes this method, then posts the result
        // to the UI thread.
        activity.shareInBackground();
    }
}
