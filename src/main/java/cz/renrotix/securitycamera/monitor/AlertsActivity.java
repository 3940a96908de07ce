/*
 * Shows a camera's alarm images and videos grouped by day, keeping one flat list of day headers
 * and media boxes that a list fragment and a preview fragment both render. The view model sends
 * day changes to onDaysListener and per-day alarm changes to onAlarmsListener; these insert,
 * extend, replace or remove boxes in the shared list and then send the matching adapter
 * notification to whichever fragment has a view. Media file requests go to the view model, and
 * their results come back in onIncomingMediaFile, which completes waiting tasks, updates the
 * fragments and moves any export forward. An export first collects missing files, then runs a
 * WorkManager job whose progress is observed until a share chooser, toast or notification ends it.
 * Fragment switches, dialog results, help tips and system bar modes are routed through the host
 * callbacks.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.StringResources;
import unnamed.ViewIds;
import cz.renrotix.securitycamera.R;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import unnamed.AlertsExportFragment;
import unnamed.AlarmViewPreferences;
import unnamed.AppConfig;
import unnamed.AppNotifications;
import unnamed.BaseCameraSettings;
import unnamed.CameraSettingsManager;
import unnamed.CameraEventReceiver;
import unnamed.CameraUtils;
import unnamed.ConfirmDialogFragment;
import unnamed.DialogHost;
import unnamed.DrawableIds;
import unnamed.GoogleDriveLoader;
import unnamed.HelpTipsManager;
import unnamed.IceServerDecoder;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import unnamed.MediaFileRequester;
import unnamed.NamedItem;
import unnamed.NormalHost;
import unnamed.PreviewHost;
import androidx.activity.EdgeToEdge;
import unnamed.TipButtonsListener;

/**
 * Screen of alarm days for one camera. `data` is a single flat list of DayHeader rows, each
 * followed by its AlertsGroup boxes. The list is kept sorted, so it can be binary-searched by id.
 * The same list instance is shared with the view model and with both fragments, so every change to
 * it must be followed by the matching adapter notify call.
 */
