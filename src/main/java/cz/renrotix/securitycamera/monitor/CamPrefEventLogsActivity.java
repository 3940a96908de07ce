package cz.renrotix.securitycamera.monitor;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import unnamed.AppConfig;
import unnamed.CameraUtils;
import unnamed.Log2;

import unnamed.BaseCameraSettings;

import unnamed.CameraEventReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.renrotix.securitycamera.R;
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

import org.json.JSONObject;


public class CamPrefEventLogsActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final String BACKUP_LOG_FILES = "backupLogFiles";
    public static final String CAMERA_LOGS_LOADED = "cameraLogsLoaded";

    private ArrayList<EventLogHelper.EventLogFile> data;
    private EventLogAdapter adapter;

    private boolean isReceiverRegistered;
    private BroadcastReceiver broadcastReceiver;
    private CameraEventReceiver toastInformator;

    private String cameraId;
    private String cameraName;
    private String monitorId;
    private boolean cameraLogsLoaded;

    private ListView listView;
    private Menu menu;
    private Vibrator vibrator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_pref_log_days);

        toastInformator = new CameraEventReceiver(this);

        // init vibrator
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // read camera parameters
        Intent intent = getIntent();
        // read camera id
        cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        // read camera name
        cameraName = intent.getStringExtra("cz.renrotix.securitycamera.cameraName");
        // is online
        boolean isOnline = intent.getBooleanExtra("cz.renrotix.securitycamera.cameraOnline", true);

        // read current monitor
        monitorId = AppSettings.getInstance(this).getMonitorId();

        // find listview with log days
        listView = (ListView)findViewById(R.id.logDaysListView);

        // init data
        data = new ArrayList<>();

        // bind adapter to the list
        adapter = new EventLogAdapter(this, data);
        listView.setAdapter(adapter);

        // set text if no logs
        listView.setEmptyView(findViewById(R.id.logDaysEmptyText));

        // enable back button in app bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // register receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction()==null) return;
                if (intent.getAction().equals("cz.renrotix.securitycamera.eventLogsReady")) {
                    // The camera writes the new files to disk before this broadcast, so the list
                    // is read again from the directory rather than taken from the intent.
                    refreshLocalLogs();
                    cameraLogsLoaded = true;
                    ((TextView)findViewById(R.id.logDaysEmptyText)).setText(R.string.pref_cam_event_logs_no);

                    hideProgressBar();
                    Toast toast = Toast.makeText(CamPrefEventLogsActivity.this, getString(R.string.pref_cam_event_logs_updated), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };
        // This uses the local broadcast manager, so only broadcasts sent inside this process reach
        // the receiver. It stays registered until onDestroy, so replies that come while the
        // activity is paused are still applied.
        registerReceiver();

        // load saved state
        if (savedInstanceState==null) {
            loadLocalLogs();
            // An offline camera will never answer, so the list counts as final straight away.
            // Otherwise it stays unfinished until the eventLogsReady broadcast arrives or the
            // request fails.
            cameraLogsLoaded = !isOnline;
            if (isOnline) {
                askCameraLogs();
            }
        } else {
            // After a recreation the restored list is shown as it was, with its markings, and the
            // camera is not asked again. onResume then brings it up to date with the disk.
            ArrayList<EventLogHelper.EventLogFile> backupData = savedInstanceState.getParcelableArrayList(BACKUP_LOG_FILES);
            if (backupData != null) {
                data.addAll(backupData);
                adapter.notifyDataSetChanged();
            }
            cameraLogsLoaded = savedInstanceState.getBoolean(CAMERA_LOGS_LOADED);
        }

        final TextView emptyText = (TextView)findViewById(R.id.logDaysEmptyText);

        // set progress bars and info text depending if we already got logs from camera
        View progressBarTop = findViewById(R.id.logDaysProgressTop);
        View progressBarRound = findViewById(R.id.logDaysProgressBarRound);
        if (cameraLogsLoaded) {
            hideProgressBar();
            if (data.size()==0) {
                emptyText.setText(R.string.pref_cam_event_logs_no);
            }
        } else {
            if (data.size()==0) {
                emptyText.setText(R.string.pref_cam_event_logs_loading);
            }
            // The small top bar is used while entries are already visible, and the round one only
            // when the list is still empty.
            progressBarTop.setVisibility(data.size()==0? View.GONE : View.VISIBLE);
            progressBarRound.setVisibility(data.size()==0? View.VISIBLE : View.GONE);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mon_event_logs_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            backPressed();
            return true;
        }
        if (id == R.id.action_event_logs_share) {
            onShareClick();
            return true;
        }
        if (id == R.id.action_event_logs_download) {
            onDownloadClick();
            return true;
        }
        if (id == R.id.action_event_logs_delete) {
            onDeleteClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("Started");
    }

    @Override
    public void onResume() {
        super.onResume();
        toastInformator.registerReceiver();
        refreshLocalLogs();
        Log2.rootTree.d("Resumed");
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList(BACKUP_LOG_FILES, data);
        savedInstanceState.putBoolean(CAMERA_LOGS_LOADED, cameraLogsLoaded);
    }


    @Override
    public void onPause() {
        super.onPause();
        toastInformator.unregisterReceiver();
        Log2.rootTree.d("Paused");
    }


    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("Stopped");
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateMenu();

        return true;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }


    /**
     * Request camera to send all log files
     */
    private void askCameraLogs() {
        JSONObject jsonObject = new JSONObject();
        CameraUtils.jsonPut(jsonObject, "objType", "sendEventLogs");
        // A time to live of zero is sent with the request, so the request is not meant to wait for
        // a camera that cannot be reached now.
        CameraUtils.jsonPut(jsonObject, "timeToLive", 0);
        CameraUtils.jsonPut(jsonObject, "cameraId", cameraId);
        CameraUtils.jsonPut(jsonObject, "monitorId", monitorId);

        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", jsonObject).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Only the error path clears the progress bars here. On success they stay visible
                // until the eventLogsReady broadcast comes.
                cameraLogsLoaded = true;
                hideProgressBar();
                Toast toast = Toast.makeText(CamPrefEventLogsActivity.this, getText(R.string.pref_cam_event_logs_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Triggered on back pressed
     */
    private void backPressed() {
        Log2.rootTree.d("Back pressed");

        // The first back press only clears the selection and restores the toolbar. The activity
        // finishes only when nothing was marked.
        boolean hasMarkedItems = false;
        for (EventLogHelper.EventLogFile dataItem : data) {
            if (dataItem.marked) {
                hasMarkedItems = true;
                dataItem.marked = false;
                // Rows are tagged with their id in getView. A row that is not on screen returns
                // null and is redrawn from data when it scrolls back in.
                View view = listView.findViewWithTag(dataItem.id);
                if (view != null) {
                    setItemBackground(view, dataItem);
                    setItemIcon(view, dataItem);
                }
            }
        }
        if (hasMarkedItems) {
            supportInvalidateOptionsMenu();
        } else {
            finish();
        }
    }

    /**
     * Hide progress bar
     */
    private void hideProgressBar() {
        View progressBarTop = findViewById(R.id.logDaysProgressTop);
        View progressBarRound = findViewById(R.id.logDaysProgressBarRound);
        progressBarTop.setVisibility(View.GONE);
        progressBarRound.setVisibility(View.GONE);
    }

    /**
     * Load local log files
     */
    private void loadLocalLogs() {
        File currentLogDir = new File(getFilesDir().toString() + "/LogsEvents/" + cameraId);
        if (!currentLogDir.isDirectory())
            return;

        File[] listFiles = currentLogDir.listFiles();
        if (listFiles == null)
            return;

        data.clear();
        for (File file : listFiles) {
            EventLogHelper.EventLogFile eventLogFile;
            try {
                eventLogFile = new EventLogHelper.EventLogFile(file);
            } catch (SCException | java.text.ParseException e) {
                continue;
            }
            // do not add corrupted files
            if (eventLogFile.id == null)
                continue;
            // delete if too old and not saved
            int daysAgo = CameraUtils.getTimeStampAgeInDays(eventLogFile.id);
            // Files marked keep never expire. Unkept files are deleted from disk once they reach
            // the history limit in days, not only hidden from the list.
            if (!eventLogFile.keep && daysAgo >= AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS()) {
                file.delete();
                continue;
            }
            data.add(eventLogFile);
        }
        Collections.sort(data, new EventLogComparator());
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Refresh list of local log files
     */
    private void refreshLocalLogs() {
        Log2.rootTree.d("Refreshing log list");

        // read local directory and find all logFiles
        File currentLogDir = new File(getFilesDir().toString() + "/LogsEvents/" + cameraId);
        if (!currentLogDir.isDirectory())
            return;

        File[] listFiles = currentLogDir.listFiles();
        if (listFiles == null)
            return;

        // create new set of logFiles (old logfiles will be deleted automatically)
        ArrayList<EventLogHelper.EventLogFile> filesArray = new ArrayList<>();
        for (File file : listFiles) {
            EventLogHelper.EventLogFile eventLogFile;
            try {
                eventLogFile = new EventLogHelper.EventLogFile(file);
            } catch (SCException | java.text.ParseException e) {
                continue;
            }
            // do not add corrupted files
            if (eventLogFile.id == null)
                continue;
            // delete if too old and not saved
            int daysAgo = CameraUtils.getTimeStampAgeInDays(eventLogFile.id);
            if (!eventLogFile.keep && daysAgo >= AppConfig.getInstance().CAMERA_EVENT_LOGS_HISTORY_DAYS()) {
                file.delete();
                continue;
            }
            filesArray.add(eventLogFile);
        }
        Collections.sort(filesArray, new EventLogComparator());

        // merge changes to list already loaded and displayed
        int i=0;
        int j=0;
        while (i<filesArray.size()) {
            EventLogHelper.EventLogFile currentFile = filesArray.get(i);
            // In descending order, a shown id greater than the current fresh id has no match
            // further on in filesArray, so it was deleted from disk and must leave the list.
            if (j < data.size() && currentFile.id.compareTo(data.get(j).id) < 0) {
                // remove old items that are no longer present, then compare again
                while (j < data.size() && currentFile.id.compareTo(data.get(j).id) < 0) {
                    data.remove(j);
                }
                // Neither i nor j moves here, so the same fresh file is compared again against the
                // item that has moved into slot j.
                continue;
            } else if (j < data.size() && currentFile.id.compareTo(data.get(j).id) == 0) {
                // log file already in old list found - copy marking
                currentFile.marked = data.remove(j).marked;
                data.add(j, currentFile);
            } else {
                // no old item matches current one - add
                data.add(j, currentFile);
            }
            j++;
            i++;
        }
        // remove not matching filtered items
        while (j<data.size()) data.remove(j);

        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Register receiver
     */
    private void registerReceiver() {
        // The flag keeps the receiver from being registered twice and makes unregistering in
        // onDestroy harmless when nothing was registered.
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.renrotix.securitycamera.eventLogsReady");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            isReceiverRegistered = true;
            Log2.rootTree.d("Receiver registered");
        }
    }

    /**
     * Unregister receiver
     */
    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            isReceiverRegistered = false;
            Log2.rootTree.d("Receiver unregistered");
        }
    }


    /**
     * Enable or disable download button
     * @param enabled true for enable, false for disable
     */
    private void setDownloadBtnEnabled(boolean enabled) {
        MenuItem item = menu.findItem(R.id.action_event_logs_download);
        item.setEnabled(enabled);
    }

    /**
     * Enable or disable share button
     * @param enabled true for enable, false for disable
     */
    private void setSharedBtnEnabled(boolean enabled) {
        MenuItem item = menu.findItem(R.id.action_event_logs_share);
        item.setEnabled(enabled);
    }


    /**
     * Called on share button click
     */
    private void onShareClick() {
        // The button stays disabled until onShareFinished, so a second tap cannot start another
        // thread while the first is still running.
        setSharedBtnEnabled(false);
        ArrayList<EventLogHelper.EventLogFile> items = new ArrayList<>(data);
        // Start job in a new thread
        new Thread(() -> shareMarkedLogs(items)).start();
    }

    /**
     * Called on download button click
     */
    private void onDownloadClick() {
        setDownloadBtnEnabled(false);
        ArrayList<EventLogHelper.EventLogFile> items = new ArrayList<>(data);
        // Start job in a new thread
        new Thread(() -> downloadMarkedLogs(items)).start();
    }

    /**
     * Called on delete button click
     */
    private void onDeleteClick() {
        // delete all marked files from disk and from collection
        for (Iterator<EventLogHelper.EventLogFile> dataItemIterator = data.iterator(); dataItemIterator.hasNext();) {
            EventLogHelper.EventLogFile dataItem = dataItemIterator.next();
            // Only kept (downloaded) items are deleted. Marked items that are not kept just lose
            // their mark, which matches the delete button being shown only for marked kept items.
            if (dataItem.marked && dataItem.keep) {
                File file = new File(dataItem.filePath);
                file.delete();
                dataItemIterator.remove();
            }
        }
        unmarkAll();
    }



    /**
     * Called after all marked items are prepared to be shared. This code shows dialog to share files / dismiss the dialog
     */
    private void onShareFinished(final ArrayList<Uri> files) {
        unmarkAll();

        // share files
        Intent shareIntent = new Intent();
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no file could be created, no action is set on the intent before the chooser is
        // shown.
        if (files.size()==1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (files.size()>1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        // The button is enabled again before the chooser starts, whatever the outcome.
        setSharedBtnEnabled(true);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.mon_share)));
    }

    /**
     * Called after all marked items are downloaded. This method shows toast message with number of files downloaded.
     */
    private void onDownloadFinished(final int totalSaved, final Uri lastUri) {
        unmarkAll();

        // show toast
        if (totalSaved==1) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.event_log_file_downloaded, lastUri.getLastPathSegment()), Toast.LENGTH_LONG);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.event_log_files_downloaded, totalSaved), Toast.LENGTH_LONG);
            toast.show();
        }
        setDownloadBtnEnabled(true);
    }


    /**
     * Create and share all marked log files. Executed in separate thread.
     */
    private void shareMarkedLogs(ArrayList<EventLogHelper.EventLogFile> items) {
        // This runs off the UI thread and reads a copy of data taken on the UI thread, so changes
        // to data while it runs do not affect it. The result goes back to the UI thread through runOnUiThread.
        ArrayList<Uri> files = new ArrayList<>();
        for (EventLogHelper.EventLogFile dataItem : items) {
            if (!dataItem.marked)
                continue;

            try {
                Uri outputUri = createLogFile(dataItem);
                files.add(outputUri);

            } catch (IOException | SecurityException | NullPointerException e) {
                Log2.rootTree.e("Error sharing logFile %1$s: %2$s", dataItem.id, e.getMessage());
            }
        }

        runOnUiThread(()->onShareFinished(files));
    }


    /**
     * Download all marked log files. Executed in separate thread.
     */
    private void downloadMarkedLogs(ArrayList<EventLogHelper.EventLogFile> items) {
        int totalSaved = 0;
        Uri lastUri = null;
        for (EventLogHelper.EventLogFile dataItem : items) {
            // only marked items that are not downloaded
            if (!dataItem.marked || dataItem.keep)
                continue;
            try {
                Uri outputUri = createLogFile(dataItem);
                // The count goes up before the rename, so a file whose copy was written but whose
                // rename failed still counts as saved.
                totalSaved++;
                lastUri = outputUri;
                boolean ok = dataItem.renameToKeep();
                if (!ok)
                    throw new SCException("Cannot rename log file");

            } catch (IOException | SecurityException | NullPointerException | SCException e) {
                Log2.rootTree.e("Error downloading logFile %1$s: %2$s", dataItem.id, e.getMessage());
            }
        }
        final int finishedTotal = totalSaved;
        final Uri finishedUri = lastUri;
        runOnUiThread(()->onDownloadFinished(finishedTotal, finishedUri));
    }


    /**
     * Download one log file
     * @param dataItem struct describing the file to download
     * @return URI of downloaded file
     * @throws IOException on file read or write error
     * @throws NullPointerException on SAF framework error
     */
    @SuppressWarnings("java:S2093")
    private Uri createLogFile(EventLogHelper.EventLogFile dataItem) throws IOException, NullPointerException {

        String logFileName = "log_" + cameraName + "_" + dataItem.id + ".txt";
        Uri uri = CameraUtils.createPublicDownloadFile(this, cameraName, dataItem.id, false).uri;
        // The stream is opened outside the try-with-resources and closed in the finally block. The
        // reader is closed by the try itself.
        FileOutputStream downloadedLog = (FileOutputStream) getContentResolver().openOutputStream(uri);
        // open events from input log
        try (BufferedReader localLogFile = new BufferedReader(new InputStreamReader(new FileInputStream(dataItem.filePath)))) {
            // write header
            downloadedLog.write(getString(R.string.event_log_file_camera, cameraName).getBytes());
            downloadedLog.write(getString(R.string.event_log_file_date, CameraUtils.formatDateLong(dataItem.date)).getBytes());
            downloadedLog.write(getString(R.string.event_log_file_divider).getBytes());
            // append all events
            String eventStr = localLogFile.readLine();
            // Lines that cannot be parsed are logged and skipped, so one bad line does not stop
            // the rest of the file from being written.
            while (eventStr != null) {
                try {
                    EventLogHelper.LogEvent eventItem = new EventLogHelper.LogEvent(eventStr);
                    downloadedLog.write(eventItem.dateStr.getBytes());
                    downloadedLog.write(": ".getBytes());
                    downloadedLog.write(EventLogHelper.getDataItemReport(this, eventItem).getBytes());
                    downloadedLog.write("\n".getBytes());
                } catch (SCException e) {
                    Log2.rootTree.e("Event line cannot be added: %s", e.getMessage());
                }
                eventStr = localLogFile.readLine();
            }
        } finally {
            if (downloadedLog != null) {
                downloadedLog.close();
            }
        }

        return uri;
    }


    /**
     * Called when an item is long-pressed. This switches the item marking status.
     * @param rowView view to mark/unmark
     * @param doVibrate if true then device will vibrate
     */
    private void onItemLongClick(View rowView, boolean doVibrate) {
        if (doVibrate) {
            vibrateLongPress();
        }

        // The tag holds the item id. Rows are matched by id and not by position, so a refresh that
        // changes positions still toggles the right item.
        String tag = (String)rowView.getTag();
        EventLogHelper.EventLogFile dataItem = findItemById(tag);
        if (dataItem==null)
            return;

        dataItem.marked = !dataItem.marked;
        setItemIcon(rowView, dataItem);
        setItemBackground(rowView, dataItem);
        // This brings on onPrepareOptionsMenu, which recounts the marks and sets the title, the
        // buttons and the toolbar colour.
        invalidateOptionsMenu();
    }


    /**
     * Called on item click. This shows navigation to logFile details
     * @param rowView clicked viev
     */
    private void onItemClick(View rowView) {
        EventLogHelper.EventLogFile dataItem = findItemById((String)rowView.getTag());
        if (dataItem==null)
            return;

        Intent intent = new Intent(this, CamPrefEventsActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.logFileItem", dataItem);
        intent.putExtra("cz.renrotix.securitycamera.cameraName", cameraName);
        startActivity(intent);
    }

    /**
     * Get log item by its ID from the list of log items.
     * @param id id to search for
     * @return log item or null
     */
    private EventLogHelper.EventLogFile findItemById(String id) {
        for (EventLogHelper.EventLogFile dataItem : data) {
            if (dataItem.id.equals(id)) {
                return dataItem;
            }
        }
        return null;
    }

    /**
     * Unmark all marked items and refresh list.
     */
    private void unmarkAll() {
        for (Iterator<EventLogHelper.EventLogFile> dataItemIterator = data.iterator(); dataItemIterator.hasNext();) {
            dataItemIterator.next().marked = false;
        }
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }


    /**
     * Make vibration when user makes long press.
     */
    private void vibrateLongPress() {
        // VibrationEffect exists only from API 26, and older devices take the duration in
        // milliseconds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(AppConfig.getInstance().VIBRATION_LONG_PRESS(), VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        }
    }


    /**
     * Set item icon depending on status (saved/unsaved/marked). Unsaved items have calendar icon,
     * saved items have lock icon, marked items have white check mark.
     * @param rowView row view to set icon for
     * @param dataItem data item that specifies the row
     */
    private void setItemIcon(View rowView, EventLogHelper.EventLogFile dataItem) {
        ImageView icon = (ImageView)rowView.findViewById(R.id.box_event_logs_img);
        if (dataItem.marked) {
            icon.setImageResource(R.drawable.ic_mark_white_svg);
            icon.setBackgroundResource(R.drawable.bck_share_marked);
        } else {
            icon.setBackgroundResource(R.drawable.bck_share_empty);
            icon.setImageResource(dataItem.keep ? R.drawable.ic_lock : R.drawable.ic_calendar_empty);
        }
    }

    /**
     * Set item text.
     * @param rowView row view to set text for
     * @param dataItem data item that specifies the row - will set date
     */
    private void setItemText(View rowView, EventLogHelper.EventLogFile dataItem) {
        TextView line1 = (TextView)rowView.findViewById(R.id.box_log_days_line1);
        line1.setText(CameraUtils.formatDateLong(dataItem.date));
    }


    /**
     * Set item background color based on status of the item (marked/unmarked)
     * @param view view to change
     * @param dataItem data item that specifies the row
     */
    private void setItemBackground(View view, EventLogHelper.EventLogFile dataItem) {
        int color = ContextCompat.getColor(CamPrefEventLogsActivity.this, (dataItem.marked? R.color.shareRowTitleSelected : R.color.shareRowTitle));
        view.setBackgroundColor(color);
    }


    /**
     * Update menu visibility and other styles if something is selected/unselected
     */
    private void updateMenu() {
        // get info about loaded files and marked files
        int cntMarked = 0;
        int cntDownloaded = 0;
        int cntToDownload = 0;
        for (EventLogHelper.EventLogFile dataItem : data) {
            if (dataItem.marked) {
                cntMarked++;
                if (dataItem.keep) {
                    cntDownloaded++;
                } else {
                    cntToDownload++;
                }
            }
        }

        // Download shows only for marked items not yet kept, share for any marked item, and delete
        // only for marked kept items, the same sets that the three actions work on.
        menu.findItem(R.id.action_event_logs_download).setVisible(cntToDownload>0);
        menu.findItem(R.id.action_event_logs_share).setVisible(cntMarked>0);
        menu.findItem(R.id.action_event_logs_delete).setVisible(cntDownloaded>0);


        // change menu style
        if (cntMarked>0) {
            // While a selection exists, the title shows how many items are marked, for example
            // "3".
            setTitle(Integer.toString(cntMarked));
            setMenuStyleSelected(true);
        } else {
            setTitle(R.string.pref_cam_event_logs_title);
            setMenuStyleSelected(false);
        }
    }

    /**
     * Set selected/unseleced menu style depending on current state (how many items are marked)
     * @param isSelected true for selected menu, false for unselected
     */
    private void setMenuStyleSelected(boolean isSelected) {
        int toolbarColorId = isSelected ? R.color.selectedItemToolbar : R.color.colorToolbar;
        int statusBarColorId = isSelected ? R.color.selectedItemStatusBar : R.color.color_status_bar;

        // The status bar colour can only be set from API 21. The window must draw the system bar
        // background and must not be translucent for the colour to show.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, statusBarColorId));
        }

        // also for action bar
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            int newColor = ContextCompat.getColor(this, toolbarColorId);
            ColorDrawable newColorDrawable = new ColorDrawable(newColor);
            bar.setBackgroundDrawable(newColorDrawable);
            bar.setHomeAsUpIndicator(isSelected ? R.drawable.ic_cross_white : 0);
        }
    }


    /**
     * The log file adapter for the listview.
     */
    public class EventLogAdapter extends ArrayAdapter<EventLogHelper.EventLogFile> {
        EventLogAdapter(Context context, ArrayList<EventLogHelper.EventLogFile> users) {
            super(context, 0, users);
        }

        private boolean onRowLongClick(View rowView) {
            onItemLongClick(rowView, true);
            return true;
        }

        private void onIconClick(View iconView) {
            // The icon sits inside the row, and the tag with the id is on the row, so the parent
            // view is what gets toggled.
            ViewParent parent = iconView.getParent();
            if (parent instanceof View) {
                onItemLongClick((View) parent, false);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            EventLogHelper.EventLogFile dataItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_event_logs, parent, false);
            }
            if (dataItem == null) {
                return convertView;
            }

            // Set logFile item
            setItemIcon(convertView, dataItem);
            setItemText(convertView, dataItem);
            setItemBackground(convertView, dataItem);
            // The tag is set on every bind because recycled views carry the id of the item they
            // showed before.
            convertView.setTag(dataItem.id);

            convertView.setOnClickListener(v -> onItemClick(v));
            convertView.setOnLongClickListener(v -> onRowLongClick(v));

            // clicking the icon toggles marking of the row without vibration
            ImageView iconImg = (ImageView)convertView.findViewById(R.id.box_event_logs_img);
            iconImg.setOnClickListener(v -> onIconClick(v));

            // Return the completed view to render on screen
            return convertView;
        }
    }


    /**
     * Comparator for the log file adapter for the listview. Orders files by id descending.
     */
    public static class EventLogComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            // Any non log item sorts as greater, whatever the order of the arguments.
            if (!(o1 instanceof EventLogHelper.EventLogFile)
                    || !(o2 instanceof EventLogHelper.EventLogFile)) {
                return 1;
            }

            String date1 = ((EventLogHelper.EventLogFile)o1).id;
            String date2 = ((EventLogHelper.EventLogFile)o2).id;

            // The arguments are swapped, so the order is descending: the newest id comes first
            // when ids are timestamps.
            return date2.compareToIgnoreCase(date1);
        }
    }
}
