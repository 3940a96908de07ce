/*
 * Shows the events stored in one camera's local event log file as a list filtered by event group,
 * and exports the shown rows as a text file that can be shared or saved to public downloads.
 * onCreate reads the camera and account ids, restores or loads the group filter, and starts a
 * background read of the file; afterDataLoad then swaps the parsed rows into the shared data list
 * on the UI thread. A pull to refresh sends a request to the camera through a callable, and when a
 * local broadcast reports that this camera's logs are ready, the file is fetched again from cloud
 * storage and re-read. The filter array is used by the reader thread, the list, the menu icon and
 * the export writer, and is kept per camera as a string of '1' and '0' characters. Both export
 * paths first create a destination, then write a header and a snapshot of the shown rows on a
 * worker thread, and report back on the UI thread through a CompletionCallback.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.R;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.EventLogHelper.LogEvent;
import cz.renrotix.securitycamera.monitor.EventLogHelper.EventLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringResources;
import androidx.core.view.WindowInsetsCompat;
import unnamed.CompletionCallback;
import unnamed.PermissionUtils;
import unnamed.CameraUtils;
import unnamed.Log2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.CloudStorage;
import com.google.firebase.storage.StorageReference;
import unnamed.ResourceIds3;
import unnamed.CameraEventReceiver;
import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.AppConfig;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import androidx.activity.EdgeToEdge;
import unnamed.OkDialogListener;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.snackbar.Snackbar;
import unnamed.MultiChoiceDialogListener;
import unnamed.FilterDialog;
import unnamed.InfoDialog;
import unnamed.LocalizedActivity;

/**
 * Implements the OK-dialog, multi-choice dialog and refresh callbacks, so the storage info dialog,
 * the filter dialog and the swipe gesture all report back to this activity.
 */