public class AlertsActivity extends LocalizedActivity implements TipButtonsListener,
        DialogHost, PreviewHost, NormalHost {
    /**
     * Bundle key under which onSaveInstanceState stores the id of the box open in preview;
     * onCreate reads it back to reopen the matching preview fragment.
     */
    private static final String EXTRA_PREVIEWED_BOX = "previewed_box";

    /**
     * Set by openNormalFragment and set to null when a preview opens; callers test
     * isNormalFragmentAlive first, so notifications skip the list while its view does not exist.
     */
    private AlarmsFragment normalFragment;
    /**
     * The insertion walks below assume that ids get smaller further down the list; headers and
     * boxes are found with Collections.binarySearch against plain id strings, and each insert or
     * removal here is followed by the notify call for the same position.
     */
    private List<NamedItem> data; // this will be given as a reference into adapters
    /**
     * Holds the day and alarm queries, the media download queue, the export tracker in
     * exportMediaHelper and the data list itself, so all of these outlive a configuration change
     * of this activity.
     */
    private AlarmMediaViewModel alertsViewModel;
    /**
     * Registered in onResume and unregistered in onPause, so camera events are received only while
     * the screen is in the foreground.
     */
    private CameraEventReceiver toastInformator;

    /**
     * Either 1 or 2, fixed in onCreate from the window width; fragments read it through
     * onGetGridColumnsRequest and getGridColumnsCount.
     */
    private int gridColumns;
    private String cameraId;
    private BaseCameraSettings cameraData;
    private boolean isShared;
    private boolean isDemo;
    //(used to initially open top day)
    private boolean initialDayOpened;
    //(used to handle to scroll after some day is expanded)
    private int listenersCounter;
    /**
     * Set by onHeaderClick to scroll to the expanded day, run once the day's alarm results have
     * counted listenersCounter down, and set back to null by scrollToOpenedHeader.
     */
    private Runnable afterListeners;

    // playback speed - gets stored to SharedPreferences when changed by user
    private int playSpeedImagesValue;
    private String playSpeedImagesText;
    /**
     * Playback multiplier for videos: the stored percentage divided by 100, so a stored 150 gives
     * 1.5.
     */
    private float playSpeedVideoValue;
    private String playSpeedVideoText;

    // after starting activity, mark that we need to check for alerts help tips
    private boolean checkForAlertsTips;
    /**
     * Non-null while a tip sequence is on screen; a back press closes it first, and
     * onSaveInstanceState writes its state so onCreate can rebuild it.
     */
    private HelpTipsManager tips2;

    //(null if normal fragment opened)
    private BaseAlertPreviewFragment previewFragment;
    //(used to open images or timeline fragment, used in preview mode)
    private String previewedBoxId;
    //(when returning from preview mode back to normal fragment, use the scroll coordinates)
    private Pair<String, Integer> normalFragmentScrollPosition;

    /**
     * Completion sources of the tasks handed out by mediaFileRequester, waiting until
     * onIncomingMediaFile reports their alarm's file as downloaded or failed.
     */
    private final PendingMediaQueue pendingMediaAlarmTasks = new PendingMediaQueue();
    // media file requests of the fragments go to the view model through this
    private final MediaFileRequester mediaFileRequester = new MediaFileRequester() {
        // returns task eventually completed with the resulting file
        @Override
        public Task<File> downloadMediaFile(int type, MediaRecord record) {
            // The job goes to the view model first and the completion source is queued afterwards
            // under the record id; the returned task completes when onIncomingMediaFile resolves
            // that id in pendingMediaAlarmTasks.
            onMediaFileRequest(new MediaFileJob(type, record));
            final TaskCompletionSource<File> completionSource = new TaskCompletionSource<>();
            pendingMediaAlarmTasks.add(record.getId(), completionSource);
            return completionSource.getTask();
        }

        @Override
        public Task<File> downloadMediaFile(int type, String timestamp) {
            // Looks the record up in the current boxes by timestamp; an alarm whose day is
            // collapsed or whose box is gone is not found and gets an already failed task instead
            // of a queued request.
            MediaRecord media = findAlarmMediaData(timestamp);
            if (media == null) {
                return Tasks.forException(new SCException("Media data not found"));
            }
            return downloadMediaFile(type, media);
        }
    };

    /**
     * Reference to the export progress fragment; it is looked up again by tag wherever the
     * fragment may have been recreated, and checked with isExportFragmentAlive before use.
     */
    private AlertsExportFragment exportFragment;

    /**
     * Reads the camera from the saved bundle or the launch intent, builds or reattaches the view
     * model, restores the playback speeds, then picks the list or a preview and reattaches to a
     * running export. super.onCreate, which restores saved fragments, runs only after data, the
     * view model and the speeds are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate", new Object[]{});
        EdgeToEdge.enable(this);
        setContentView(LayoutRes.activity_alerts2);
        Intent intent = getIntent();

        // Only a fresh launch carries ICE servers; after recreation this stays null, which reaches
        // the factory but is used only if the view model must be created anew.
        IceServerDecoder iceServerData = null;
        if (savedInstanceState != null) {
            // fetch cameraId from saved instance state
            cameraId = savedInstanceState.getString("cz.renrotix.securitycamera.cameraId");
            isShared = savedInstanceState.getBoolean("cz.renrotix.securitycamera.cameraIsShared", true);
            isDemo = savedInstanceState.getBoolean("cameraIsDemo", false);
            // restore camera settings
            cameraData = savedInstanceState.getParcelable("cz.renrotix.securitycamera.cameraData");

        } else {
            // fetch cameraId from intent
            cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
            isShared = intent.getBooleanExtra("cz.renrotix.securitycamera.cameraIsShared", true);
            // get camera settings
            cameraData = intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
            isDemo = intent.getBooleanExtra("cameraIsDemo", false);

            // ice servers for the webrtc data connection
            iceServerData = intent.getParcelableExtra("iceServers");
        }
        // Without camera settings nothing can be shown, so the activity finishes; super.onCreate
        // is still called first because an Activity must call through to it from onCreate.
        if (cameraData == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        final int cameraAppCodeVersion = cameraData.getAppCodeVersion();

        // Media go over the WebRTC data connection only when the camera app code version is at
        // least 207, the camera is on and online, the app config enables it and this is not a
        // demo; only then is connection progress observed below.
        final boolean isDataConnection = cameraAppCodeVersion >= 207 && cameraData.isOnAndOnline()
                && AppConfig.getInstance().WEBRTC_DATA_ALARMS_ENABLED() && !isDemo;

        AlarmMediaViewModel.AlarmMediaViewModelFactory factory = new AlarmMediaViewModel.AlarmMediaViewModelFactory(getApplication(),
                cameraId, cameraData.getUserId(), cameraAppCodeVersion, isShared,
                isDemo, isDataConnection, iceServerData);
        // ViewModelProvider returns the existing view model after a configuration change, so the
        // factory arguments take effect only when it is first created.
        alertsViewModel = new ViewModelProvider(this, factory)
                .get(AlarmMediaViewModel.class);
        // keep data in the view model to survive configuration changes
        if (alertsViewModel.getAppData() == null) {
            // A new empty list is shared with the view model; initialDayOpened false lets the
            // first days result expand today's header on its own.
            initialDayOpened = false;
            ArrayList<NamedItem> newData = new ArrayList<>(); // prepare clean alerts data
            data = newData;
            alertsViewModel.setAppData(newData);
        } else {
            // The list restored from the view model still holds the boxes of expanded days, so the
            // top day must not be opened a second time.
            initialDayOpened = true;
            data = alertsViewModel.getAppData();
        }

        // LiveData observers bound to this activity get their values on the main thread and only
        // while the activity is at least started.
        alertsViewModel.getDaysLiveData().observe(this, this::onDaysListener);
        alertsViewModel.getAlarmsLiveData().observe(this, this::onAlarmsListener);
        alertsViewModel.getDownloadedFilesLiveData().observe(this, this::onIncomingMediaFile);
        if (isDataConnection) {
            alertsViewModel.getRtcConnectionProgress().observe(this, this::onRtcConnectionProgress);
        }

        // Both are only used for the scroll that follows a header expansion, so they start empty.
        listenersCounter = 0;
        afterListeners = null;
        toastInformator = new CameraEventReceiver(this);

        // card view width
        final int cardViewMargin = getResources().getDimensionPixelSize(R.dimen.inter_grid_padding);
        // Width left after six card margins, halved per card; for example a 1080 px window with a
        // 16 px margin leaves 1080 - 96 = 984 px, so 492 px per card, and two columns are used
        // only if that converts to at least 300 dp.
        final int remainingPadding = CameraUtils.getWindowSize(this).x - cardViewMargin * 6;
        int cardWidthAvailable = Math.round(remainingPadding / 2f);
        if (CameraUtils.pxToDp(this, cardWidthAvailable) >= 300) {
            gridColumns = 2; // ok, make big cards
        } else {
            gridColumns = 1; // small cards, only 1 column
        }

        previewedBoxId = null;
        // The previewed box id and an open tip are restored only after recreation; a fresh launch
        // starts in the list without a tip.
        if (savedInstanceState != null) {
            previewedBoxId = savedInstanceState.getString(EXTRA_PREVIEWED_BOX);
            if (HelpTipsManager.isSavedInBundle(savedInstanceState)) {
                setSystemBarAlertsHelp(true);
                tips2 = new HelpTipsManager(savedInstanceState);
            }
        }
        // Speeds are kept per camera in the camera's state preferences; a missing or zero image
        // value, or a missing text, falls back to the default index from resources, which
        // setPlaySpeedImages also writes back.
        SharedPreferences commonPrefs = getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
        playSpeedImagesValue = commonPrefs.getInt("speedImagesValue", 0);
        playSpeedImagesText = commonPrefs.getString("speedImagesText", null);
        if (playSpeedImagesValue == 0 || playSpeedImagesText == null) {
            int playSpeedIndex = getResources().getInteger(R.integer.mon_alarms_speed_image_default);
            setPlaySpeedImages(commonPrefs, playSpeedIndex);
        }
        // The video speed is stored as an integer percentage; a stored value below 10, which is
        // below 0.1 after dividing, or a missing text is treated as unset and replaced by the
        // default index.
        playSpeedVideoValue = commonPrefs.getInt("speedVideoValue", 0) / 100f;
        playSpeedVideoText = commonPrefs.getString("speedVideoText", null);
        if (playSpeedVideoValue < 0.1f || playSpeedVideoText == null) {
            int playSpeedIndex = getResources().getInteger(R.integer.mon_alarms_speed_video_default);
            setPlaySpeedVideo(commonPrefs, playSpeedIndex);
        }

        super.onCreate(savedInstanceState);
        // After recreation in preview mode the box is looked up in the restored list; if it is
        // gone, or is neither an ImageBox nor an AlarmTimeline, the list is shown instead. With a
        // new empty list the search fails and the list opens.
        if (previewedBoxId != null) {
            Log2.rootTree.d("We are in preview mode");
            int boxPos = findAdapterBoxPos(previewedBoxId);
            if (boxPos >= 0) {
                AlertsGroup groupBox = (AlertsGroup) data.get(boxPos);
                if (groupBox instanceof ImageBox) {
                    openImagesPreviewFragment((ImageBox) groupBox);

                } else if (groupBox instanceof AlarmTimeline) {
                    openVideosPreviewFragment((AlarmTimeline) groupBox);

                } else {
                    openNormalFragment();
                }

            } else {
                openNormalFragment(); // cannot find adapter box - open normal fragment
            }

        } else {
            openNormalFragment();
        }

        // The export fragment may have been restored by super.onCreate, so the field is refreshed
        // from the fragment manager.
        exportFragment = getExportFragment();
        Log2.rootTree.d("+++ exportFragment %s", exportFragment);
        //----------------------------------------------------------------------------------
        // reattach to an export worker which is still running
        LiveData<List<WorkInfo>> liveData = WorkManager.getInstance(this).getWorkInfosByTagLiveData("exportMedia");
        // Looks once at all work tagged exportMedia and follows the first one still RUNNING, so a
        // recreated activity shows the progress of an export started earlier; the observer removes
        // itself on its first callback.
        liveData.observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                WorkManager workManager = WorkManager.getInstance(AlertsActivity.this);
                liveData.removeObserver(this); // observe only once
                for (WorkInfo workInfo : workInfos) {
                    final WorkInfo.State state = workInfo.getState();
                    final UUID uuid = workInfo.getId();
                    if (state == WorkInfo.State.RUNNING) {
                        Log2.rootTree.d("+++ we have workInfo RUNNING: %s", uuid.toString());
                        observeExport(workManager, uuid);
                        break;
                    }
                }
            }
        });
        //----------------------------------------------------------------------------------
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back presses are handled in a fixed order: an open tip closes, then a visible export
            // asks for cancellation, then the preview or the list takes the press, and the
            // activity finishes only when none of them applies.
            @Override
            public void handleOnBackPressed() {
                Log2.rootTree.d("Back pressed", new Object[]{});
                if (tips2 != null) {
                    closeTip();
                    return;
                }
                boolean isExportFragmentAlive = isExportFragmentAlive();
                if (isExportFragmentAlive) {
                    askToCancelExportJob();
                    return;
                }
                boolean isPreviewAlive = isPreviewAlive();
                if (isPreviewAlive) {
                    previewFragment.onBackPressed();
                    return;
                }
                boolean isNormalAlive = isNormalFragmentAlive();
                if (isNormalAlive) {
                    normalFragment.onBackPressed();
                    return;
                }
                finish();
            }
        });
        Log2.rootTree.d("Created");
    }

    /**
     * Stops camera event toasts and clears this camera's unseen alarm state while the screen is
     * hidden.
     */
    @Override
    public void onPause() {
        toastInformator.unregisterReceiver();
        AppNotifications.clearUnseen(this, cameraId);
        Log2.rootTree.d("Paused", new Object[]{});
        super.onPause();
    }

    @Override
    public void onStop() {
        Log2.rootTree.d("Stopped", new Object[]{});

        // The last item is the oldest entry in the list, so cached media and stored days older
        // than its timestamp are dropped; with an empty list nothing is deleted. The stored-days
        // cleanup receives only the day part of that timestamp.
        if (!data.isEmpty()) {
            // delete cached media older than the oldest day present in data
            int oldestDayPosition = data.size() - 1;
            NamedItem oldestDay = data.get(oldestDayPosition);
            String oldestDayTimestamp = oldestDay.getId();

            deleteCachedMedia("cz.renrotix.securitycamera.daysOlderThan", Collections.singletonList(oldestDayTimestamp));

            // also drop stored camera days older than the oldest day
            GoogleDriveLoader.getInstance().dropCameraDaysOlderThan(this, cameraId,
                    CameraUtils.getTimeStampDayPart(oldestDayTimestamp));
        }

        // Tells the view model the activity stopped; onStart pairs this with activityStarted
        // before it attaches the days query again.
        alertsViewModel.activityStopped();
        super.onStop();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Dismisses shown notifications and re-registers the event receiver that onPause unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppNotifications.dismissAllNotifications(this);
        toastInformator.registerReceiver();
        Log2.rootTree.d("Resumed", new Object[]{});
    }

    /**
     * Writes the same keys that onCreate reads from the bundle, plus the previewed box id and the
     * tip state when they are present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This must be kept consistent with data in intent in create
        outState.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        outState.putBoolean("cz.renrotix.securitycamera.cameraIsShared", isShared);
        outState.putBoolean("cameraIsDemo", isDemo);
        outState.putParcelable("cz.renrotix.securitycamera.cameraData", cameraData);
        // previewed box
        if (previewedBoxId != null) {
            outState.putString(EXTRA_PREVIEWED_BOX, previewedBoxId);
        }
        // state of current tip
        if (tips2 != null) {
            tips2.saveToBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log2.rootTree.d("Destroyed", new Object[]{});
        super.onDestroy();
    }

    /**
     * Start listening camera days.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("onStart", new Object[]{});
        // Each start allows the alert tips check once more; onDaysListener performs it when it
        // handles the initial day.
        checkForAlertsTips = true;

        alertsViewModel.activityStarted();

        attachDaysListener();
    }

    /**
     * Returns the export fragment attached under its tag, or null when there is none.
     */
    private AlertsExportFragment getExportFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (AlertsExportFragment) fragmentManager.findFragmentByTag("FragmentAlertsExport");
    }

    /**
     * Shows a yes/no dialog with request code 95; the answer returns through
     * onDialogOkCancelResult, which cancels the export on RESULT_OK.
     */
    private void askToCancelExportJob() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Showing a DialogFragment after the state is saved throws, so the request is dropped
        // then.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        String message = getString(StringResources.mon_alarms_export_terminate);
        String bt1 = getString(StringResources.yes);
        String bt2 = getString(StringResources.no);
        ConfirmDialogFragment.newInstance(95, null, message, bt1, bt2)
                .show(fragmentManager, "MON_DIALOG_CANCEL_EXPORT");
    }

    /**
     * Start alarms query for given day header. Will be stopped by calling again onHeaderClick
     * or stop method.
     */
    private void attachAlarmsListener(DayHeader currentDay) {
        Log2.rootTree.d("Attaching alarms %1$s observer, thread %2$s", currentDay.getId(), Thread.currentThread().getId());
        // The counter counts only while a post-expansion scroll is pending; each alarms result of
        // an expanded day decrements it, and the scroll is scheduled when it drops to zero or
        // below.
        if (afterListeners != null) {
            listenersCounter += 1;
        }
        initialDayOpened = true; // initial day already present, no need to open top day additionaly

        // indexOf compares with equals over the whole list; a header no longer in data gets no
        // loading marker, but the query is still started.
        int dayPosition = data.indexOf(currentDay);
        if (dayPosition >= 0) {
            // Set background to this day to indicate loading state
            currentDay.setLoading(true);
            // Notify adapter about loading to this day
            if (isNormalFragmentAlive()) {
                normalFragment.notifyItemChanged(dayPosition);
            }
        }
        // Setup listener of alarms for this day
        alertsViewModel.startListeningAlarms(currentDay.getId(), currentDay.getDayData().getSourceImages(),
                currentDay.getDayData().getSourceVideos());
        // the data are processed in onAlarmsListener
    }

    /**
     * Start listening days.
     */
    private void attachDaysListener() {
        Log2.rootTree.d("Attaching days observer", new Object[]{});

        listenersCounter = 0;
        alertsViewModel.startListeningDays(cameraData.getCreated());
        // the data are processed in onDaysListener
    }

    /**
     * Stop listening alarms query for given day header.
     */
    private void detachAlarmsListener(DayHeader currentDay) {
        // Stops the day's query, clears its loading marker and removes its boxes;
        // removeAdapterBoxes backs up marked alarms and selected positions so a later expansion
        // can restore them.
        Log2.rootTree.d("Detaching alarms listener", new Object[]{});
        alertsViewModel.stopListeningAlarms(currentDay.getId());
        // Remove background from this day to indicate unloading state
        int dayPosition = data.indexOf(currentDay);
        if (dayPosition >= 0) {
            currentDay.setLoading(false);
            // Notify adapter about unloading from this day
            if (isNormalFragmentAlive()) {
                normalFragment.notifyItemChanged(dayPosition);
            }
        }
        // Remove all alert boxes from adapter for this day
        removeAdapterBoxes(currentDay.getId());
    }

    /**
     * Applies one day's image or video changes: results for days no longer in the list or
     * collapsed are ignored, additions are merged into boxes and removals taken out of them, then
     * the loading marker is cleared and a pending expansion scroll may be scheduled.
     */
    private void onAlarmsListener(DayMediaList alarmsResult) {
        Log2.rootTree.d("Alarms %1$s listener event, changes: %2$d, thread %3$s",
                alarmsResult.getDayId(), alarmsResult.size(), Thread.currentThread().getId());
        int dayPosition = findHeaderPosition(alarmsResult.getDayId());
        if (dayPosition >= 0) {
            DayHeader currentDay = (DayHeader) data.get(dayPosition);
            // A collapsed day has no boxes, so results that arrive after collapsing are dropped.
            if (currentDay.isExpanded()) {
                if (alarmsResult.getMedia() == DayMediaList.MediaKind.IMAGES) {
                    // process image changes
                    List<MotionSnapshot> added = new ArrayList<>(); // added alert images
                    List<String> removed = new ArrayList<>();
                    for (Pair<MediaRecord, AlarmMediaViewModel.ChangeType> item : alarmsResult) {
                        if (!(item.first instanceof MotionSnapshot)) return;
                        MotionSnapshot alarm = (MotionSnapshot) item.first;
                        AlarmMediaViewModel.ChangeType mod = item.second;
                        switch (mod) {
                            case ADDED:
                                added.add(alarm);
                                break;
                            // MODIFIED entries change nothing; the boxes are updated from ADDED
                            // and REMOVED only.
                            case MODIFIED:
                                Log2.rootTree.e("Modification of alarm is not allowed", new Object[]{});
                                break;
                            case REMOVED:
                                Log2.rootTree.d("Alarm to remove %s", alarm.getId());
                                removed.add(alarm.getId());
                                break;
                        }
                    }

                    // Additions are applied before removals; they insert only after the header, so
                    // dayPosition still points at it, and the removal helpers look the header up
                    // again anyway.
                    if (!added.isEmpty()) {
                        addImageAlarms(added, dayPosition);
                    }
                    if (!removed.isEmpty()) {
                        // Removed alarm ids are also passed to the cache cleanup worker under the
                        // image timestamps key.
                        removeImageAlarms(removed, currentDay);
                        deleteCachedMedia("cz.renrotix.securitycamera.imageTimeStamps", removed);
                    }

                } else if (alarmsResult.getMedia() == DayMediaList.MediaKind.VIDEOS) {
                    List<VideoMedia> added = new ArrayList<>(); // added alert videos
                    List<String> removed = new ArrayList<>();
                    for (Pair<MediaRecord, AlarmMediaViewModel.ChangeType> item : alarmsResult) {
                        if (!(item.first instanceof VideoMedia)) return;
                        VideoMedia alarm = (VideoMedia) item.first;
                        AlarmMediaViewModel.ChangeType mod = item.second;
                        switch (mod) {
                            case ADDED:
                                added.add(alarm);
                                break;
                            case MODIFIED:
                                Log2.rootTree.e("Modification of alarm is not allowed", new Object[]{});
                                break;
                            case REMOVED:
                                Log2.rootTree.d("Alarm to remove %s", alarm.getId());
                                removed.add(alarm.getId());
                                break;
                        }
                    }

                    if (!added.isEmpty()) {
                        addVideoAlarms(added, dayPosition);
                    }
                    if (!removed.isEmpty()) {
                        Log2.rootTree.d("We have %d video alarms to remove", removed.size());
                        removeVideoAlarms(removed, currentDay);
                        deleteCachedMedia("cz.renrotix.securitycamera.videoTimeStamps", removed);
                    }
                }
                // loading done
                currentDay.setLoading(false);
                // The backed-up positions were used while the new boxes were built, so they are
                // cleared now.
                currentDay.cleanBckPositions();
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyItemChanged(dayPosition);
                }

                // When the count is used up the scroll waits for the next global layout of the
                // list, so the new boxes are laid out before scrollToHeader runs.
                if (afterListeners != null) {
                    if (--listenersCounter <= 0) { // after last listener finished
                        if (isNormalFragmentAlive()) {
                            // scroll to open day only when all its alerts listeners are done
                            normalFragment.setGlobalLayoutListener(this::runAfterListeners);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the field once into a local because the runnable, scrollToOpenedHeader, sets the field
     * back to null while it runs.
     */
    private void runAfterListeners() {
        Runnable afterListeners = this.afterListeners;
        if (afterListeners != null) {
            afterListeners.run();
        }
    }

    /**
     * Forwards the result to each fragment that currently has a view; both can receive it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isNormalFragmentAlive()) {
            normalFragment.onPermissionsResult(requestCode);
        }
        if (isPreviewAlive()) {
            previewFragment.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * List dialog results go to every fragment that has a view, identified by dialogCode.
     */
    @Override
    public void onBasicListDialogAction(int dialogCode, int selectedItem,
                                        int selectedKey, String itemValue) {
        if (isNormalFragmentAlive()) {
            normalFragment.onBasicListDialogAction(dialogCode, selectedItem, selectedKey, itemValue);
        }
        if (isPreviewAlive()) {
            previewFragment.onBasicListDialogAction(dialogCode, selectedItem, selectedKey, itemValue);
        }
    }

    /**
     * Only the export cancellation dialog is handled here; other OK/cancel results are not
     * forwarded.
     */
    @Override
    public void onDialogOkCancelResult(int requestCode, int resultCode) {
        // 95 is the cancel export dialog
        if (requestCode == 95 && resultCode == RESULT_OK) {
            cancelExportJob();
        }
    }

    /**
     * OK results are forwarded to each fragment with a view, identified by requestCode.
     */
    @Override
    public void onDialogOkResult(int requestCode) {
        if (isNormalFragmentAlive()) {
            normalFragment.onDialogOkResult(requestCode);
        }
        if (isPreviewAlive()) {
            previewFragment.onDialogOkResult(requestCode);
        }
    }

    /**
     * Single-choice results reuse the list-dialog handler of the list fragment with a null item
     * value; the preview does not receive them.
     */
    @Override
    public void onDialogListChooseSingleAction(int dialogCode, int code, int key) {
        if (isNormalFragmentAlive()) {
            normalFragment.onBasicListDialogAction(dialogCode, code, key, null);
        }
    }
    //======================================================================================================================
    // Adapter-helpers
    //======================================================================================================================

    // find header base on its dayAlerts id (date)
    // if not found, return negative value
    private int findHeaderPosition(String listId) {
        // Integer.MIN_VALUE stands for a null id or list; being negative, every caller treats it
        // as not found.
        int dayPosition = Integer.MIN_VALUE;
        if (listId != null && data != null) {
            // to find day alerts, appending letter 'x' (alertsData position is always bigger)
            String dayLetterId = listId.concat("x");
            // On a miss binarySearch returns -(insertion point) - 1; onDaysListener turns that
            // back into the index for a new header, for example -3 becomes 2.
            dayPosition = Collections.binarySearch(data, dayLetterId);
        }
        return dayPosition;
    }

    /**
     * Exact lookup of a box by its id; a missing id gives a negative value, and null input gives
     * -1.
     */
    private int findAdapterBoxPos(String boxId) {
        if (data == null || boxId == null) {
            return -1;
        }
        return Collections.binarySearch(data, boxId); // find base on object name = alert timestamp
    }

    /**
     * Finds the box that would hold an alarm: an exact hit is that item, and a miss is turned into
     * its insertion point, for example -4 gives (-4 + 1) * -1 = 3, so data.get(3) is checked next.
     * A point past the end gives -1.
     */
    private int findAdapterBoxPosForAlarm(String alarmId) {
        if (data == null || alarmId == null) {
            return -1;
        }

        int boxPosition = Collections.binarySearch(data, alarmId);
        if (boxPosition < 0) {
            boxPosition = (boxPosition + 1) * (-1);
        }
        if (boxPosition >= data.size()) {
            return -1;
        }
        return boxPosition;
    }

    /**
     * Two-level lookup: the box from findAdapterBoxPosForAlarm, then a binary search by the same
     * id inside that box's alarm list; each miss is logged and returns null, which the requester
     * turns into a failed task.
     */
    private MediaRecord findAlarmMediaData(String alarmId) {
        if (data == null || alarmId == null) {
            Log2.rootTree.e("Data or alarmId is null", new Object[]{});
            return null;
        }
        int boxPosition = findAdapterBoxPosForAlarm(alarmId);
        if (boxPosition < 0) {
            Log2.rootTree.e("Adapter box not found for video %s", alarmId);
            return null;
        }
        NamedItem item = data.get(boxPosition);
        if (!(item instanceof AlertsGroup)) {
            Log2.rootTree.e("Found box is not media box for alarmId %s", alarmId);
            return null;
        }
        List alerts = ((AlertsGroup) item).getAlarmsData();
        // The box's alarms are searched like data itself, with the list elements compared against
        // the id string.
        int alertPosition = Collections.binarySearch(alerts, alarmId);
        if (alertPosition < 0) {
            Log2.rootTree.e("Provided alarm %s not found in box", alarmId);
            return null;
        }
        return (MediaRecord) alerts.get(alertPosition);
    }

    /**
     * Counts images flagged as night vision; an empty list gives 0.
     */
    public static int getNightImagesCount(List<MotionSnapshot> images) {
        int count = 0;
        for (MotionSnapshot image : images) {
            if (image.isNightVision()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the AlertsGroup items that directly follow the day's header, up to the next non-box
     * item, and backs up each box's marked alarms and selected position into the DayHeader so a
     * later expansion can rebuild the same state.
     */
    private void removeAdapterBoxes(String dayId) {
        int headerPosition = findHeaderPosition(dayId);
        if (headerPosition >= 0) {
            DayHeader currentDay = (DayHeader) data.get(headerPosition);
            // Earlier backed-up marks are discarded first; they are rebuilt below from the boxes
            // being removed.
            currentDay.cleanBckMarked();
            int i = headerPosition + 1;
            int removedItemCount = 0;
            // i does not advance: each removal shifts the next item into position i, and the loop
            // stops at the next header or the end of the list.
            while (i < data.size()) {
                NamedItem item = data.get(i);
                if (!(item instanceof AlertsGroup)) break;
                AlertsGroup current = (AlertsGroup) item;
                // before we remove alarm box we must take all its alarms and decide if add some of them to
                // background marked items in given day - if day is marked, ignore everything
                if (!currentDay.isMarked()) {
                    // When the day's alarm count is reached by the marks already backed up plus
                    // this box's marks, the whole day is flagged instead of listing ids; for
                    // example count 5 with 3 backed up and a box with 2 marked gives 5 <= 5. Once
                    // the day is flagged, later boxes skip this step.
                    if (currentDay.getDayData().getCount() <= currentDay.getBckMarkedCount() + current.markedCount) {
                        currentDay.setMarked(true);
                        currentDay.cleanBckMarked();
                    } else {
                        for (MediaRecord alarm : current.getAlarmsData()) {
                            if (alarm.marked) {
                                // Mark type 0 is recorded for alarms of an ImageBox and 1 for
                                // those of any other box.
                                int mediaType = !(current instanceof ImageBox) ? 1 : 0;
                                currentDay.addBckMarked(alarm.getId(), mediaType);
                            }
                        }
                    }
                }
                // remember selected positions of the boxes to restore them later
                if (item instanceof ImageBox) {
                    // An image box remembers the id of its selected image; a timeline remembers an
                    // id plus the offset returned by getPositionIdAndDiff.
                    ImageBox imageBox = (ImageBox) item;
                    currentDay.addBckPosition(((MotionSnapshot) imageBox.getAlarmsData().get(imageBox.alertPosition)).getId());

                } else if (item instanceof AlarmTimeline) {
                    Pair<String, Integer> diff = ((AlarmTimeline) item).getPositionIdAndDiff();
                    currentDay.addBckPosition(diff.first, diff.second.intValue());
                }

                // if the box to be removed is shown in preview - close it
                if (isPreviewAlive() && current.getId().equals(previewedBoxId)) {
                    // A preview still showing a removed box would point at an item no longer in
                    // the list, so the list is opened instead.
                    openNormalFragment();
                }
                data.remove(i);
                removedItemCount++;
            }
            if (isNormalFragmentAlive()) {
                // i still equals headerPosition + 1, so the range starts right after the header
                // and covers each removed box.
                normalFragment.notifyItemsRangeRemoved(i, removedItemCount);
            }
        }
    }

    /**
     * Removes image alarms of one day by walking the boxes downwards from the header while taking
     * the ids from highest to lowest, so each box is visited once; emptied boxes are removed and
     * changed ones redrawn, with the images preview kept in step.
     */
    private void removeImageAlarms(List<String> deletedTimestamps, DayHeader currentDay) {
        // find the position of expanded day
        int alertDayPosition = findHeaderPosition(currentDay.getDayData().getId());
        if (alertDayPosition < 0) {
            Log2.rootTree.d("Skipping removing alarms for not existing header %s", currentDay.getDayData().getId());
            return;
        }
        // sort timestamps reverse to be able iterate from end to beginning as we remove items
        Collections.sort(deletedTimestamps, Collections.reverseOrder());
        // remove box containing each image
        boolean changed = false;
        // boxData and boxSize carry over from one id to the next: boxSize is the scan index inside
        // the current box, and changed says that box lost an alarm and still needs removing or
        // redrawing.
        ImageBox boxData = null;
        int boxSize = 0;
        for (int y = 0; y < deletedTimestamps.size(); y++) {
            String current = deletedTimestamps.get(y);
            // Skips the header, video boxes and every box whose name sorts after the current timestamp. Before
            // moving past a box that lost alarms, it either removes the box if it is now empty or
            // redraws it.
            while (alertDayPosition < data.size() &&
                    (!(data.get(alertDayPosition) instanceof ImageBox) ||
                            data.get(alertDayPosition).getName().compareTo(current) > 0)) {
                // A box is settled only when the walk leaves it, so several ids removed from the
                // same box cause one redraw.
                if (changed) {
                    if (boxData.getAlarmsData().isEmpty()) {
                        // if box without items, remove it from adapter
                        boxData = (ImageBox) data.remove(alertDayPosition);
                        if (isNormalFragmentAlive()) {
                            normalFragment.notifyItemRemoved(alertDayPosition);
                        }
                        // The removal pulled the next item into this position; the decrement
                        // cancels the increment below so that item is not skipped.
                        alertDayPosition--;
                        if (isImagesPreviewAlive()) {
                            if (boxData.getId().equals(previewedBoxId)) {
                                openNormalFragment(); // properly close preview and open normal fragment
                            }
                        }

                    } else {
                        if (isNormalFragmentAlive()) {
                            normalFragment.tryAnimateBox(alertDayPosition);
                            normalFragment.notifyItemChanged(alertDayPosition, "adapterImagesRemoved");
                        }
                    }
                }
                // go to the next alertsData box
                alertDayPosition++;
                // Entering a new image box restarts the scan from its end.
                if (alertDayPosition < data.size() && data.get(alertDayPosition) instanceof ImageBox) {
                    boxData = (ImageBox) data.get(alertDayPosition);
                    boxSize = boxData.getAlarmsData().size();
                }
                changed = false;
            }
            // Reaching the end of the list means the remaining ids have no box, and they are left
            // alone.
            if (alertDayPosition == data.size()) { // reached end of adapter
                break;
            }

            // Scans down from the end of the box while alarm ids sort after the id, stopping on
            // the first that does not; since ids come in descending order, each scan resumes where
            // the last one stopped. Example: box [a10, a20, a30] with ids a30 then a10 finds a30
            // at index 2, then passes a20 at index 1 and finds a10 at 0.
            while (--boxSize >= 0 && ((MotionSnapshot) boxData.getAlarmsData().get(boxSize)).getId().compareTo(current) > 0)
                ;
            if (boxSize >= 0 && ((MotionSnapshot) boxData.getAlarmsData().get(boxSize)).getId().equals(current)) {
                Log2.rootTree.d("Removing alarm %s", ((MotionSnapshot) boxData.getAlarmsData().get(boxSize)).getId());
                // Removing a marked alarm also lowers the box's marked count.
                if (((MotionSnapshot) boxData.getAlarmsData().remove(boxSize)).marked) {
                    boxData.markedCount--;
                }
                // notify that specific alarm got deleted
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyImageRemoved(alertDayPosition, boxSize);
                }
                if (boxData.getId().equals(previewedBoxId) && isImagesPreviewAlive()) {
                    ((ImagesPreviewFragment) previewFragment).alarmRemoved(boxSize);
                }
                // correct the position of box alert
                if (boxSize < boxData.alertPosition) {
                    // Keeps the same alarm selected: removing index 0 while index 2 is selected
                    // moves the selection to 1; the clamp after it covers removal of the selected
                    // last item.
                    boxData.alertPosition--;
                }
                if (boxData.alertPosition >= boxData.getAlarmsData().size()) {
                    boxData.alertPosition = boxData.getAlarmsData().size() - 1;
                }
                changed = true;
            }
        }
        // remove last if it is empty, otherwise redraw it
        if (changed) {
            // The loop can end while still on the last visited box, so that box is settled here
            // the same way.
            if (boxData.getAlarmsData().isEmpty()) {
                // if box without items, remove it from adapter
                boxData = (ImageBox) data.remove(alertDayPosition);
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyItemRemoved(alertDayPosition);
                }
                if (isImagesPreviewAlive()) {
                    if (boxData.getId().equals(previewedBoxId)) {
                        openNormalFragment(); // properly close preview and open normal fragment
                    }
                }

            } else {
                if (isNormalFragmentAlive()) {
                    normalFragment.tryAnimateBox(alertDayPosition);
                    normalFragment.notifyItemChanged(alertDayPosition, "adapterImagesRemoved");
                }
            }
        }
    }

    /**
     * Video counterpart of removeImageAlarms; alarms are removed from a copied list and a changed
     * box is replaced by a new AlarmTimeline built from that copy, keeping the old selected
     * position.
     */
    private void removeVideoAlarms(List<String> deletedTimestamps, DayHeader currentDay) {
        // find the position of expanded day
        int alertDayPosition = findHeaderPosition(currentDay.getDayData().getId());
        if (alertDayPosition < 0) {
            Log2.rootTree.d("Skipping removing alarms for not existing header %s", currentDay.getDayData().getId());
            return;
        }
        // sort timestamps reverse to be able iterate from end to beginning as we remove items
        Collections.sort(deletedTimestamps, Collections.reverseOrder());
        // remove box containing each video
        boolean loadNewBox = false;
        // box is null whenever the walk has moved past a box, which makes the next match copy the
        // alarms of the box now at alertDayPosition.
        AlarmTimeline box = null;
        Pair<String, Integer> positionIdAndDiff = null;
        List<VideoMedia> boxAlarms = null;
        int boxSize = 0;
        for (int y = 0; y < deletedTimestamps.size(); y++) {
            String current = deletedTimestamps.get(y);
            // Headers and image boxes are skipped, as are video boxes whose name sorts after the
            // id to remove.
            while (alertDayPosition < data.size() &&
                    (data.get(alertDayPosition) instanceof DayHeader || data.get(alertDayPosition) instanceof ImageBox ||
                            data.get(alertDayPosition).getName().compareTo(current) > 0)) {
                if (loadNewBox) {
                    // if box without items, remove it from adapter
                    if (boxAlarms.isEmpty()) {
                        box = (AlarmTimeline) data.remove(alertDayPosition);
                        if (isNormalFragmentAlive()) {
                            normalFragment.notifyItemRemoved(alertDayPosition);
                        }
                        alertDayPosition--;
                        if (isVideosPreviewAlive()) {
                            if (box.getId().equals(previewedBoxId)) {
                                openNormalFragment(); // properly close preview and open normal fragment
                            }
                        }

                    } else {
                        Log2.rootTree.d("+++ creating new AdapterVideoBox with removed items in list, thread %d", Thread.currentThread().getId());
                        // The replacement keeps the old box's minimum image ratio and the
                        // selection read before its first removal; data.set keeps the list
                        // position, so a change notification is enough.
                        AlarmTimeline smallerBox = new AlarmTimeline(boxAlarms, box.getMinImageRatio());
                        if (positionIdAndDiff != null) {
                            smallerBox.setPositionIdAndDiff(positionIdAndDiff.first, positionIdAndDiff.second);
                        }
                        data.set(alertDayPosition, smallerBox);
                        if (isNormalFragmentAlive()) {
                            normalFragment.tryAnimateBox(alertDayPosition);
                            normalFragment.notifyItemChanged(alertDayPosition);
                        }
                        if (isVideosPreviewAlive()) {
                            // needs to be reloaded because box is reinitialized
                            if (box.getId().equals(previewedBoxId)) {
                                // The new box can have a different id, so the preview's box id
                                // follows it and the preview is handed the new box.
                                previewedBoxId = smallerBox.getId();
                                ((VideosPreviewFragment) previewFragment).onAdapterBoxChanged(smallerBox);
                            }
                        }
                    }
                    // Reset so the next box captures its own selection.
                    positionIdAndDiff = null;
                    loadNewBox = false;
                }
                // go to the next alertsData box
                alertDayPosition++;
                box = null;
            }
            if (alertDayPosition == data.size()) { // reached end of adapter
                break;
            }
            // boxes are immutable, work on a copy of the box alarms
            if (box == null) {
                // The copy is taken once per box, so successive ids edit the same list.
                box = (AlarmTimeline) data.get(alertDayPosition);
                boxAlarms = new ArrayList<>((List) box.getAlarmsData());
                boxSize = boxAlarms.size();
            }
            // find new index of alert video to be deleted
            while (--boxSize >= 0 && boxAlarms.get(boxSize).getId().compareTo(current) > 0)
                ;
            if (boxSize >= 0 && boxAlarms.get(boxSize).getId().equals(current)) {
                Log2.rootTree.d("Removing alarm %s", boxAlarms.get(boxSize).getId());
                // The selection is read from the original box before its first alarm is removed.
                if (positionIdAndDiff == null) {
                    positionIdAndDiff = box.getPositionIdAndDiff();
                }
                boxAlarms.remove(boxSize);
                loadNewBox = true;
            }
        }
        // remove last if it is empty, otherwise redraw it
        if (loadNewBox) {
            // if box without items, remove it from adapter
            if (boxAlarms.isEmpty()) {
                // The loop can end while still on the last visited box, so that box is settled
                // here as in the walk.
                box = (AlarmTimeline) data.remove(alertDayPosition);
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyItemRemoved(alertDayPosition);
                }
                if (isVideosPreviewAlive()) {
                    if (box.getId().equals(previewedBoxId)) {
                        openNormalFragment(); // properly close preview and open normal fragment
                    }
                }

            } else {
                Log2.rootTree.d("+++ creating new AdapterVideoBox with removed items in list, thread %d", Thread.currentThread().getId());
                AlarmTimeline smallerBox = new AlarmTimeline(boxAlarms, box.getMinImageRatio());
                if (positionIdAndDiff != null) {
                    smallerBox.setPositionIdAndDiff(positionIdAndDiff.first, positionIdAndDiff.second);
                }
                data.set(alertDayPosition, smallerBox);
                if (isNormalFragmentAlive()) {
                    normalFragment.tryAnimateBox(alertDayPosition);
                    normalFragment.notifyItemChanged(alertDayPosition);
                }
                if (isVideosPreviewAlive()) {
                    // needs to be reloaded because box is reinitialized
                    if (box.getId().equals(previewedBoxId)) {
                        previewedBoxId = smallerBox.getId();
                        ((VideosPreviewFragment) previewFragment).onAdapterBoxChanged(smallerBox);
                    }
                }
            }
        }
    }

    /**
     * Builds a timeline with its ratio clamped by countBoxImageRatio, the given marked count and
     * the selection given as an alarm id with an offset.
     */
    private AlarmTimeline createVideosBox(List<VideoMedia> alarms, String alertVideoName,
                                          int diffVideoName, float imageRatio, int markedItems) {
        imageRatio = countBoxImageRatio(imageRatio);
        AlarmTimeline box = new AlarmTimeline(alarms, imageRatio);
        box.markedCount = markedItems;
        box.setPositionIdAndDiff(alertVideoName, diffVideoName);
        return box;
    }

    /**
     * Clamps a width-to-height ratio from below at CameraSettingsManager.IMAGE_RATIOS[1]: smaller
     * ratios are raised to it and larger ones pass unchanged.
     */
    private float countBoxImageRatio(float alertImageRatio) {
        double minRatio = CameraSettingsManager.IMAGE_RATIOS[1];
        if (alertImageRatio < minRatio) {
            return (float) minRatio; // limit portrait ratio
        }
        return alertImageRatio;
    }

    /**
     * Builds an image box with the ratio from the largest image sizes seen and the selected index
     * given by boxPosition.
     */
    private ImageBox createImagesBox(List<MotionSnapshot> alarms, int boxPosition, int width, int height, int markedItems) {
        float imageRatio = countBoxImageRatio(width, height);
        ImageBox box = new ImageBox(alarms, imageRatio);
        box.markedCount = markedItems;
        box.alertPosition = boxPosition;
        return box;
    }

    /**
     * A zero width or height gives no ratio and returns the limit itself; otherwise, for example,
     * 720 x 1280 gives 0.5625, which is then clamped from below.
     */
    private float countBoxImageRatio(int sizex, int sizey) {
        float ratio;
        if (sizex == 0 || sizey == 0) {
            return (float) CameraSettingsManager.IMAGE_RATIOS[1];
        }
        ratio = (float) sizex / sizey;
        return countBoxImageRatio(ratio);
    }

    //======================================================================================================================
    // Alarm images
    //======================================================================================================================

    public static boolean isPortraitImage(int sizex, int sizey) {
        // Uses the same IMAGE_RATIOS[1] limit as countBoxImageRatio: images whose ratio is below
        // it count as portrait, and sizes with a zero are not portrait.
        if (sizex == 0 || sizey == 0) {
            return false;
        }
        float ratio = (float) sizex / sizey;
        if (ratio < CameraSettingsManager.IMAGE_RATIOS[1]) {
            return true; // this image is in portrait
        }
        return false;
    }

    /**
     * Sorts the new images by timestamp, merges what fits into the day's first image box and puts
     * the rest into new boxes from the returned index on; the day's header position must already
     * be known.
     */
    private void addImageAlarms(List<MotionSnapshot> addedImages, int alertDayPosition) {
        try {
            if (addedImages.isEmpty()) {
                // Throwing lets the catch below log the empty case; nothing in data changes.
                throw new SCException("0 image alarms");
            }
            if (alertDayPosition < 0) {
                Log2.rootTree.e("Header not found %d, skipping these image alarms", alertDayPosition);
                return;
            }
            // grouping time says how close alarms must be to share one box
            int groupingDiff = AlarmViewPreferences.getAlarmGroupingTime(this);

            // sort all new image alarms by timestamp
            Collections.sort(addedImages, new MediaRecord.MediaRecordComparator());
            Log2.rootTree.d("We have %1$d of new image alarms to add: %2$s -> %3$s", addedImages.size(),
                    addedImages.get(0).getId(), addedImages.get(addedImages.size() - 1).getId());

            // add to the existing box
            int maxLookupPosition = addNewImageAlarmsToBox(addedImages, 0, alertDayPosition, groupingDiff);

            // add the rest to new box(es)
            addNewImageAlarmsToNewBoxes(addedImages, maxLookupPosition, alertDayPosition, groupingDiff);

        } catch (SCException e) {
            Log2.rootTree.e(e, "Adding image alarms error: %s", e.getMessage());
        }
    }

    // returns the count of processed images, the rest goes to new boxes
    private int addNewImageAlarmsToBox(List<MotionSnapshot> addedImages, int addedImagePosition,
                                       int alertDayPosition, int groupingDiff) {
        // Merges new images into the first ImageBox of the day and returns how many of them it
        // consumed, rejected ones included; images from that index on are left for new boxes.
        int boxDayPosition = alertDayPosition + 1;
        while (boxDayPosition < data.size() && !(data.get(boxDayPosition) instanceof DayHeader) &&
                !(data.get(boxDayPosition) instanceof ImageBox)) {
            boxDayPosition++;
        }
        // The walk stopped at the next header, the end, or an ImageBox; only the last case has a
        // box to merge into.
        if (boxDayPosition < data.size() && !(data.get(boxDayPosition) instanceof DayHeader)) {
            // we have our first box to insert into
            ImageBox box = (ImageBox) data.get(boxDayPosition);
            List<MotionSnapshot> boxImages = (List) box.getAlarmsData();

            // find position in box images to insert appropriate new item
            int newImagePosition = boxImages.size() - 1;
            // if the newest image is selected, keep the newest one selected after inserting
            boolean changedLastItem = box.alertPosition == newImagePosition;

            // Finds where the oldest new image goes: the index after the last box image with a
            // smaller id. For box [a10, a20, a30] and a new a25 the scan stops at a20, index 1, so
            // insertPosition is 2.
            MotionSnapshot imageBoxAlert = addedImages.get(addedImagePosition);
            while (newImagePosition >= 0 && ((MotionSnapshot) boxImages.get(newImagePosition)).getId().compareTo(imageBoxAlert.getId()) >= 0)
                newImagePosition--;
            String debugFirstImageAdded = "";
            String debugLastImageAdded = "";
            int boxOriginalWidth = 0;
            int boxOriginalHeight = 0;
            int debugOldestCount = 0;
            int debugDuplicityCount = 0;
            int totalAddedCount = 0; // processed images, including the rejected ones
            int rejectedCount = 0;
            int insertPosition = newImagePosition + 1;
            for (; addedImagePosition < addedImages.size(); addedImagePosition++) {
                MotionSnapshot addedImageAlarm = addedImages.get(addedImagePosition);
                // images older than the box and too far from its oldest image are rejected
                if (insertPosition == 0 && !boxImages.isEmpty()
                        && !AlarmViewPreferences.areAlarmsClose(addedImageAlarm, (MediaRecord) boxImages.get(0), groupingDiff)) {
                    // Images older than the box and not close to its oldest image are not
                    // inserted, yet they count as consumed, so the new-box step starts after them.
                    if (debugOldestCount == 0) {
                        debugFirstImageAdded = addedImageAlarm.getId();
                    }
                    debugLastImageAdded = addedImageAlarm.getId();
                    debugOldestCount++;
                    totalAddedCount++;
                    rejectedCount++;
                } else {
                    // The first accepted image ends a run of age rejections, which is logged as
                    // one line.
                    if (debugOldestCount > 0) {
                        Log2.rootTree.d("Rejected " + debugOldestCount + " alarms due to age: " + debugFirstImageAdded
                                + " -> " + debugLastImageAdded);
                        debugOldestCount = 0;
                    }
                    // ensure that we have not been tried to add the same alert
                    if (insertPosition < boxImages.size() &&
                            ((MotionSnapshot) boxImages.get(insertPosition)).getId().equals(addedImageAlarm.getId())) {
                        // An image whose id already sits at the insert position is a duplicate; it
                        // is counted as rejected and the insert point moves past it.
                        insertPosition++;
                        totalAddedCount++;
                        rejectedCount++;
                        debugDuplicityCount++;
                    } else {
                        MotionSnapshot previousImage = insertPosition > 0 ? (MotionSnapshot) boxImages.get(insertPosition - 1) : null;
                        // newer than all box images and too far from the newest one - goes to a new box
                        if (insertPosition == boxImages.size() && !AlarmViewPreferences.areAlarmsClose(previousImage, addedImageAlarm, groupingDiff)) {
                            // Stopping here returns the count reached so far, so this image and
                            // every newer one go to new boxes.
                            break;
                        }
                        // set box ratio as MIN ratio of all box images
                        if (addedImageAlarm.getSmallImageSizeX() > boxOriginalWidth || addedImageAlarm.getSmallImageSizeY() > boxOriginalHeight) {
                            // Width and height are maxima over the images added here, and the box
                            // ratio is only ever lowered by them, never raised.
                            if (addedImageAlarm.getSmallImageSizeX() > boxOriginalWidth)
                                boxOriginalWidth = addedImageAlarm.getSmallImageSizeX();
                            if (addedImageAlarm.getSmallImageSizeY() > boxOriginalHeight)
                                boxOriginalHeight = addedImageAlarm.getSmallImageSizeY();
                            float boxRatio = countBoxImageRatio(boxOriginalWidth, boxOriginalHeight);
                            if (boxRatio < box.getMinImageRatio()) {
                                box.setMinImageRatio(boxRatio);
                            }
                        }
                        Log2.rootTree.d("Adding image " + addedImageAlarm.getId() + " to existing box at pos " + insertPosition);
                        // Inserts go into the list returned by getAlarmsData and are announced to
                        // the list as one image insertion and to the images preview that shows
                        // this box.
                        boxImages.add(insertPosition, addedImageAlarm);
                        totalAddedCount++;
                        // keep the same item in box preselected
                        if (box.alertPosition >= insertPosition)
                            box.alertPosition++;

                        if (isNormalFragmentAlive()) {
                            normalFragment.notifyImageInserted(boxDayPosition, insertPosition);
                        }
                        // notify about image insertion
                        if (box.getId().equals(previewedBoxId) && isImagesPreviewAlive()) {
                            ((ImagesPreviewFragment) previewFragment).alarmAdded(insertPosition);
                        }
                        // The remaining new images are newer, so they go after this one.
                        insertPosition++;
                    }
                }
            }
            if (debugDuplicityCount > 0) {
                Log2.rootTree.d("%d image alarms rejected due to duplicity", debugDuplicityCount);
            }
            // Only when at least one image was really inserted does the box animate, and if the
            // newest image was selected before the merge the selection moves to the new newest
            // image.
            if (totalAddedCount - rejectedCount > 0) {
                if (isNormalFragmentAlive()) {
                    normalFragment.tryAnimateBox(boxDayPosition);
                }
                int finalBoxAlertPosition = boxDayPosition;
                runOnUiThread(() -> {
                    if (changedLastItem && isNormalFragmentAlive()) {
                        box.alertPosition = boxImages.size() - 1;
                        normalFragment.notifyItemChanged(finalBoxAlertPosition, "adapterImagesInserted");
                    }
                });
            }
            // Equals the index of the first image not consumed, because the loop started at index
            // 0.
            return totalAddedCount;
        }
        // no image box to add to
        return 0;
    }

    /**
     * Groups the remaining new images into new ImageBoxes: consecutive images close to the
     * previous one share a box, and each finished box is inserted at its place in the day,
     * applying the day's backed-up marks and selected positions.
     */
    private void addNewImageAlarmsToNewBoxes(List<MotionSnapshot> addedImages, int addedImagePosition, int alertDayPosition, int groupingDiff) {
        if (!(addedImagePosition >= 0 && addedImagePosition < addedImages.size())) {
            return; // no remaining items
        }

        DayHeader currentDay = (DayHeader) data.get(alertDayPosition);
        // Starting position: the first item after the header whose id does not sort after the
        // oldest remaining image, or the next header, or the end.
        int dayPosition = alertDayPosition + 1;
        while (dayPosition < data.size() && !(data.get(dayPosition) instanceof DayHeader) &&
                data.get(dayPosition).getId().compareTo(addedImages.get(addedImagePosition).getId()) > 0) {
            dayPosition++;
        }

        // boxAlert is the previous image of the current group and is null before the first image
        // is handled.
        MotionSnapshot boxAlert = null;
        List<MotionSnapshot> boxAlertAlarms = new ArrayList<>();
        int boxDbAlertPosition = -1;
        int boxOriginalWidth = 0;
        int boxOriginalHeight = 0;
        int boxMarkedItems = 0;
        while (addedImagePosition < addedImages.size()) {
            MotionSnapshot addedImageAlarm = addedImages.get(addedImagePosition);

            // When areAlarmsClose reports the image not close to the previous one, the current
            // group becomes a box at dayPosition; dayPosition then moves up past items whose ids
            // sort below the next image, so the newer box is placed above the older one.
            if (!AlarmViewPreferences.areAlarmsClose(boxAlert, addedImageAlarm, groupingDiff)) {
                // alarm too far from the previous one, close the current box
                if (boxDbAlertPosition < 0) {
                    // A box without a restored selection selects its first image.
                    boxDbAlertPosition = 0;
                }
                ImageBox newImageBox = createImagesBox(boxAlertAlarms, boxDbAlertPosition, boxOriginalWidth, boxOriginalHeight, boxMarkedItems);
                data.add(dayPosition, newImageBox);
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyItemInserted(dayPosition);
                }
                // find the insert position for the next box
                while (!(data.get(dayPosition - 1) instanceof DayHeader)
                        && data.get(dayPosition - 1).getId().compareTo(addedImageAlarm.getId()) < 0) {
                    dayPosition--;
                }
                boxAlertAlarms = new ArrayList<>();
                boxDbAlertPosition = -1;
                boxOriginalWidth = 0;
                boxOriginalHeight = 0;
                boxMarkedItems = 0;
            }

            // A flagged day marks every new alarm; otherwise only ids backed up as marked are
            // marked again.
            if (currentDay.isMarked() || currentDay.isBckMarked(addedImageAlarm.getId())) {
                addedImageAlarm.marked = true;
            }
            if (addedImageAlarm.marked) {
                boxMarkedItems++;
            }
            // the box ratio is counted from the biggest image size
            if (addedImageAlarm.getSmallImageSizeX() > boxOriginalWidth) {
                boxOriginalWidth = addedImageAlarm.getSmallImageSizeX();
            }
            if (addedImageAlarm.getSmallImageSizeY() > boxOriginalHeight) {
                boxOriginalHeight = addedImageAlarm.getSmallImageSizeY();
            }
            boxAlertAlarms.add(addedImageAlarm);
            // restore the previously selected position in the box
            if (currentDay.isBckPosition(addedImageAlarm.getId())) {
                // A backed-up selected id makes that image's index in the new box the selection.
                boxDbAlertPosition = boxAlertAlarms.size() - 1;
            }

            addedImagePosition++;
            boxAlert = addedImageAlarm;
        }

        // process the last rest of lists - if any item remains
        if (!boxAlertAlarms.isEmpty()) {

            // Without a restored selection, the last box of today's day selects its newest image
            // when that image is not older than the day's last timestamp.
            if (boxDbAlertPosition < 0 && currentDay.isToday()) {
                String dayLastTimestamp = currentDay.getDayData().getLastTimeStamp();
                if (dayLastTimestamp != null && boxAlertAlarms.get(boxAlertAlarms.size() - 1).getId().compareTo(dayLastTimestamp) >= 0) {
                    // select the newest alarm
                    boxDbAlertPosition = boxAlertAlarms.size() - 1;
                }
            }

            ImageBox newImageBox = createImagesBox(boxAlertAlarms, boxDbAlertPosition < 0 ? 0 : boxDbAlertPosition,
                    boxOriginalWidth, boxOriginalHeight, boxMarkedItems);
            data.add(dayPosition, newImageBox);
            if (isNormalFragmentAlive()) {
                normalFragment.notifyItemInserted(dayPosition);
            }
        }

    }

    /**
     * Remembers the list's scroll position and the box id before switching; once the fragment
     * state is saved the id is still set but no transaction is made.
     */
    private void openImagesPreviewFragment(ImageBox imageBox) {
        if (isNormalFragmentAlive()) {
            normalFragmentScrollPosition = normalFragment.getScrollPosition();
        }
        previewedBoxId = imageBox.getId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // A preview fragment already attached under the tag is reused; a new one replaces the list
        // in the shared container.
        previewFragment = (ImagesPreviewFragment) fragmentManager.findFragmentByTag("FragmentAlertsImagesPreview");
        if (previewFragment == null) {
            previewFragment = ImagesPreviewFragment.create(cameraId, cameraData.getUserId(), isShared, previewedBoxId);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ViewIds.alerts_fragment_container2, previewFragment, "FragmentAlertsImagesPreview");
            ft.commit();
        }
        // With normalFragment null, the list-only notifications are skipped while the preview is
        // shown.
        normalFragment = null;
    }

    /**
     * Same switch as for images, with the videos preview fragment and its own tag.
     */
    private void openVideosPreviewFragment(AlarmTimeline imageBox) {
        if (isNormalFragmentAlive()) {
            normalFragmentScrollPosition = normalFragment.getScrollPosition();
        }
        previewedBoxId = imageBox.getId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        previewFragment = (VideosPreviewFragment) fragmentManager.findFragmentByTag("FragmentAlertsVideosPreview");
        if (previewFragment == null) {
            previewFragment = VideosPreviewFragment.create(cameraId, cameraData.getUserId(), isShared, previewedBoxId);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ViewIds.alerts_fragment_container2, previewFragment, "FragmentAlertsVideosPreview");
            ft.commit();
        }
        normalFragment = null;
    }

    /**
     * Shows the list again with the scroll position saved when the preview opened and clears the
     * preview references; after the state is saved nothing happens.
     */
    private void openNormalFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // A list fragment still attached under its tag is reused as is, without the saved scroll
        // position.
        normalFragment = (AlarmsFragment) fragmentManager.findFragmentByTag("FragmentAlertsNormal");
        if (normalFragment == null) {
            // restore the scroll position from before the preview
            if (normalFragmentScrollPosition == null) {
                normalFragment = AlarmsFragment.create(cameraId, isShared, null, 0);
            } else {
                normalFragment = AlarmsFragment.create(cameraId, isShared, normalFragmentScrollPosition.first,
                        normalFragmentScrollPosition.second.intValue());
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ViewIds.alerts_fragment_container2, normalFragment, "FragmentAlertsNormal");
            ft.commit();
        }
        previewFragment = null;
        previewedBoxId = null;
    }

    /**
     * Sends one download job to the view model; the file returns through
     * getDownloadedFilesLiveData into onIncomingMediaFile.
     */
    public void onMediaFileRequest(MediaFileJob job) {
        alertsViewModel.requestMediaFile(job);
    }

    /**
     * Video counterpart of addImageAlarms: sort, merge into the day's first AlarmTimeline, then
     * put the rest into new timelines.
     */
    private void addVideoAlarms(List<VideoMedia> addedVideos, int alertDayPosition) {
        try {
            if (addedVideos.isEmpty()) {
                throw new SCException("0 video alarms");
            }
            if (alertDayPosition < 0) {
                Log2.rootTree.e("Header not found %d, skipping these video alarms", alertDayPosition);
                return;
            }
            // grouping time says how close alarms must be to share one box
            int groupingDiff = AlarmViewPreferences.getAlarmGroupingTime(this);

            // sort all new video alarms by timestamp
            Collections.sort(addedVideos, new MediaRecord.MediaRecordComparator());
            Log2.rootTree.d("We have %1$d of new video alarms to add: %2$s -> %3$s", addedVideos.size(),
                    addedVideos.get(0).getId(), addedVideos.get(addedVideos.size() - 1).getId());

            // add to the existing box
            int maxLookupPosition = addNewVideoAlarmsToBox(addedVideos, 0, alertDayPosition, groupingDiff);

            // add the rest to new box(es)
            addNewVideoAlarmsToNewBoxes(addedVideos, maxLookupPosition, alertDayPosition, groupingDiff);

        } catch (SCException e) {
            Log2.rootTree.e(e, "Adding image alarms error: %s", e.getMessage());
        }
    }

    // returns the count of processed videos, the rest goes to new boxes
    private int addNewVideoAlarmsToBox(List<VideoMedia> addedVideos, int addedVideoPosition,
                                       int alertDayPosition, int groupingDiff) {
        // Merges new videos into the day's first AlarmTimeline using a copied list, then replaces
        // the box with a new AlarmTimeline that keeps the old selection; returns the consumed
        // count like the image version.
        int boxDayPosition = alertDayPosition + 1;
        while (boxDayPosition < data.size() && !(data.get(boxDayPosition) instanceof DayHeader) &&
                !(data.get(boxDayPosition) instanceof AlarmTimeline)) {
            boxDayPosition++;
        }
        if (boxDayPosition < data.size() && !(data.get(boxDayPosition) instanceof DayHeader)) {
            // we have our first box to insert into, the box is replaced by a new one with the copied list
            AlarmTimeline box = (AlarmTimeline) data.get(boxDayPosition);
            List<VideoMedia> boxVideos = new ArrayList<>((List) box.getAlarmsData());

            // find position in box videos to insert appropriate new item
            int newVideoPosition = boxVideos.size() - 1;
            VideoMedia videoAlert = addedVideos.get(addedVideoPosition);
            while (newVideoPosition >= 0 && boxVideos.get(newVideoPosition).getId().compareTo(videoAlert.getId()) >= 0)
                newVideoPosition--;
            int insertPosition = newVideoPosition + 1;
            Pair<String, Integer> diff = box.getPositionIdAndDiff();
            // The new box's ratio starts from the old box's minimum and can only go down with each
            // accepted video.
            float boxMinImageRatio = box.getMinImageRatio();
            String debugFirstVideoAdded = "";
            String debugLastVideoAdded = "";
            int debugOldestCount = 0;
            int debugDuplicityCount = 0;
            int totalAddedCount = 0; // processed videos, including the rejected ones
            int rejectedCount = 0;
            for (; addedVideoPosition < addedVideos.size(); addedVideoPosition++) {
                VideoMedia addedVideoAlarm = addedVideos.get(addedVideoPosition);
                // videos older than the box and too far from its oldest video are rejected
                if (insertPosition == 0 && !boxVideos.isEmpty()
                        && !AlarmViewPreferences.areAlarmsClose(addedVideoAlarm, (MediaRecord) boxVideos.get(0), groupingDiff)) {
                    if (debugOldestCount == 0) {
                        debugFirstVideoAdded = addedVideoAlarm.getId();
                    }
                    debugLastVideoAdded = addedVideoAlarm.getId();
                    debugOldestCount++;
                    totalAddedCount++;
                    rejectedCount++;
                } else {
                    if (debugOldestCount > 0) {
                        Log2.rootTree.d("Rejected " + debugOldestCount + " alarms due to age: " + debugFirstVideoAdded
                                + " -> " + debugLastVideoAdded);
                        debugOldestCount = 0;
                    }
                    // ensure that we have not been tried to add the same alert
                    if (insertPosition < boxVideos.size() &&
                            boxVideos.get(insertPosition).getId().equals(addedVideoAlarm.getId())) {
                        insertPosition++;
                        totalAddedCount++;
                        rejectedCount++;
                        debugDuplicityCount++;
                    } else {
                        VideoMedia previousVideo = insertPosition > 0 ? boxVideos.get(insertPosition - 1) : null;
                        // newer than all box videos and too far from the newest one - goes to a new box
                        if (insertPosition == boxVideos.size() && !AlarmViewPreferences.areAlarmsClose(previousVideo, addedVideoAlarm, groupingDiff)) {
                            break;
                        }
                        // set box ratio as MIN ratio of all box videos
                        float addedVideoMinImageRatio = (float) addedVideoAlarm.getResolutionX() / addedVideoAlarm.getResolutionY();
                        // Ratio of width to height, for example 1280 x 720 gives about 1.78.
                        if (addedVideoMinImageRatio < boxMinImageRatio) {
                            boxMinImageRatio = addedVideoMinImageRatio;
                        }
                        Log2.rootTree.d("Adding video " + addedVideoAlarm.getId() + " to existing box at pos " + insertPosition);
                        boxVideos.add(insertPosition, addedVideoAlarm);
                        totalAddedCount++;
                        insertPosition++;
                    }
                }
            }
            if (debugDuplicityCount > 0) {
                Log2.rootTree.d("%d video alarms rejected due to duplicity", debugDuplicityCount);
            }
            if (totalAddedCount - rejectedCount > 0) {
                AlarmTimeline boxData;
                // The replacement is built only if something was inserted; its ratio is clamped
                // and it keeps the selection id and offset read from the old box.
                boxData = new AlarmTimeline(boxVideos, countBoxImageRatio(boxMinImageRatio));
                boxData.setPositionIdAndDiff(diff.first, diff.second);
                data.set(boxDayPosition, boxData);
                if (isNormalFragmentAlive()) {
                    normalFragment.tryAnimateBox(boxDayPosition);
                    normalFragment.notifyItemChanged(boxDayPosition);
                    return totalAddedCount;
                }
                // The preview follows the replacement box because its id may change.
                if (box.getId().equals(previewedBoxId) && isVideosPreviewAlive()) {
                    previewedBoxId = boxData.getId();
                    ((VideosPreviewFragment) previewFragment).onAdapterBoxChanged(boxData);
                }
            }
            return totalAddedCount;
        }
        // no video box to add to
        return 0;
    }

    /**
     * Groups the remaining videos into new AlarmTimelines the way the image version groups images,
     * restoring marks and the backed-up selection id with its offset.
     */
    private void addNewVideoAlarmsToNewBoxes(List<VideoMedia> addedVideos, int addedVideoPosition,
                                             int alertDayPosition, int groupingDiff) {
        if (!(addedVideoPosition >= 0 && addedVideoPosition < addedVideos.size())) {
            return; // no remaining items
        }

        DayHeader currentDay = (DayHeader) data.get(alertDayPosition);
        int dayPosition = alertDayPosition + 1;
        while (dayPosition < data.size() && !(data.get(dayPosition) instanceof DayHeader) &&
                data.get(dayPosition).getId().compareTo(addedVideos.get(addedVideoPosition).getId()) > 0) {
            dayPosition++;
        }

        String dbVideoName = null;
        int dbVideoDiff = 0;
        VideoMedia boxAlert = null;
        List<VideoMedia> boxAlertAlarms = new ArrayList<>();
        int boxMarkedItems = 0;
        // Starting at 10 makes the first video's ratio replace it unless that ratio is 10 or more.
        float boxMinImageRatio = 10f; // ensure that we set the initial ratio big
        while (addedVideoPosition < addedVideos.size()) {
            VideoMedia addedVideoAlarm = addedVideos.get(addedVideoPosition);

            // alarm too far from the previous one, close the current box
            if (!AlarmViewPreferences.areAlarmsClose(boxAlert, addedVideoAlarm, groupingDiff)) {
                AlarmTimeline newVideoBox = createVideosBox(boxAlertAlarms, dbVideoName, dbVideoDiff, boxMinImageRatio, boxMarkedItems);
                data.add(dayPosition, newVideoBox);
                if (isNormalFragmentAlive()) {
                    normalFragment.notifyItemInserted(dayPosition);
                }
                // find the insert position for the next box
                while (!(data.get(dayPosition - 1) instanceof DayHeader)
                        && data.get(dayPosition - 1).getId().compareTo(addedVideoAlarm.getId()) < 0) {
                    dayPosition--;
                }
                boxAlertAlarms = new ArrayList<>();
                dbVideoName = null;
                dbVideoDiff = 0;
                boxMarkedItems = 0;
                boxMinImageRatio = 10f;
            }

            // handle selection
            if (currentDay.isMarked() || currentDay.isBckMarked(addedVideoAlarm.getId())) {
                addedVideoAlarm.marked = true;
            }
            if (addedVideoAlarm.marked) {
                boxMarkedItems++;
            }
            // set box ratio as MIN ratio of all box videos
            float addedVideoMinImageRatio = (float) addedVideoAlarm.getResolutionX() / addedVideoAlarm.getResolutionY();
            if (addedVideoMinImageRatio < boxMinImageRatio) {
                boxMinImageRatio = addedVideoMinImageRatio;
            }
            boxAlertAlarms.add(addedVideoAlarm);
            // restore the previously selected position in the box
            if (currentDay.isBckPosition(addedVideoAlarm.getId())) {
                // The backed-up offset is read together with the id and both become the box
                // selection.
                dbVideoName = addedVideoAlarm.getId();
                dbVideoDiff = currentDay.getBckPositionDiffMs(dbVideoName);
            }

            addedVideoPosition++;
            boxAlert = addedVideoAlarm;
        }

        // process the last rest of lists
        if (!boxAlertAlarms.isEmpty()) {
            // Without a restored selection, the newest video of today's last box is selected when
            // it is not older than the day's last timestamp; its offset stays 0.
            if (dbVideoName == null) {
                if (currentDay.isToday()) {
                    String dayLastTimestamp = currentDay.getDayData().getLastTimeStamp();
                    if (dayLastTimestamp != null && boxAlertAlarms.get(boxAlertAlarms.size() - 1).getId().compareTo(dayLastTimestamp) >= 0) {
                        // select the newest alarm
                        dbVideoName = boxAlertAlarms.get(boxAlertAlarms.size() - 1).getId();
                    }
                }
            }

            AlarmTimeline newVideoBox = createVideosBox(boxAlertAlarms, dbVideoName, dbVideoDiff, boxMinImageRatio, boxMarkedItems);
            data.add(dayPosition, newVideoBox);
            if (isNormalFragmentAlive()) {
                normalFragment.notifyItemInserted(dayPosition);
            }
        }
    }

    /**
     * Cancels each export work request by tag, removes the progress fragment even after the state
     * is saved, forgets the tracker and clears the queued media requests.
     */
    private void cancelExportJob() {
        WorkManager.getInstance(this).cancelAllWorkByTag("exportMedia");
        closeExportFragment(true);
        alertsViewModel.exportMediaHelper = null;
        alertsViewModel.clearAllMediaRequests();
    }

    /**
     * With commitNow true the fragment is removed with commitAllowingStateLoss even after the
     * state is saved; with false a normal commit is used and nothing happens once the state is
     * saved.
     */
    private void closeExportFragment(boolean commitNow) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log2.rootTree.d("+++ closeExportFragment, isStateSaved: %s", fragmentManager.isStateSaved());
        if (commitNow || !fragmentManager.isStateSaved()) {
            exportFragment = (AlertsExportFragment) fragmentManager.findFragmentByTag("FragmentAlertsExport");
            Log2.rootTree.d("+++ closeExportFragment, fragment is null: %s", exportFragment == null);
            if (exportFragment != null) {
                if (commitNow) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(exportFragment);
                    ft.commitAllowingStateLoss();
                } else {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(exportFragment);
                    ft.commit();
                }
                exportFragment = null;
            }
        }
    }

    //======================================================================================================================
    // Export - enqueuing to work manager
    //======================================================================================================================

    public void onExportMediaRequest(String uniqueName, AlarmsEvent alarmMedia, AlertsExportMedia.ImageExportMode exportMode) {
        // Starts an export of the given media: a tracker is stored in the view model, then the
        // local files are checked on a new thread, which returns to the main thread in
        // afterExportLocalFiles. Null or empty media do nothing.
        List<MediaRecord> mediaData = alarmMedia.alarmsMediaData();
        if (mediaData == null || mediaData.isEmpty()) {
            return;
        }
        AlarmMediaViewModel.MediaExportTracker exportData = new AlarmMediaViewModel.MediaExportTracker(uniqueName, alarmMedia, exportMode);
        // Kept in the view model so it survives recreation; the later steps stop when it has been
        // set back to null.
        alertsViewModel.exportMediaHelper = exportData;
        // checking cached files is done off the main thread
        Thread thread = new Thread(() -> collectPendingExportMedia(exportData, exportMode));
        thread.start();
    }

    /**
     * Runs off the main thread and touches only the tracker and the file system; each file missing
     * locally becomes a pending job of type 3, logged as small image, type 1, full image, or type
     * 2, video.
     */
    private void collectPendingExportMedia(AlarmMediaViewModel.MediaExportTracker exportData, AlertsExportMedia.ImageExportMode exportMode) {
        for (MediaRecord current : exportData.getAllMediaData()) {
            if (current instanceof MotionSnapshot) {
                MotionSnapshot image = (MotionSnapshot) current;
                // Night-vision images, and every image when the mode is not HIGH_RES, use the
                // small cached image; other images need the full file in public storage.
                if (exportMode != AlertsExportMedia.ImageExportMode.HIGH_RES || image.isNightVision()) {
                    File imageFile = CameraUtils.getMonAlarmImageSCacheFile(this, cameraId, current.getId());
                    if (!imageFile.exists()) {
                        // small image has not yet been downloaded
                        exportData.addToPending(new MediaFileJob(3, current));
                    }

                } else {
                    // high res image - it must be in the public files
                    CameraUtils.OutputUriPaths imageFilePublic = CameraUtils.findMonitorImagePublicFile(this, CameraUtils.getAlarmImageLFileName(image.getId()));
                    if (imageFilePublic == null) {
                        exportData.addToPending(new MediaFileJob(1, current));
                    }
                }

            } else if (current instanceof VideoMedia) {
                File videoFile = CameraUtils.getMonAlarmVideoCacheFile(this, cameraId, current.getId());
                if (!videoFile.exists()) {
                    exportData.addToPending(new MediaFileJob(2, current));
                }

            } else {
                Log2.rootTree.e("AlarmMedia must be instance of AlarmImageData or AlarmVideoData", new Object[]{});
            }
        }

        // Back on the main thread the fragment is opened and the missing files are requested.
        runOnUiThread(this::afterExportLocalFiles);
    }

    private void afterExportLocalFiles() {
        AlarmMediaViewModel.MediaExportTracker exportData = alertsViewModel.exportMediaHelper;
        // The export may have been cancelled while the files were checked.
        if (exportData == null) {
            return;
        }
        openExportFragment(); // open UI fragment

        // request the missing media files, the export starts when all of them are present
        List<MediaFileJob> pendingData = exportData.getPendingData();
        // With nothing missing the export work starts at once; otherwise each pending job is
        // requested and onIncomingMediaFile starts the work when the last one arrives.
        if (pendingData.isEmpty()) {
            afterExportAllDownloaded();

        } else {
            for (MediaFileJob item : pendingData) {
                onMediaFileRequest(item);
            }
        }
    }

    /**
     * Enqueues the export worker with the camera id, the media encoded as integers and the image
     * mode name, then follows its progress.
     */
    private void afterExportAllDownloaded() {
        AlarmMediaViewModel.MediaExportTracker exportData = alertsViewModel.exportMediaHelper;
        if (exportData == null) {
            return;
        }

        if (isExportFragmentAlive()) {
            // Progress phase 2 at 0 percent; phase 1 is used while files are still downloading.
            exportFragment.setProgress(2, 0);
        }

        try {
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AlertsExportMedia.class);
            // worker input data
            LinkedHashMap<String, Object> inputValues = new LinkedHashMap<>();
            inputValues.put("cz.renrotix.securitycamera.cameraId", cameraId);
            int[] mediaData = AlertsExportMedia.encodeMediaData(exportData.getAllMediaData());
            // The encoded ints are copied into an Integer[] before being put into the worker's
            // input map.
            Integer[] boxedMediaData = new Integer[mediaData.length];
            for (int i = 0; i < mediaData.length; i++) {
                boxedMediaData[i] = mediaData[i];
            }
            inputValues.put("mediaData", boxedMediaData);
            inputValues.put("exportImagesAs", exportData.getExportImagesAs().name());
            Data inputData = new Data.Builder().putAll(inputValues).build();
            builder.setInputData(inputData);
            // The exportMedia tag lets onCreate and cancelExportJob find this work; the tracker's
            // tag, added too, is also what onExportProgress compares to choose between a save
            // message and a share chooser.
            OneTimeWorkRequest workRequest = builder.addTag("exportMedia").addTag(exportData.getExportTag()).build();
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            workManager.enqueue(workRequest);
            observeExport(workManager, workRequest.getId());

        } catch (Exception e) {
            Log2.rootTree.e("Error starting media export batch: %s", e.getMessage());
            // An IllegalStateException, which WorkManager's Data raises when the input is too
            // large to serialize, is reported as error type 2; any other failure as type 3.
            if (e instanceof IllegalStateException) {
                onExportProcessError(2);
            } else {
                onExportProcessError(3);
            }
        }
    }

    /**
     * The observer is tied to this activity, so it ends with it; a recreated activity attaches
     * again through the reattach in onCreate.
     */
    private void observeExport(WorkManager workManager, UUID uuid) {
        Log2.rootTree.d("+++ now observing uuid=%s", uuid);
        workManager.getWorkInfoByIdLiveData(uuid).observe(this, this::onExportProgress);
    }

    /**
     * Ignored without a tracker, for example after cancellation or after an earlier result already
     * finished the export.
     */
    private void onExportProgress(WorkInfo workInfo) {
        if (workInfo == null || alertsViewModel == null
                || alertsViewModel.exportMediaHelper == null) {
            return;
        }
        WorkInfo.State state = workInfo.getState();
        Log2.rootTree.d("Export progress job state: %s", state.name());
        if (state == WorkInfo.State.SUCCEEDED) {
            Data outputData = workInfo.getOutputData();
            // A save builds its message from the image and video counts in the worker output: both
            // present names both directories, one present names its directory, and neither gives
            // an empty message.
            if ("exportMediaSave".equals(alertsViewModel.exportMediaHelper.getExportTag())) {
                int shareImagesCount = outputData.getInt("shareImagesCount", 0);
                int shareVideosCount = outputData.getInt("shareVideosCount", 0);
                String message;
                if (shareImagesCount > 0 && shareVideosCount > 0) {
                    message = getString(StringResources.mon_alarms_saved_2_toast,
                            Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES);
                } else if (shareImagesCount > 0) {
                    message = getString(StringResources.mon_alarms_saved_toast, Environment.DIRECTORY_PICTURES);
                } else if (shareVideosCount > 0) {
                    message = getString(StringResources.mon_alarms_saved_toast, Environment.DIRECTORY_MOVIES);
                } else {
                    message = "";
                }
                showSaveResult(message);

            } else {
                // Any other export tag shares the produced files; the worker output lists their
                // names, which are turned into URIs here.
                showShareChooser(AlertsExportMedia.getUrisForResultImages(this, cameraId, outputData.getStringArray("shareImageNames")),
                        AlertsExportMedia.getUrisForResultVideos(this, outputData.getStringArray("shareVideoNames")));
            }

        } else if (state == WorkInfo.State.CANCELLED) {
            // user clicked cancel

        } else if (state == WorkInfo.State.FAILED) {
            // FAILED reports error type 3; CANCELLED changes nothing here because cancelExportJob
            // already closed the fragment.
            onExportProcessError(3);

        } else {
            // Other states show the worker's exportProgress value, 0 when absent, in phase 2.
            int exportPercents = workInfo.getProgress().getInt("exportProgress", 0);
            if (isExportFragmentAlive()) {
                exportFragment.setProgress(2, exportPercents);
            }
        }
    }

    /**
     * Marks the export finished at 100 percent and lets the fragment close itself after 1000 ms.
     */
    private void onExportProcessDone() {
        alertsViewModel.exportMediaHelper = null;
        if (isExportFragmentAlive()) {
            exportFragment.setProgress(2, 100);
            exportFragment.closeAfter(1000);
        }
    }

    /**
     * Clears the tracker so later downloads and progress no longer touch this export, and shows
     * the error for 2000 ms.
     */
    private void onExportProcessError(int errorType) {
        alertsViewModel.exportMediaHelper = null;
        if (isExportFragmentAlive()) {
            exportFragment.setError(errorType);
            exportFragment.closeAfter(2000);
        }
    }

    /**
     * Offers all produced images and videos to other apps; with no files nothing is shown.
     */
    private void showShareChooser(ArrayList<Uri> images, ArrayList<Uri> videos) {
        if (images.isEmpty() && videos.isEmpty()) {
            return;
        }

        ArrayList<Uri> allFiles = new ArrayList<>(images.size() + videos.size());
        allFiles.addAll(images);
        allFiles.addAll(videos);

        Intent shareIntent = new Intent();
        final StringBuilder mimeTypes = new StringBuilder();
        // The type names image/jpeg, video/mp4 or both separated by a space, depending on which
        // lists have files.
        if (!images.isEmpty()) {
            mimeTypes.append("image/jpeg");
        }
        if (!videos.isEmpty()) {
            mimeTypes.append(" video/mp4"); // blank space will be trimmed
        }
        shareIntent.setType(mimeTypes.toString().trim());
        // The read grant applies to the URIs in the ClipData set below, which is why each URI is
        // also put there besides EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // One file uses ACTION_SEND with a single stream; more files use ACTION_SEND_MULTIPLE with
        // the whole list.
        if (allFiles.size() == 1) {
            Uri uri = allFiles.get(0);

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setClipData(ClipData.newRawUri("", uri));
            Log2.rootTree.d("Sharing 1 alarm: %s", uri);

        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allFiles);
            // The first URI creates the ClipData and the rest are appended as items.
            ClipData data = ClipData.newRawUri("", allFiles.get(0));
            for (int i = 1; i < allFiles.size(); i += 1) {
                Uri uri = allFiles.get(i);
                data.addItem(new ClipData.Item(uri));
            }
            shareIntent.setClipData(data);
            Log2.rootTree.d("Sharing " + allFiles.size() + " alarms");
        }

        // The export counts as done once the chooser is started, not when the user picks a target.
        startActivity(Intent.createChooser(shareIntent, getResources().getString(StringResources.mon_share)));
        onExportProcessDone();
    }

    /**
     * Reports a finished save: a long toast while the activity is resumed, otherwise a silent
     * notification with the fixed id 100, so a newer result replaces an older one.
     */
    private void showSaveResult(String message) {
        // toast when in foreground, notification otherwise
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted on the notif_channel_downloading channel, which has to exist on Android 8 and
            // later for the notification to appear.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notif_channel_downloading");
            builder.setSmallIcon(DrawableIds.ic_file_download_notif);
            builder.setContentTitle(getString(StringResources.notif_alarms_download_completed));
            builder.setContentText(message);
            builder.setSilent(true);
            notificationManager.notify(100, builder.build());
        }
        onExportProcessDone();
    }

    /**
     * An export fragment without a created view is treated as absent.
     */
    private boolean isExportFragmentAlive() {
        return exportFragment != null && exportFragment.isViewCreated();
    }

    /**
     * Adds the export fragment over the current content, reusing one attached under the tag; after
     * the state is saved nothing is added.
     */
    private void openExportFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        exportFragment = (AlertsExportFragment) fragmentManager.findFragmentByTag("FragmentAlertsExport");
        if (exportFragment == null) {
            exportFragment = AlertsExportFragment.create();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(ViewIds.alerts_fragment_container2, exportFragment, "FragmentAlertsExport");
            ft.commit();
        }
    }

    /**
     * Called by the export fragment; removal goes ahead even after the state is saved.
     */
    public void closeExportFragmentRequest() {
        Log2.rootTree.d("+++ request closeExportFragmentRequest", new Object[]{});
        closeExportFragment(true);
    }

    //======================================================================================================================
    // AdapterInterface
    //======================================================================================================================

    @Override
    public void onHeaderClick(DayHeader currentDay) {
        // The day header was clicked, it is either expanded now (load its alarms)
        // or collapsed (stop loading and remove its boxes)
        String currentDayId = currentDay.getDayData().getId();

        // Expanding resets the counter and sets the scroll to this header before attaching, so the
        // first alarms result can schedule it; collapsing stops the query and removes the day's
        // boxes.
        if (currentDay.isExpanded()) {
            listenersCounter = 0;
            afterListeners = () -> scrollToOpenedHeader(currentDayId);
            attachAlarmsListener(currentDay);
        } else {
            detachAlarmsListener(currentDay);
        }
    }

    /**
     * Clearing afterListeners stops later alarm results of the day from scrolling again.
     */
    private void scrollToOpenedHeader(String dayId) {
        if (isNormalFragmentAlive()) {
            normalFragment.scrollToHeader(dayId);
        }
        afterListeners = null;
    }

    /**
     * Opens the matching preview; for an ImageBox it may also show tip 4 when no export is
     * visible, activityTipRequest for group 2 returns 0, tip 4 is unconfirmed, the camera is on
     * and online, and the selected image is not night vision and has no full file in public
     * storage.
     */
    @Override
    public void onPreviewClick(AlertsGroup adapterItem) {
        if (adapterItem instanceof ImageBox) {
            ImageBox box = (ImageBox) adapterItem;
            openImagesPreviewFragment(box);

            // determine if we want image preview tips
            if (!isExportFragmentAlive() && HelpTipsManager.activityTipRequest(this, 2) == 0) {
                if (HelpTipsManager.isTipConfirmed(this, 4) == 0 && cameraData.isOnAndOnline()) {
                    MotionSnapshot alarm = (MotionSnapshot) box.getAlarmsData().get(box.alertPosition);
                    if (!alarm.isNightVision()) {
                        CameraUtils.OutputUriPaths imageFileMon = CameraUtils.findMonitorImagePublicFile(this, CameraUtils.getAlarmImageLFileName(alarm.getId()));
                        if (imageFileMon == null) {
                            showPreviewTip(new int[]{4});
                        }
                    }
                }
            }

        } else if (adapterItem instanceof AlarmTimeline) {
            openVideosPreviewFragment((AlarmTimeline) adapterItem);
        }
    }

    /**
     * Rebuilds the boxes of each expanded day, one day per posted message: the first after 1 ms,
     * then 51 ms, 101 ms and so on; collapsed days only lose their backed-up positions.
     */
    @Override
    public void onResetGroupingRequest(String dayId) {
        Handler handler = new Handler();
        int delay = 1;
        for (int i = 0; i < data.size(); i++) {
            NamedItem adapterItem = data.get(i);
            if (adapterItem instanceof DayHeader) {
                DayHeader adapterDay = (DayHeader) adapterItem;
                if (adapterDay.isExpanded()) {
                    // reload the expanded days one by one
                    handler.postDelayed(() -> reattachAlarmsListener(adapterDay), delay);
                    delay += 50;
                } else {
                    adapterDay.cleanBckPositions();
                }
            }
        }
    }

    /**
     * The detach removes the boxes while backing up marks and positions, and the new query
     * rebuilds boxes that use them.
     */
    private void reattachAlarmsListener(DayHeader day) {
        detachAlarmsListener(day);
        attachAlarmsListener(day);
    }

    /**
     * After the preview deleted its last alarm, the list is shown again and told which alarm went
     * away.
     */
    @Override
    public void onDeletedLastAlarm(AlarmBackupManager deletedAlarm) {
        openNormalFragment();
        normalFragment.afterDeleteLastInPreview(deletedAlarm);
    }

    /**
     * Show tips about how to use preview features.
     */
    private void showPreviewTip(int[] tipsToShow) {
        // Tip group 2; unlike showAlertsTip it does not call setSystemBarAlertsHelp.
        tips2 = new HelpTipsManager(this, 2, tipsToShow);
    }

    /**
     * Unboxes the list and shows it as tip group 1.
     */
    private void showAlertsTip(List<Integer> tipsToShow) {
        int[] tips = new int[tipsToShow.size()];
        for (int i = 0; i < tipsToShow.size(); i++) {
            tips[i] = tipsToShow.get(i).intValue();
        }
        showAlertsTip(tips);
    }

    private void showAlertsTip(int[] tipsToShow) {
        setSystemBarAlertsHelp(true);
        tips2 = new HelpTipsManager(this, 1, tipsToShow);
    }

    /**
     * Closes the current tip; setSystemBarAlertsHelp(false) is called only for group 1, matching
     * showAlertsTip.
     */
    private void closeTip() {
        if (tips2 == null) {
            return;
        }
        if (tips2.getTipsGroup() == 1) {
            setSystemBarAlertsHelp(false);
        }
        tips2.close(this);
        tips2 = null;
    }

    private void setSystemBarAlertsHelp(boolean uiState) {
    }

    /**
     * True only for group 1 tips; preview tips do not count.
     */
    @Override
    public boolean isShowingTip() {
        return tips2 != null && tips2.getTipsGroup() == 1;
    }

    /**
     * Stores the sequence as confirmed before closing it, so later isTipConfirmed checks skip it.
     */
    @Override
    public void onTipDoneClick() {
        if (tips2 == null) {
            return;
        }
        tips2.storeConfirmed(this);
        closeTip();
    }

    @Override
    public void onTipNextClick() {
        if (tips2 != null) {
            tips2.showNext(this);
        }
    }

    @Override
    public void onTipPrevClick() {
        if (tips2 != null) {
            tips2.showPrev(this);
        }
    }

    @Override
    public BaseCameraSettings normalFragmentRequestCameraData() {
        return cameraData;
    }

    @Override
    public int onGetGridColumnsRequest() {
        return gridColumns;
    }

    /**
     * Returns the shared list itself, so the fragment's adapter sees each change made here and
     * relies on the notify call that follows it.
     */
    @Override
    public List<NamedItem> normalFragmentRequestData() {
        return data;
    }

    @Override
    public void normalFragmentCloseRequest() {
        finish();
    }

    public int getGridColumnsCount() {
        return gridColumns;
    }

    public MediaFileRequester getMediaFileRequester() {
        return mediaFileRequester;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public boolean isRtcDataConnected() {
        return alertsViewModel.isRtcConnected();
    }

    public String getPlaySpeedImagesText() {
        return playSpeedImagesText;
    }

    public int getPlaySpeedImagesValue() {
        return playSpeedImagesValue;
    }

    public String getPlaySpeedVideoText() {
        return playSpeedVideoText;
    }

    public float getPlaySpeedVideoValue() {
        return playSpeedVideoValue;
    }

    public void setPlaySpeedImages(int index) {
        setPlaySpeedImages(getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE), index);
    }

    public void setPlaySpeedVideo(int index) {
        setPlaySpeedVideo(getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE), index);
    }

    /**
     * Takes the text and the value at the same index of two resource arrays; an index outside
     * either array changes and stores nothing.
     */
    private void setPlaySpeedImages(SharedPreferences prefs, int index) {
        String[] speedTexts = getResources().getStringArray(R.array.mon_alarms_speed_image_items);
        int[] speedValues = getResources().getIntArray(R.array.mon_alarms_speed_image_keys);
        if (index >= 0 && index < speedTexts.length && index < speedValues.length) {
            playSpeedImagesValue = speedValues[index];
            playSpeedImagesText = speedTexts[index];
            prefs.edit().putInt("speedImagesValue", playSpeedImagesValue)
                    .putString("speedImagesText", playSpeedImagesText).apply();
        }
    }

    private void setPlaySpeedVideo(SharedPreferences prefs, int index) {
        String[] speedTexts = getResources().getStringArray(R.array.mon_alarms_speed_video_items);
        int[] speedValues = getResources().getIntArray(R.array.mon_alarms_speed_video_keys);
        if (index >= 0 && index < speedTexts.length && index < speedValues.length) {
            // stored in percents
            playSpeedVideoValue = speedValues[index] / 100.0F;
            playSpeedVideoText = speedTexts[index];
            // The percentage is stored, not the divided value, matching the read in onCreate.
            prefs.edit().putInt("speedVideoValue", speedValues[index]).putString("speedVideoText", playSpeedVideoText)
                    .apply();
        }
    }

    /**
     * Both fragments detach a day by id through the same helper.
     */
    @Override
    public void onNormalRemoveHeaderListenerRequest(String headerId) {
        detachAlarmsListener(headerId);
    }

    @Override
    public void onPreviewRemoveHeaderListenerRequest(String headerId) {
        detachAlarmsListener(headerId);
    }

    /**
     * Id-based version of detachAlarmsListener(DayHeader): the query stops even when the header is
     * no longer in the list, and the loading marker is cleared only when it is found.
     */
    private void detachAlarmsListener(String currentDayId) {
        Log2.rootTree.d("Detaching alarms listener by ID", new Object[]{});
        // Stop listening for alarms inside this day
        alertsViewModel.stopListeningAlarms(currentDayId);
        int dayPosition = findHeaderPosition(currentDayId);
        if (dayPosition >= 0) {
            DayHeader currentDay = (DayHeader) data.get(dayPosition);
            currentDay.setLoading(false);
            // Notify adapter about unloading from this day
            if (isNormalFragmentAlive()) {
                normalFragment.notifyItemChanged(dayPosition);
            }
        }
        // Remove alert boxes inside this day from adapter
        removeAdapterBoxes(currentDayId);
    }

    @Override
    public BaseCameraSettings onPreviewRequestCameraData() {
        return cameraData;
    }

    @Override
    public List<NamedItem> onPreviewRequestData() {
        return data;
    }

    @Override
    public void onPreviewCloseRequest() {
        openNormalFragment();
    }

    /**
     * The decor listener is set while a preview is resumed and removed when it pauses, so leaving
     * immersive mode on a bar reveal applies to the preview only.
     */
    @Override
    public void onPreviewResumed() {
        setDecorsListener();
    }

    @Override
    public void onPreviewPaused() {
        unsetDecorsListener();
    }

    @Override
    public void onPreviewSystemBarsRequest() {
        setSystemBarsPreview();
    }

    @Override
    public void onNormalSystemBarsRequest() {
        setSystemBarsNormal();
    }

    /**
     * The list uses opaque bars, a visible action bar and bar text chosen from night mode.
     */
    private void setSystemBarsNormal() {
        setSystemBarsImmersive(false);
        CameraUtils.setSystemBarsTranslucent(getWindow(), false);
        CameraUtils.setSystemBarsLightText(getWindow(), CameraUtils.isNightMode(this));
    }

    /**
     * Immersive mode hides the action bar together with the system bars, and a preview with a view
     * is told so it can adjust.
     */
    private void setSystemBarsImmersive(boolean isEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if (isEnabled) {
            if (actionBar != null) {
                actionBar.hide();
            }
            CameraUtils.setScreenImmersive(getWindow(), true);
        } else {
            CameraUtils.setScreenImmersive(getWindow(), false);
            if (actionBar != null) {
                actionBar.show();
            }
        }
        if (isPreviewAlive()) {
            previewFragment.setImmersive(isEnabled);
        }
    }

    /**
     * The preview leaves immersive mode and uses translucent bars.
     */
    private void setSystemBarsPreview() {
        setSystemBarsImmersive(false);
        CameraUtils.setSystemBarsTranslucent(getWindow(), true);
        // In Preview mode, we always want light controls (time & battery), ignore NightTheme
        CameraUtils.setSystemBarsLightText(getWindow(), true);
    }

    @Override
    public void onImmersiveSystemBarsRequest(boolean isEnabled) {
        setSystemBarsImmersive(isEnabled);
    }

    /**
     * Android 11 (API 30) and later report bar visibility through window insets; older versions
     * through the system UI visibility flags.
     */
    private void setDecorsListener() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener(this::applyDecorInsets);
            return;
        }
        decorView.setOnSystemUiVisibilityChangeListener(this::handleSystemUiFlags);
    }

    private void unsetDecorsListener() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.getDecorView().setOnApplyWindowInsetsListener(null);
            return;
        }
        window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Called on older Android whenever the system UI flags change.
     */
    private void handleSystemUiFlags(int systemUiVisibility) {
        // navigation bar still hidden - nothing to do
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            return;
        }
        // system bars shown again - leave immersive mode
        setSystemBarsImmersive(false);
    }

    private WindowInsets applyDecorInsets(View decorView, WindowInsets insets) {
        // The decor view's own inset handling runs first and its result is returned, so adding
        // this listener does not change the insets the views receive.
        WindowInsets defaultInsets = decorView.onApplyWindowInsets(insets);
        // system bars shown again - leave immersive mode
        if (defaultInsets.isVisible(WindowInsets.Type.statusBars() |
                WindowInsets.Type.navigationBars())) {
            setSystemBarsImmersive(false);
        }
        return defaultInsets;
    }

    /**
     * Maps the view model's connection stages 1 to 4 onto the list's progress values 13, 51, 88
     * and 100; any other value shows 0. Ignored while the list has no view.
     */
    public void onRtcConnectionProgress(Integer progress) {
        if (isNormalFragmentAlive()) {
            switch (progress) {
                case 1:
                    normalFragment.setRtcConnectionProgress(13);
                    break;
                case 2:
                    normalFragment.setRtcConnectionProgress(51);
                    break;
                case 3:
                    normalFragment.setRtcConnectionProgress(88);
                    break;
                case 4:
                    normalFragment.setRtcConnectionProgress(100);
                    break;
                default:
                    normalFragment.setRtcConnectionProgress(0);
                    break;
            }
        }
    }

    /**
     * A fragment counts as alive only once its view exists; the adapter notifications are guarded
     * by this.
     */
    private boolean isNormalFragmentAlive() {
        return normalFragment != null && normalFragment.isViewCreated();
    }

    private boolean isPreviewAlive() {
        return previewFragment != null && previewFragment.isViewCreated();
    }

    /**
     * The preview's class decides which kind of box changes and media files it receives.
     */
    private boolean isVideosPreviewAlive() {
        return isPreviewAlive() && (previewFragment instanceof VideosPreviewFragment);
    }

    private boolean isImagesPreviewAlive() {
        return isPreviewAlive() && (previewFragment instanceof ImagesPreviewFragment);
    }

    //======================================================================================================================
    // Days
    //======================================================================================================================

    private void onDaysListener(AlarmMediaViewModel.DaysResult result) {
        // Applies day changes to the headers: ADDED inserts a header at its sorted place unless it
        // exists, MODIFIED updates the alarm count, REMOVED detaches the day and removes its
        // header; then it may expand today's header and pick first-time tips.
        Log2.rootTree.d("Day listener event from %1$s, changed documents: %2$d",
                result.source.name(), result.alarmDaysLiveData.size());
        // keep record of removed days to clean their cached media
        List<String> removedTimestamps = new ArrayList<>();

        for (TypedMediaSummary alarm : result.alarmDaysLiveData) {
            // The position is looked up for each change just before it is applied, so later
            // changes of the same batch see earlier inserts and removals.
            int dayPosition = findHeaderPosition(alarm.getId());
            switch (alarm.getType()) {
                case ADDED:
                    if (dayPosition < 0) {
                        Log2.rootTree.d("Adding day " + alarm.getId() + " -> count " + alarm.getCount());
                        DayHeader dayData = new DayHeader(alarm);
                        // Turns the miss into the insertion point, for example -1 gives 0, the top
                        // of the list.
                        dayPosition = -1 * dayPosition - 1;
                        data.add(dayPosition, dayData);
                        // Ensure that adapter knows about this data change
                        if (isNormalFragmentAlive()) {
                            normalFragment.notifyItemInserted(dayPosition);
                        }
                    }
                    break;

                case MODIFIED:
                    if (dayPosition >= 0) {
                        int count = alarm.getCount();
                        DayHeader dayData = (DayHeader) data.get(dayPosition);
                        // Only a changed count redraws the header.
                        if (count != dayData.getDayData().getCount()) {
                            dayData.getDayData().setCount(count);
                            Log2.rootTree.d("Day modified " + alarm.getId() + " -> count " + count);
                            // Ensure that adapter knows about this data change
                            if (isNormalFragmentAlive()) {
                                normalFragment.notifyItemChanged(dayPosition);
                            }
                        }
                    }
                    break;

                case REMOVED:
                    Log2.rootTree.d("Removing day " + alarm.getId() + " at pos " + dayPosition);
                    if (dayPosition >= 0) {
                        DayHeader dayData = (DayHeader) data.get(dayPosition);
                        // Detaching first removes the day's boxes, so the header removed next is
                        // the last item of that day.
                        detachAlarmsListener(dayData);
                        data.remove(dayPosition);
                        if (isNormalFragmentAlive()) {
                            normalFragment.notifyItemRemoved(dayPosition);
                        }
                    }
                    // The id is queued for cache cleanup even when the header was not in the list.
                    removedTimestamps.add(alarm.getId());
                    break;
            }
        }

        // clean removed days
        if (!removedTimestamps.isEmpty()) {
            deleteCachedMedia("cz.renrotix.securitycamera.daysTimeStamps", removedTimestamps);
        }

        // initial: select to open first day automatically
        if (!initialDayOpened && !data.isEmpty()) {
            // Runs until some day has been opened: only a top header for today is expanded and its
            // alarms loaded; otherwise later day results check again.
            DayHeader dayData = (DayHeader) data.get(0);
            if (dayData.isToday()) {
                Log2.rootTree.d("+++ opening top day", new Object[]{});
                dayData.setExpanded(true);
                attachAlarmsListener(dayData);
            }

            if (isNormalFragmentAlive()) {
                normalFragment.scrollToPosition(0);

                // days present - show tips to users who see alerts for the first time
                // tips are not shown when export fragment present
                if (checkForAlertsTips) {
                    // The tips check runs at most once per onStart.
                    checkForAlertsTips = false;
                    List<Integer> remainingTips = new ArrayList<>();
                    if (!isExportFragmentAlive()) {
                        // Tip choice: with tip 3 unconfirmed, today gets 3 then 2 and other days 3
                        // alone; with 3 confirmed but 2 not, only today gets 2 then 3; tip 6 is
                        // added whenever it is unconfirmed. No tips marks group 1 as prepared
                        // instead of showing anything.
                        if (HelpTipsManager.activityTipRequest(this, 1) == 0) {
                            if (HelpTipsManager.isTipConfirmed(this, 3) == 0) {
                                if (dayData.isToday()) {
                                    remainingTips.add(3);
                                    remainingTips.add(2);
                                } else {
                                    remainingTips.add(3);
                                }
                            } else if (HelpTipsManager.isTipConfirmed(this, 2) == 0) {
                                if (dayData.isToday()) {
                                    remainingTips.add(2);
                                    remainingTips.add(3);
                                }
                            }
                            // tip 6 is shown independently on 3 & 2
                            if (HelpTipsManager.isTipConfirmed(this, 6) == 0) {
                                remainingTips.add(6);
                            }

                            if (remainingTips.isEmpty()) {
                                HelpTipsManager.setActivityTipPrepared(this, 1);
                            } else {
                                showAlertsTip(remainingTips);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Enqueues cache cleanup work for this camera, with the ids under the given key, in batches of
     * 500; for example 1200 ids make three requests of 500, 500 and 200. An exception stops the
     * remaining batches and is only logged.
     */
    private void deleteCachedMedia(String listType, List<String> removedTimestamps) {
        try {
            // break timestamps to smaller batches
            final int BATCH_SIZE = 500;
            int start = 0;
            while (start < removedTimestamps.size()) {
                int end = Math.min(start + BATCH_SIZE, removedTimestamps.size());
                String[] timestampsToRemove = removedTimestamps.subList(start, end).toArray(new String[0]);
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MonitorWorker.class);
                // worker input data
                LinkedHashMap<String, Object> inputValues = new LinkedHashMap<>();
                inputValues.put("cz.renrotix.securitycamera.cameraId", cameraId);
                inputValues.put(listType, timestampsToRemove);
                inputValues.put("cz.renrotix.securitycamera.workerManagerTag", "deleteCachedMedia");
                Data inputData = new Data.Builder().putAll(inputValues).build();
                builder.setInputData(inputData);
                OneTimeWorkRequest workRequest = builder.build();
                WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);

                start = end; // enqueue next batch
            }
        } catch (Exception e) {
            Log2.rootTree.e(e, "Error starting delete cached videos batch: %s", e.getMessage());
        }
    }

    //======================================================================================================================
    // Media loading (images, videos)
    //======================================================================================================================

    private void onIncomingMediaFile(List<MediaFileResult> items) {
        // Handles finished downloads: each result completes the waiting tasks, sets the alarm's
        // error flag, goes to the preview or list that shows that media type, and moves an export
        // waiting for it forward.
        List<MediaFileResult> copy = new ArrayList<>(items.size());
        // the list is filled from another thread
        synchronized (items) {
            // The list is filled from another thread, so it is copied and emptied under its lock;
            // each result is then handled once, outside the lock.
            Log2.rootTree.d("+++ onIncomingMediaFile count=%d", items.size());
            copy.addAll(items);
            items.clear();
        }

        for (MediaFileResult item : copy) {
            Log2.rootTree.d("+++ onIncomingMediaFile type=%1$d, alarmId=%2$s, success=%3$s",
                    item.job().fileType(),
                    item.job().alarmMediaData().getId(),
                    item.success());

            final MediaFileJob job = item.job();
            String alarmId = job.alarmMediaData().getId();
            int fileType = job.fileType();
            // The error flag lives on the record, so a later successful download of the same alarm
            // clears it.
            job.alarmMediaData().mediaError = !item.success();

            if (item.success()) {
                // All tasks waiting for this alarm id are completed first.
                pendingMediaAlarmTasks.removeFilesAsSuccess(this, alarmId, cameraId, fileType);

                // Type 3 goes to the images preview if one is shown, otherwise to the list; type 2
                // likewise goes to the videos preview or the list.
                if (fileType == 3) {
                    Log2.rootTree.d("+++ onIncomingMediaFile FILE_TYPE_SMALL_ALARM_IMAGE %s", alarmId);
                    // small image preview loaded
                    if (isImagesPreviewAlive()) {
                        previewFragment.onIncomingMediaFile(fileType, alarmId);
                    } else if (isNormalFragmentAlive()) {
                        normalFragment.onIncomingMediaFile(fileType, alarmId);
                    }

                } else if (fileType == 2) {
                    Log2.rootTree.d("+++ onIncomingMediaFile FILE_TYPE_ALARM_VIDEO %s", alarmId);
                    // video loaded
                    if (isVideosPreviewAlive()) {
                        previewFragment.onIncomingMediaFile(fileType, alarmId);
                    } else if (isNormalFragmentAlive()) {
                        normalFragment.onIncomingMediaFile(fileType, alarmId);
                    }

                } else if (fileType == 1) {
                    Log2.rootTree.d("+++ onIncomingMediaFile FILE_TYPE_FULL_ALARM_IMAGE %s", alarmId);
                    // full resolution image loaded
                    if (isImagesPreviewAlive()) {
                        previewFragment.onIncomingMediaFile(fileType, alarmId);
                    }

                    // The downloaded-image toast appears only when an export tracker exists and
                    // this job is not one of its pending jobs.
                    AlarmMediaViewModel.MediaExportTracker exportData = alertsViewModel.exportMediaHelper;
                    if (exportData != null && !exportData.isInPending(job)) {
                        Toast.makeText(this, getString(StringResources.toast_img_downloaded), Toast.LENGTH_SHORT).show();
                    }
                }

                AlarmMediaViewModel.MediaExportTracker exportData = alertsViewModel.exportMediaHelper;
                if (exportData != null) {
                    // removeFromPendingIsEmpty drops this job from the export's pending set and
                    // tells whether it was the last; then the export work starts, otherwise
                    // progress phase 1 shows the percentage done.
                    if (exportData.removeFromPendingIsEmpty(job)) {
                        afterExportAllDownloaded();
                    } else {
                        // other files are pending, show the progress
                        if (isExportFragmentAlive()) {
                            exportFragment.setProgress(1,
                                    alertsViewModel.exportMediaHelper.getPendingPercentDone());
                        }
                    }
                }

            } else {
                // Waiting tasks fail with an SCException; small image and video errors go to the
                // preview or list like successes, while a full image error goes to the images
                // preview found by tag.
                pendingMediaAlarmTasks.removeFilesAsException(alarmId,
                        new SCException("Media file not downloaded due to an error"));
                if (fileType == 3) {
                    Log2.rootTree.d("+++ onMediaFileError FILE_TYPE_SMALL_ALARM_IMAGE %s", alarmId);
                    if (isImagesPreviewAlive()) {
                        previewFragment.onMediaFileError(fileType, alarmId);
                    } else if (isNormalFragmentAlive()) {
                        normalFragment.onMediaFileError(fileType, alarmId);
                    }
                } else if (fileType == 2) {
                    if (isVideosPreviewAlive()) {
                        previewFragment.onMediaFileError(fileType, alarmId);
                    } else if (isNormalFragmentAlive()) {
                        normalFragment.onMediaFileError(fileType, alarmId);
                    }
                } else if (fileType == 1) {
                    ImagesPreviewFragment ip = getPreviewImagesFragment();
                    if (ip != null) {
                        ip.fullAlarmImageError(alarmId);
                    }
                }

                AlarmMediaViewModel.MediaExportTracker exportData = alertsViewModel.exportMediaHelper;
                // A failed file the export was waiting for ends the export with error type 1.
                if (exportData != null && exportData.isInPending(job)) {
                    onExportProcessError(1);
                }
            }
        }
    }

    /**
     * Found by tag, so it is returned even when previewFragment is null or refers to another
     * fragment.
     */
    private ImagesPreviewFragment getPreviewImagesFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (ImagesPreviewFragment) fm.findFragmentByTag("FragmentAlertsImagesPreview");
    }

    //======================================================================================================================
    // Pending media requests
    //======================================================================================================================

    /**
     * Tasks waiting for downloaded media files, keyed by alarm time stamp.
     */
    public static class PendingMediaQueue {
        /**
         * Waiting requests in arrival order; the same time stamp appears several times when an
         * alarm was requested more than once.
         */
        private final List<PendingRequest> queue = new ArrayList<>();

        private PendingMediaQueue() {
        }

        /**
         * Each method synchronizes on the queue, so requests added from any thread and completions
         * on the main thread do not race on the list.
         */
        private synchronized void add(String timeStamp, TaskCompletionSource<File> taskSource) {
            queue.add(new PendingRequest(timeStamp, taskSource));
        }

        /**
         * Fails and removes every request for the time stamp; other requests stay queued.
         */
        private synchronized void removeFilesAsException(String timeStamp, Exception exception) {
            Iterator<PendingRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                PendingRequest request = iterator.next();
                if (request.timeStamp().equals(timeStamp)) {
                    request.taskSource().setException(exception);
                    iterator.remove();
                }
            }
        }

        /**
         * Removes every request for the time stamp, whatever file it asked for, and completes them
         * with the cache file for fileType: 3 gives the small image file and 2 the video file.
         */
        private synchronized void removeFilesAsSuccess(Context context, String timeStamp, String cameraId, int fileType) {
            Iterator<PendingRequest> iterator = queue.iterator();
            List<PendingRequest> finished = new ArrayList<>();
            while (iterator.hasNext()) {
                PendingRequest request = iterator.next();
                if (request.timeStamp().equals(timeStamp)) {
                    finished.add(request);
                    iterator.remove();
                }
            }
            // Results are set after the loop, still holding the lock.
            if (!finished.isEmpty()) {
                File mediaFile;
                if (fileType == 3) {
                    mediaFile = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, timeStamp);
                } else if (fileType == 2) {
                    mediaFile = CameraUtils.getMonAlarmVideoCacheFile(context, cameraId, timeStamp);
                } else {
                    mediaFile = null;
                }
                if (mediaFile != null) {
                    for (PendingRequest request : finished) {
                        request.taskSource().setResult(mediaFile);
                    }
                }
            }
        }

        /**
         * One waiting task and the alarm time stamp it waits for.
         */
        public record PendingRequest(String timeStamp, TaskCompletionSource<File> taskSource) {
        }
    }

    /**
     * Export request: counts of images and videos plus the media records; onExportMediaRequest
     * reads only the records.
     */
    public record AlarmsEvent(int imagesCount, int videosCount, List<MediaRecord> alarmsMediaData) {
    }

    /**
     * A download request: fileType 1, 2 or 3, logged as full image, video and small image, and the
     * alarm record it belongs to.
     */
    public record MediaFileJob(int fileType, MediaRecord alarmMediaData) {
    }

    /**
     * Outcome of one download, delivered in batches to onIncomingMediaFile.
     */
    public record MediaFileResult(MediaFileJob job, boolean success) {
    }

}