public class CamPrefEventsActivity extends LocalizedActivity implements OkDialogListener, MultiChoiceDialogListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle keys that carry the filter and the log file item across recreation, for example after
     * rotation.
     */
    private static final String FILTER = "filter";
    private static final String LOG_FILE = "logFile";

    /**
     * Also used as the anchor of the download snackbar, and it receives the side and bottom window
     * insets.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept from onCreateOptionsMenu; updateMenu and the two button-enable helpers read it, so they
     * depend on the menu having been created first.
     */
    private Menu menu;
    private CameraEventReceiver toastInformator;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set and cleared by registerReceiver and unregisterReceiver, so repeated resume or pause
     * calls register or unregister the local receiver at most once.
     */
    private boolean isReceiverRegistered;
    private String cameraName;
    private String cameraId;
    private String monitorId;
    private String userId;
    /**
     * Backing list of the adapter. It is refilled in place rather than replaced, so the adapter
     * keeps the same reference, and it is locked while it is refilled and while the export thread
     * copies it.
     */
    private ArrayList<LogEvent> data;
    private EventsAdapter adapter;
    /**
     * One flag per event group, indexed by LogEvent.group; true means the group is shown. After
     * onCreate its length always equals AppConfig.EVENT_GROUP_COLORS.length.
     */
    private boolean[] filter;
    /**
     * The local log file being shown; its filePath, date and id feed the reader, the subtitle, the
     * cloud download and the export file name.
     */
    private EventLogFile logFileItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before setContentView so the layout draws behind the system bars;
        // applyWindowInsets then pads the views back into the visible area.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_cam_pref_events);

        MaterialToolbar appBar = findViewById(ViewIds.log_events_appbar);
        swipeRefreshLayout = findViewById(ViewIds.log_events_swipe);
        applyWindowInsets(appBar, swipeRefreshLayout);

        setSupportActionBar(appBar);

        // Registered and unregistered together with the local receiver in onResume and onPause.
        toastInformator = new CameraEventReceiver(CamPrefEventsActivity.this);

        ListView listView = findViewById(ViewIds.logEventsListView);
        data = new ArrayList<>();
        adapter = new EventsAdapter(this, data);
        listView.setAdapter(adapter);

        // The empty view shows the loading text set by loadDataFromFile until afterDataLoad
        // replaces it with the no-events text.
        listView.setEmptyView(findViewById(ViewIds.logEventsEmptyText));

        Intent fromIntent = getIntent();
        cameraName = fromIntent.getStringExtra("cz.renrotix.securitycamera.cameraName");
        cameraId = fromIntent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        monitorId = AppSettings.getInstance(CamPrefEventsActivity.this).getMonitorId();
        userId = AppSettings.getInstance(CamPrefEventsActivity.this).getUserId();

        // Without these ids neither the storage path nor the camera request can be built, so the
        // activity finishes before the receiver and the list loading are set up.
        if (userId == null || monitorId == null || cameraId == null) {
            finish();
            return;
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the logs-ready action is handled, and only when the JSON payload names this
                // camera; a missing or malformed payload is logged and dropped.
                if (intent.getAction() != null && intent.getAction().equals("cz.renrotix.securitycamera.eventLogsReady")) {
                    try {
                        JSONObject jsonData = new JSONObject(intent.getStringExtra("cz.renrotix.securitycamera.jsonData"));
                        if (cameraId.equals(jsonData.optString("cameraId"))) {
                            downloadServerLog();
                        }

                    } catch (JSONException | NullPointerException e) {
                        Log2.rootTree.e("Error parsing events logs message");
                    }
                }
            }
        };

        // Saved state from recreation takes precedence over the filter stored in per-camera
        // preferences and over the log file passed in the intent.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getBooleanArray(FILTER);
            logFileItem = savedInstanceState.getParcelable(LOG_FILE);
        } else {
            // load filter from shared preferences
            String camPrefsFilename = CameraUtils.getCamStatePrefsName(cameraId);
            SharedPreferences prefs = getSharedPreferences(camPrefsFilename, Context.MODE_PRIVATE);
            // Stored as one character per group, for example "1101" shows groups 0, 1 and 3 and
            // hides group 2.
            String filterString = prefs.getString("eventFilter", null);
            if (filterString != null) {
                filter = booleanArrayFromString(filterString);
            }

            // get log file item from intent
            logFileItem = fromIntent.getParcelableExtra("cz.renrotix.securitycamera.logFileItem");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            //noinspection ConstantConditions
            actionBar.setSubtitle(CameraUtils.formatDateMedium(logFileItem.date));
        }

        swipeRefreshLayout.setColorSchemeResources(ResourceIds3.colorPrimaryDark);
        // pull to refresh may be disabled by the caller
        boolean canRefresh = fromIntent.getBooleanExtra("cz.renrotix.securitycamera.eventLogCanRefresh", true);
        if (canRefresh) {
            swipeRefreshLayout.setOnRefreshListener(this);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        // Resets to showing every group when no filter was stored or its length no longer matches
        // the group count, for example a stored "101" while four group colors exist.
        if (filter == null || filter.length != AppConfig.EVENT_GROUP_COLORS.length) {
            filter = new boolean[AppConfig.EVENT_GROUP_COLORS.length];
            Arrays.fill(filter, true);
        }
        // Passing false leaves the refresh indicator alone, since no refresh is running at
        // start-up.
        loadDataFromFile(false);

        Log2.rootTree.d("+++ Created");
    }

    private void applyWindowInsets(MaterialToolbar appBar, View contentView) {
        ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, windowInsets) -> {
            // System bars and display cutout are combined; the top inset pads only the app bar and
            // the bottom inset pads only the content, and returning CONSUMED stops them being
            // applied again further down the view tree.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, 0);
            contentView.setPadding(insets.left, 0, insets.right, insets.bottom);

            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mon_events_menu, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after each invalidateOptionsMenu, so a filter change updates the filter icon here.
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == ViewIds.action_events_filter) {
            onFilterClick();
            return true;
        }

        if (id == ViewIds.action_events_share) {
            onShareClick();
            return true;
        }

        if (id == ViewIds.action_events_download) {
            onDownloadClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        Log2.rootTree.d("+++ Destroyed");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The local receiver is only registered while the activity is in the foreground, so
        // logs-ready broadcasts sent while it is paused are not handled here.
        toastInformator.unregisterReceiver();
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        toastInformator.registerReceiver();
        registerReceiver();
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.renrotix.securitycamera.eventLogsReady");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The log file item is written as a Parcelable and read back with getParcelable in
        // onCreate.
        outState.putBooleanArray(FILTER, filter);
        outState.putParcelable(LOG_FILE, logFileItem);
    }

    private void askCameraLogs() {
        // Request payload for the camera. Only failure is handled here; on success the refresh
        // indicator keeps spinning until the logs-ready broadcast leads to downloadServerLog
        // finishing.
        JSONObject dataJson = CameraUtils.jsonOf("objType", "sendEventLogs");
        CameraUtils.jsonPut(dataJson, "timeToLive", 0);
        CameraUtils.jsonPut(dataJson, "cameraId", cameraId);
        CameraUtils.jsonPut(dataJson, "monitorId", monitorId);

        NetWheel.getInstance(CamPrefEventsActivity.this).sendToCallable("jsonForCameraC", dataJson)
                .addOnFailureListener(CamPrefEventsActivity.this, e -> {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(CamPrefEventsActivity.this, getText(StringResources.pref_cam_event_logs_error), Toast.LENGTH_SHORT).show();
                });
    }

    private void downloadServerLog() {
        // The download writes into the same local path that loadDataFromFile reads, replacing the
        // file's contents.
        File logFile = new File(logFileItem.filePath);

        //noinspection ConstantConditions
        StorageReference logsRef = CloudStorage.getInstance().getReference().child(userId).child(cameraId).child("LogsEvents").child(logFile.getName());
        logsRef.getFile(logFile).addOnCompleteListener(task ->  {
            if (task.isSuccessful()) {
                Log2.rootTree.d("Downloaded event log %s from server", logsRef.getPath());

                // Passing true makes afterDataLoad stop the refresh indicator once the new rows
                // are shown.
                loadDataFromFile(true);
            } else {
                Log2.rootTree.e("Error downloading event log from server: %s", CameraUtils.getErrorMessage(task));
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(CamPrefEventsActivity.this, getText(StringResources.pref_cam_event_logs_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadDataFromFile(boolean isRefresh) {
        Log2.rootTree.d("+++ Loading data from file using filter...");

        TextView emptyView = findViewById(ViewIds.logEventsEmptyText);
        // Shown while the worker thread reads; once the rows arrive, afterDataLoad either fills
        // the list, which hides this view, or switches it to the no-events text.
        emptyView.setText(StringResources.pref_cam_events_loading);

        // Runs on a new thread. Each line becomes a LogEvent; lines rejected with SCException are
        // logged and skipped, and events whose group is switched off in the filter are dropped.
        Runnable r = () -> {
            ArrayList<LogEvent> list = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFileItem.filePath)))) {
                String line = br.readLine();
                while (line != null) {
                    try {
                        LogEvent item = new LogEvent(line);
                        if (filter[item.group]) {
                            list.add(item);
                        }
                    } catch (SCException e) {
                        Log2.rootTree.e("Event line cannot be added: %s", e.getMessage());
                    }
                    line = br.readLine();
                }
                // reverse
                Collections.reverse(list);
            } catch (FileNotFoundException e) {
                Log2.rootTree.e("File not found: %s", logFileItem.filePath);
            } catch (IOException e) {
                Log2.rootTree.e("Error reading file");
            }

            // Posted even after a read error, with an empty or partial list, so the loading text
            // is always replaced.
            runOnUiThread(afterDataLoad(list, isRefresh));
        };

        new Thread(r).start();
    }

    private Runnable afterDataLoad(ArrayList<LogEvent> newData, boolean isRefresh) {
        return () -> {
            // Logs the size before the replacement, that is, the number of rows currently shown.
            Log2.rootTree.d("+++ Data updated, size %d", data.size());
            if (newData.size() == 0) {
                TextView emptyView = findViewById(ViewIds.logEventsEmptyText);
                emptyView.setText(StringResources.pref_cam_events_no);
            }
            // Locked because writeLogFile copies this list from a worker thread.
            synchronized (data) {
                data.clear();
                data.addAll(newData);
            }
            adapter.notifyDataSetChanged();
            if (isRefresh) {
                swipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Only asks the camera; the list is reloaded later, when the logs-ready broadcast arrives
        // and the file has been downloaded.
        askCameraLogs();
    }

    private void updateMenu() {
        // Any switched-off group counts as filtered and selects the active filter icon.
        boolean isFiltered = false;
        for (boolean b : filter) {
            if (!b) {
                isFiltered = true;
                break;
            }
        }

        MenuItem filterItem = menu.findItem(ViewIds.action_events_filter);
        int drawable = isFiltered ? DrawableIds.ic_filter_active : DrawableIds.ic_filter;
        filterItem.setIcon(drawable);

    }

    private void onFilterClick() {
        String[] labelsArray = getResources().getStringArray(R.array.pref_cam_events_groups);
        // Keys are the group indexes as strings, "0", "1" and so on, so the dialog's selected
        // values can be parsed straight back into filter indexes.
        LinkedHashMap<String, String> labels = new LinkedHashMap<>(labelsArray.length);
        for (int i = 0; i < labelsArray.length; i++) {
            labels.put(Integer.toString(i), labelsArray[i]);
        }

        // Request code 57 is matched in onDialogChooseMultiResult; the dialog gets a copy, so the
        // live filter only changes once the choice is confirmed.
        FilterDialog dialog = FilterDialog.newInstance(57, getString(StringResources.pref_cam_events_filter_title), labels, Arrays.copyOf(filter, filter.length));
        dialog.show(getSupportFragmentManager(), "MON_DIALOG_EVENTS_FILTER");
    }

    @Override
    public void onDialogChooseMultiResult(int requestCode, int resultCode, String[] selectedValues) {
        if (requestCode == 57 && resultCode == Activity.RESULT_OK && selectedValues != null) {
            // reset filter
            Arrays.fill(filter, false);
            for (String selectedValue : selectedValues) {
                int intValue = Integer.parseInt(selectedValue);
                filter[intValue] = true;
            }
            Log2.rootTree.d("New filter settings %s", Arrays.toString(filter));
            // update menu (filter icon)
            invalidateOptionsMenu();
            // update listview
            loadDataFromFile(false);

            // save filter string in shared prefs
            String camPrefsFilename = CameraUtils.getCamStatePrefsName(cameraId);
            SharedPreferences prefs = getSharedPreferences(camPrefsFilename, Context.MODE_PRIVATE);
            String filterString = booleanArrayToString(filter);
            // Written in the format that booleanArrayFromString reads back in onCreate.
            prefs.edit().putString("eventFilter", filterString).apply();
        }
    }

    private boolean[] booleanArrayFromString(String filterString) {
        boolean[] out = new boolean[filterString.length()];
        for (int i = 0; i < filterString.length(); i++) {
            // Any character other than '1' reads as false; the length comes from the string and is
            // checked against the group count in onCreate.
            out[i] = filterString.charAt(i) == '1';
        }
        return out;
    }

    private String booleanArrayToString(boolean[] filter) {
        StringBuilder builder = new StringBuilder(filter.length);
        for (boolean b : filter) {
            builder.append(b ? '1' : '0');
        }
        return builder.toString();
    }

    private void onShareClick() {
        // Disabled until shareLogFile runs, so a second tap cannot start another export.
        setSharedBtnEnabled(false);

        CompletionCallback callback = downloadFile -> shareLogFile(downloadFile);

        createLogFile(callback);
    }

    private void shareLogFile(CameraUtils.OutputUriPaths f) {
        setSharedBtnEnabled(true);
        // A null result means writing failed and the error toast was already shown; the button is
        // re-enabled either way.
        if (f == null) {
            return;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Lets the chosen receiving app read the content URI of the exported file.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, f.uri);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(StringResources.mon_share)));
    }

    private void setSharedBtnEnabled(boolean isEnabled) {
        menu.findItem(ViewIds.action_events_share).setEnabled(isEnabled);
    }

    private void onDownloadClick() {
        boolean hasPermission = PermissionUtils.checkWriteExternalStoragePermission(CamPrefEventsActivity.this);

        if (hasPermission) {
            doDownload();
            return;
        }

        // When a rationale is due, info dialog 39 explains first and its OK leads to the request;
        // otherwise the permission is requested at once with code 37.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            InfoDialog infoDialog = InfoDialog.newInstance(39, null, getString(StringResources.pref_cam_event_download_info));
            infoDialog.show(getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");
        } else {
            requestWriteStoragePermission();
        }
    }

    private void doDownload() {
        setDownloadBtnEnabled(false);

        CompletionCallback callback = downloadFile -> onLogFileDownloaded(downloadFile);

        createLogFile(callback);
    }

    private void createLogFile(CompletionCallback callback) {
        CameraUtils.OutputUriPaths downloadFile;
        try {
            // Creates the destination named from the camera name and log id; on IOException the
            // error is logged and the method returns without calling the callback.
            downloadFile = CameraUtils.createPublicDownloadFile(CamPrefEventsActivity.this, cameraName, logFileItem.id, false);
            Log2.rootTree.d("+++ createPublicDownloadFile: %s", downloadFile.uri.getPath());
        } catch (IOException e) {
            Log2.rootTree.e("Error downloading logEventFile %1$s: %2$s", logFileItem.id, e.getMessage());
            return;
        }

        // The same result is passed both as the write target and as the value handed to the
        // callback on success.
        Runnable r = () -> writeLogFile(downloadFile, callback, downloadFile);

        new Thread(r).start();
    }

    private void writeLogFile(CameraUtils.OutputUriPaths downloadFile, CompletionCallback callback, CameraUtils.OutputUriPaths completionFile) {
        ContentResolver resolver = getContentResolver();
        try (FileOutputStream stream = (FileOutputStream) resolver.openOutputStream(downloadFile.uri)) {
            // File layout: camera line, date line, a filter line only when some group is hidden, a
            // divider, then one "date: report" line per shown row.
            stream.write(getString(StringResources.event_log_file_camera, cameraName).getBytes());
            stream.write(getString(StringResources.event_log_file_date, CameraUtils.formatDateLong(logFileItem.date)).getBytes());

            // Collects the labels of the shown groups; for example filter [true, false, true] with
            // labels A, B, C gives "A, C" and marks the list as filtered. The loop stops at the
            // first shown index that has no label.
            boolean isAll = true;
            StringBuilder groupsBuilder = new StringBuilder();
            String[] eventGroups = getResources().getStringArray(R.array.pref_cam_events_groups);
            for (int i = 0; i < filter.length; i++) {
                boolean b = filter[i];
                if (!b) {
                    isAll = false;
                    continue;
                }
                if (i < eventGroups.length) {
                    if (groupsBuilder.length() > 0) {
                        groupsBuilder.append(", ");
                    }
                    groupsBuilder.append(eventGroups[i]);
                } else {
                    break;
                }
            }

            // add info about filtered/non filtered
            if (!isAll) {
                stream.write(getString(StringResources.event_log_file_filter, groupsBuilder.toString()).getBytes());
            }

            // write divider
            stream.write(getString(StringResources.event_log_file_divider).getBytes());

            // add value lines
            ArrayList<LogEvent> snapshot;
            // Copied under the same lock as afterDataLoad, so a reload finishing on the UI thread
            // cannot change the rows while they are written.
            synchronized (data) {
                snapshot = new ArrayList<>(data);
            }
            for (LogEvent item : snapshot) {
                stream.write(item.dateStr.getBytes());
                stream.write(": ".getBytes());
                stream.write(EventLogHelper.getDataItemReport(this, item).getBytes());
                stream.write("\n".getBytes());
            }

            // add downloaded file to gallery (for APIs < 29 only)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (downloadFile.file != null) {
                    CameraUtils.addTxtDownloadToGallery(CamPrefEventsActivity.this, downloadFile.file);
                }
            }

            // Completion is posted to the UI thread because the handlers re-enable menu items and
            // start activities.
            if (callback != null) {
                runOnUiThread(() -> callback.onCompleted(completionFile));
            }

        } catch (NullPointerException | IOException e) {
            // Any IOException or NullPointerException shows a toast and reports null, which lets
            // the share or download handler re-enable its button.
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(StringResources.event_log_file_error), Toast.LENGTH_SHORT).show());
            if (callback != null) {
                runOnUiThread(() -> callback.onCompleted(null));
            }
        }
    }

    private void onLogFileDownloaded(CameraUtils.OutputUriPaths downloadFile) {
        if (downloadFile == null) {
            setDownloadBtnEnabled(true);
            return;
        }
        // The message includes the destination directory, and the Open action views the file as
        // plain text with read access granted.
        Snackbar snackbar = Snackbar.make(swipeRefreshLayout, getString(StringResources.event_log_file_downloaded, downloadFile.dir), Snackbar.LENGTH_LONG);
        // add open action
        snackbar.setAction(StringResources.open_file, view -> {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(downloadFile.uri, "text/plain");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent);
            } catch (Throwable e) {
                Log2.rootTree.e("Cannot start default app to the log file");
            }
        });
        snackbar.show();

        try {
            // After a successful export the local log file is renamed to keep it; a failed rename
            // is only logged, and the snackbar has already been shown.
            if (!logFileItem.renameToKeep()) {
                throw new SCException("Cannot rename log file");
            }
        } catch (SecurityException | NullPointerException | SCException e) {
            Log2.rootTree.e("Cannot rename logFile %1$s: %2$s", logFileItem.id, e.getMessage());
        }

        setDownloadBtnEnabled(true);
    }


    private void setDownloadBtnEnabled(boolean isEnabled) {
        menu.findItem(ViewIds.action_events_download).setEnabled(isEnabled);
    }

    private void requestWriteStoragePermission() {
        // Request code 37 is matched in onRequestPermissionsResult.
        PermissionUtils.askForPermission(CamPrefEventsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 37);
    }

    @Override
    public void onDialogOkResult(int requestCode) {
        // 39 is the info dialog shown from onDownloadClick; its OK goes on to the permission
        // request.
        if (requestCode == 39) {
            requestWriteStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 37) {
            // Rechecks the permission instead of reading grantResults; the download only starts
            // when it is now granted.
            if (PermissionUtils.checkWriteExternalStoragePermission(CamPrefEventsActivity.this)) {
                doDownload();
            }
        }
    }

    /**
     * Uses resource 0 because getView always inflates its own row layout instead of the adapter's
     * default one.
     */
    public class EventsAdapter extends ArrayAdapter {
        LayoutInflater inflater;

        public EventsAdapter(Context context, ArrayList<LogEvent> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogEvent item = (LogEvent) getItem(position);

            // create new cell if not created before
            if (convertView == null) {
                // Recycled rows are reused as they are, and every field is set again below.
                convertView = inflater.inflate(LayoutRes.row_events, parent, false);
            }

            if (item == null) {
                return convertView;
            }

            TextView dateView = (TextView) convertView.findViewById(ViewIds.box_event_time);
            dateView.setText(item.dateStr);

            View colorView = convertView.findViewById(ViewIds.box_event_color);
            // The group index selects the row color from the same array whose length sets the size
            // of the filter.
            colorView.setBackgroundColor(AppConfig.EVENT_GROUP_COLORS[item.group]);

            TextView textView = convertView.findViewById(ViewIds.box_event_text);
            textView.setText(EventLogHelper.getDataItemReport(CamPrefEventsActivity.this, item));

            return convertView;
        }
    }
}
