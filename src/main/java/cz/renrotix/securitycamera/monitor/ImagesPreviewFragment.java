/*
 * Shows one box of alarm snapshots as a swipeable full-screen pager. It has a toolbar showing the
 * time and a counter, a position slider, timed playback, and buttons to share, save and delete.
 * The selected index lives in previewedBox.alertPosition. Swipes, the slider, playback and
 * programmatic jumps all write it and then refresh the slider and toolbar text. When a page
 * settles, a full-resolution copy found in public storage is decoded on a worker thread, and it is
 * swapped back to the small image when the page changes or playback starts. Image arrivals and
 * failures come in as local broadcasts and listener callbacks keyed by alarm timestamp, and share,
 * save and delete choices go through list dialogs whose keys are ExportMode names.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.StringResources;
import unnamed.ViewIds;
import cz.renrotix.securitycamera.R;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.utils.RotateLayout;
import cz.renrotix.securitycamera.utils.SmoothSeekBar;
import cz.renrotix.securitycamera.utils.TouchImageView;
import cz.renrotix.securitycamera.utils.ViewPagerCustomDuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BoxEventListener;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;
import androidx.exifinterface.media.ExifInterface;
import unnamed.AlarmsChangeListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import unnamed.PermissionUtils;
import unnamed.CameraUtils;
import unnamed.Log2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.math.MathUtils;
import unnamed.BatteryInfo;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import unnamed.DrawableIds;
import unnamed.BasicListDialog;
import unnamed.InfoDialog;
import unnamed.AnimationFinishedCallback;
import cz.renrotix.securitycamera.monitor.ImageBox;
import androidx.core.app.ActivityCompat;
import unnamed.SmoothSeekBarListener;

/**
 * Acts as the slider listener, so drags drive the pager, and as the box event listener, so the
 * adapter and data layer can report loaded images, zoom, taps and list changes back to this
 * preview.
 */
public class ImagesPreviewFragment extends BaseAlertPreviewFragment implements AlarmsChangeListener, SmoothSeekBarListener, BoxEventListener {

    /**
     * Guards registerReceiver and unregisterReceiver, so the receiver is added at most once per
     * resume and removed only when it was added.
     */
    private boolean isReceiverRegistered = false;

    private ViewPagerCustomDuration viewPager;
    private TextView toolbarTime;
    private TextView toolbarCounter;
    private ImageButton shareButton;
    private ImageButton saveButton;
    private ImageButton playButton;
    private ImageButton deleteButton;
    private SmoothSeekBar slider;
    private TextView speedButton;
    private CoordinatorLayout coordinator;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause with
     * LocalBroadcastManager.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The box being previewed; its alertPosition is the shared current index that every navigation
     * path reads and writes.
     */
    private ImageBox previewedBox;
    /**
     * The box's alarm data typed as snapshots; index i here is page i in the pager and value i on
     * the slider.
     */
    private List<MotionSnapshot> alarmsImagesList;
    /**
     * Kept as a field so afterDeleteAnim can add it back after clearOnPageChangeListeners has
     * dropped every listener during a removal animation.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private AlarmPagerAdapter pagerAdapter;

    /**
     * True while gotoNextAlarm is scheduled on the handler; large-image loading is suppressed
     * while it is set.
     */
    private boolean playing;
    /**
     * True from the first user-driven slider change until the touch ends; large-image loading is
     * suppressed during the drag.
     */
    private boolean sliding;
    /**
     * Delay in milliseconds between playback steps, read from the activity and refreshed whenever
     * a speed is picked.
     */
    private int playSpeedValue;
    /**
     * Mirrors the last onZoomed report; gotoImage uses it to reset zoom and re-enable paging
     * before jumping.
     */
    private boolean isZoomed;
    /**
     * Set after a decoded large bitmap is posted for display and cleared when the small image is
     * reloaded. It also decides whether sharing the current image uses the high-res or the low-res
     * mode.
     */
    private boolean isShowingLargeImage;

    private AnimatedVectorDrawableCompat animatedSavingDrawable;
    /**
     * True while the download icon should keep looping; onSavingAnimationTick restarts the
     * drawable only while this is set.
     */
    private boolean savingAnimating;
    /**
     * A single Runnable instance, so every animation end posts the same tick.
     */
    private final Runnable downloadAnimStart = this::onSavingAnimationTick;
    private final View.OnClickListener onShareBtnClicked = this::onShareClicked;
    private final View.OnClickListener onSaveBtnClicked = this::onSaveClicked;
    private final View.OnClickListener onDeleteBtnClicked = this::onDeleteClicked;

    /**
     * Packs the camera, owner, shared flag and box id into the fragment arguments; boxId is the
     * key onCreate reads to find the previewed box.
     */
    public static ImagesPreviewFragment create(String cameraId, String ownerId, boolean isShared, String boxId) {
        ImagesPreviewFragment fragment = new ImagesPreviewFragment();
        Bundle args = new Bundle();
        args.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        args.putString("cz.renrotix.securitycamera.ownerId", ownerId);
        args.putBoolean("cz.renrotix.securitycamera.cameraIsShared", isShared);
        args.putString("boxId", boxId);
        fragment.setArguments(args);
        return fragment;
    }


    /* Lifecycle events */

    @Override
    public void onAttach(Context context) {
        Log2.rootTree.d("onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate");
        Bundle args = getArguments();
        // Without arguments there is no box id to look up, so the preview closes itself at once.
        if (args == null) {
            Log2.rootTree.e("Cannot start preview, arguments are null");
            closeSelf();
            return;
        }

        // try to find previewed Box
        previewedBox = null;
        super.onCreate(savedInstanceState);
        // The box is accepted only when findAdapterBox returns a non-negative index and the item
        // at that index in the inherited data list is an ImageBox.
        if (data != null) {
            String boxId = args.getString("boxId");
            int pos = findAdapterBox(boxId);
            if (pos >= 0 && data.get(pos) instanceof ImageBox) {
                previewedBox = (ImageBox) data.get(pos);
            }
        }
        if (previewedBox == null) {
            Log2.rootTree.e("Preview box is not images box");
            closeSelf();
            return;
        }
        // A raw-type double cast that types the box's alarm list as snapshots; no elements are
        // converted here.
        alarmsImagesList = (List<MotionSnapshot>) (List) previewedBox.getAlarmsData();

        // Handles only the two full-image actions, and only when the camera id extra equals this
        // preview's camera id; the timestamp extra names the alarm.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log2.rootTree.d("Broadcasting received: %s", intent.getAction());
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("cz.renrotix.securitycamera.broadcastFullAlarmImage")) {
                        if (cameraId.equals(intent.getStringExtra("cz.renrotix.securitycamera.cameraId"))) {
                            ImagesPreviewFragment.this.fullAlarmImageReady(intent.getStringExtra("cz.renrotix.securitycamera.timeStamp"));
                        }
                    } else if (action.equals("cz.renrotix.securitycamera.broadcastFullAlarmImageError")) {
                        if (cameraId.equals(intent.getStringExtra("cz.renrotix.securitycamera.cameraId"))) {
                            ImagesPreviewFragment.this.fullAlarmImageError(intent.getStringExtra("cz.renrotix.securitycamera.timeStamp"));
                        }
                    }
                }
            }
        };

        // Routes both user swipes and programmatic page changes into onPageChanged.
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log2.rootTree.d("+++ onPageSelected, position: %d", position);
                onPageChanged(position);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutRes.fragment_images_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreate closes the fragment when no box was found; in that case no views are wired up.
        if (previewedBox == null) return;

        MaterialToolbar toolbar = view.findViewById(ViewIds.alerts_preview_images_toolbar);
        controlsLayout = view.findViewById(ViewIds.alert_preview_controls2);

        // System bar and cutout insets are applied by hand; see applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyWindowInsets(toolbar, v, insets));

        mActivity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::handleBackClick);
        topShadow = view.findViewById(ViewIds.alert_preview_topshadow2);
        bottomShadow = view.findViewById(ViewIds.alert_preview_bottomshadow2);

        viewPager = view.findViewById(ViewIds.alert_preview_viewpager2);
        shareButton = view.findViewById(ViewIds.preview_btn_share2);
        saveButton = view.findViewById(ViewIds.preview_btn_download2);
        playButton = view.findViewById(ViewIds.preview_btn_play2);
        deleteButton = view.findViewById(ViewIds.preview_btn_delete2);
        speedButton = view.findViewById(ViewIds.preview_btn_speed2);
        slider = view.findViewById(ViewIds.preview_slider2);
        coordinator = view.findViewById(ViewIds.preview_coordinator2);
        toolbarTime = view.findViewById(ViewIds.toolbar_preview_text1);
        toolbarCounter = view.findViewById(ViewIds.toolbar_preview_text2);

        // hide play button when there is only one image
        boolean singleImage = (alarmsImagesList.size() == 1);
        playButton.setVisibility(singleImage ? View.INVISIBLE : View.VISIBLE);
        playButton.setOnClickListener(this::onPlayClicked);

        // setup delete button
        deleteButton.setOnClickListener(onDeleteBtnClicked);
        enableDeleteButton(true);

        // setup save button
        savingAnimating = false;
        // The save button shows an animated download icon. Its end callback posts
        // downloadAnimStart, so the drawable keeps restarting while savingAnimating is true, for
        // as long as a full image is awaited.
        animatedSavingDrawable = AnimatedVectorDrawableCompat.create(requireContext(), DrawableIds.ic_download_anim);
        saveButton.setImageDrawable(animatedSavingDrawable);
        Animatable2Compat.AnimationCallback saveAnimCallback = new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                saveButton.post(downloadAnimStart);
            }
        };
        animatedSavingDrawable.registerAnimationCallback(saveAnimCallback);
        saveButton.setOnClickListener(onSaveBtnClicked);
        enableSaveButton(true);

        // setup share button
        shareButton.setOnClickListener(onShareBtnClicked);
        enableShareButton(true);

        // setup speed button
        playSpeedValue = mActivity.getPlaySpeedImagesValue();
        speedButton.setText(mActivity.getPlaySpeedImagesText());
        speedButton.setOnClickListener(this::showSpeedDialog);
        enableButton(speedButton, true);

        // setup slider - visible only when multiple images
        slider.setVisibility(singleImage ? View.INVISIBLE : View.VISIBLE);

        if (!singleImage) {
            // The slider runs from 0 to size - 1, so slider value equals page index; for example,
            // 5 images give a range of 0 to 4.
            slider.setSmoothMax(previewedBox.alarmsData.size() - 1);
            slider.setSmoothProgress(previewedBox.alertPosition);
        }

        // The listener is set even for a single image; the slider is then only invisible.
        slider.setOnSmoothSeekBarChangeListener(this);

        // setup ViewPager
        Log2.rootTree.d("Creating view pager");
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_standard_margin);
        viewPager.setPageMargin(margin);
        // The listener is added before the adapter is set. If the initial setCurrentItem reports a
        // page, onPageChanged sees it equal to alertPosition and returns early.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // The fragment itself is passed as the adapter's callback target, which is how small-image
        // loads, taps and zoom reach the BoxEventListener methods below.
        pagerAdapter = new AlarmPagerAdapter(requireContext(), alarmsImagesList, cameraId, ownerId,
                gridMode, this);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the alarm the box already points at, without scroll animation.
        viewPager.setCurrentItem(previewedBox.alertPosition, false);
        updateSlider();
        updateDescription();
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("onResume");
        // Clears the notifier's waiting mark that tryShowLargeImage checks, so a download
        // requested before a pause no longer keeps the save icon animating after returning.
        gNotifier.clearAlarmImageLWaiting();
        registerReceiver();
        // Playback is never resumed after returning; the play button starts it again.
        playing = false;
        previewEvents.onPreviewResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("onPause");
        // The receiver is removed while paused, and playback is stopped so the handler does not
        // keep advancing pages in the background.
        unregisterReceiver();
        if (playing) {
            stopPlay();
        }
        previewEvents.onPreviewPaused();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("onStop");
    }

    /* non-lifecycle methods */

    public enum ExportMode {
        /**
         * Keys carried through the list dialogs by name. CURRENT and ALL are the delete dialog's
         * keys, the resolution and video values are the share and save choices, and exportImages
         * maps any other value to video.
         */
        CURRENT_LOW_RES, CURRENT_HIGH_RES, ALL_LOW_RES, ALL_HIGH_RES, ALL_VIDEO, CURRENT, ALL
    }

    /**
     * Only CURRENT deletes a single alarm; every other mode passes index -1, which removes all of
     * them. For example, a one-image box is deleted with CURRENT_LOW_RES, which gives -1 and
     * removes that single image. The delete button stays disabled until the undo snackbar appears.
     */
    private void deleteImages(ExportMode exportMode) {
        enableDeleteButton(false);
        AlarmBackupManager deleteBack = new AlarmBackupManager(requireContext(), data, cameraId, this);
        int alarmIndex = (ExportMode.CURRENT == exportMode) ? previewedBox.alertPosition : -1;
        // The soft delete runs only after the removal animation reports that it has finished.
        alarmRemoveAnimate(alarmIndex, () -> softDeleteAlarms(deleteBack, alarmIndex));
    }

    /**
     * Deletes in two phases: alarms are first removed from the preview, and only erased for good
     * when the undo snackbar is dismissed by anything other than its action. If the list is empty
     * afterwards, the parent is told the last alarm went, and no snackbar follows. On SCException
     * only a log entry is written, and the delete button stays disabled.
     */
    private void softDeleteAlarms(AlarmBackupManager deleteBack, int alarmIndex) {
        try {
            deleteBack.removePreviewAlarms(previewedBox, alarmIndex);
            Log2.rootTree.d("Alarms softly deleted");
            if (alarmsImagesList.isEmpty()) {
                previewEvents.onDeletedLastAlarm(deleteBack);
                return;
            }
            // The snackbar lasts 4000 ms, and its plural text is always built for a count of one.
            Snackbar snackbar = Snackbar.make(coordinator,
                    getResources().getQuantityString(R.plurals.mon_alarms_deleted, 1, 1), 4000);
            snackbar.setAction(StringResources.mon_alarms_deleted_back, v -> undoDelete(deleteBack, v));
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBar, int event) {
                    // event 1 means dismissed via the undo action
                    if (event != 1) {
                        deleteBack.deleteAlarms();
                    }
                }
            });
            snackbar.show();
            enableDeleteButton(true);
        } catch (SCException e) {
            Log2.rootTree.e(e, "Error deleting marked alarms: %s", e.getMessage());
        }
    }

    private void undoDelete(AlarmBackupManager deleteBack, View view) {
        // Brings back the softly removed alarms; invalidating the options menu makes the activity
        // rebuild it for the restored state.
        deleteBack.restoreAlarms();
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * CURRENT_LOW_RES and ALL_LOW_RES map to low-res export and the two high-res modes to high-res
     * export; any other mode keeps the video default. The event always covers the box's full alarm
     * list, even for the current-image modes.
     */
    private void exportImages(String action, ExportMode exportMode) {
        AlertsExportMedia.ImageExportMode imageExportMode = AlertsExportMedia.ImageExportMode.VIDEO;
        if (ExportMode.CURRENT_LOW_RES.equals(exportMode) || ExportMode.ALL_LOW_RES.equals(exportMode)) {
            imageExportMode = AlertsExportMedia.ImageExportMode.LOW_RES;
        } else if (ExportMode.CURRENT_HIGH_RES.equals(exportMode) || ExportMode.ALL_HIGH_RES.equals(exportMode)) {
            imageExportMode = AlertsExportMedia.ImageExportMode.HIGH_RES;
        }
        AlertsActivity.AlarmsEvent alarmsEvent = new AlertsActivity.AlarmsEvent(alarmsImagesList.size(), 0, previewedBox.getAlarmsData());
        mActivity.onExportMediaRequest(action, alarmsEvent, imageExportMode);
    }

    /**
     * Clears the current page's grid overlay, then fades the current image to transparent over 400
     * ms on a hardware layer and runs endAction when the fade is done. If the current image view
     * cannot be found, it returns without animating and without running endAction.
     */
    private void fragmentFadeOut(Runnable endAction) {
        AlertGrid currentGrid = getCurrentGrid();
        if (currentGrid != null) {
            currentGrid.setAlarmData(null);
        }
        View currentView = getCurrentImageView();
        if (currentView == null) {
            return;
        }
        currentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        currentView.animate()
            .setDuration(400)
            .alpha(0)
            .withEndAction(endAction);
    }

    /**
     * Skips a null uri or a uri without a path. Otherwise each call starts a new thread for
     * decodeLargeImage, which hands the bitmap to applyLargeImage on the UI thread.
     */
    private void fragmentLoadLargeImage(int position, Uri largePhotoUri, int imageSmallSizeX) {
        if (largePhotoUri == null || largePhotoUri.getPath() == null) {
            return;
        }

        Runnable runnable = () -> decodeLargeImage(largePhotoUri, imageSmallSizeX, position);
        new Thread(runnable).start();
    }

    /**
     * Checks the cached flag before any view lookup, and resets only when the view itself reports
     * zoom.
     */
    private void fragmentResetZoom() {
        if (!isZoomed) {
            return;
        }
        TouchImageView view = getCurrentImageView();
        if (view != null && view.isZoomed()) {
            view.resetZoom();
        }
    }

    /**
     * Puts the adapter's small image back at this position and asks for garbage collection, so the
     * large bitmap's memory can be reclaimed. If no view is found, the flag stays set and a later
     * call can try again.
     */
    private void fragmentUnloadLargeImage(int position) {
        if (isShowingLargeImage) {
            Log2.rootTree.d("+++ unloading large image from position %d", position);
            TouchImageView imageView = getImageView(position);
            if (imageView != null) {
                isShowingLargeImage = false;
                pagerAdapter.loadSmallImage(imageView, position);
                System.gc();
            }
        }
    }

    private void fullAlarmImageReady(String timeStamp) {
        if (alarmsImagesList == null || viewPager == null) {
            return;
        }
        Log2.rootTree.d("Full alarm image ready");
        // Binary search on the timestamp, so the list must be ordered as that search expects. A
        // miss gives a negative index, which never equals the current item, so images for other
        // alarms are ignored here.
        int position = Collections.binarySearch(alarmsImagesList, timeStamp);
        if (position == viewPager.getCurrentItem()) {
            tryShowLargeImage();
        }
    }

    /**
     * Pages are tagged with their alarm id, so the current page is found through the id of the
     * snapshot at the pager's current item.
     */
    private AlertGrid getCurrentGrid() {
        if (alarmsImagesList == null || viewPager == null) {
            return null;
        }
        int currentItem = viewPager.getCurrentItem();
        MotionSnapshot cameraAlarm = alarmsImagesList.get(currentItem);
        ViewGroup view = viewPager.findViewWithTag(cameraAlarm.getId());
        return view.findViewById(ViewIds.alert_preview_grid);
    }

    private TouchImageView getCurrentImageView() {
        if (viewPager == null) {
            return null;
        }
        int currentItem = viewPager.getCurrentItem();
        return getImageView(currentItem);
    }

    /**
     * Returns null when the pager is gone or when no attached page carries this timestamp tag.
     */
    private TouchImageView getImageView(String timeStamp) {
        if (viewPager == null) {
            return null;
        }

        FrameLayout view = viewPager.findViewWithTag(timeStamp);
        if (view == null) {
            return null;
        }

        return view.findViewById(ViewIds.alert_preview_image);
    }

    /**
     * Out-of-range positions give null instead of an exception.
     */
    private TouchImageView getImageView(int position) {
        if (alarmsImagesList == null || position < 0 || position >= alarmsImagesList.size()) {
            return null;
        }
        return getImageView(alarmsImagesList.get(position).getId());
    }

    private AlertGrid getImageGrid(String timeStamp) {
        if (viewPager == null) {
            return null;
        }

        FrameLayout view = viewPager.findViewWithTag(timeStamp);
        if (view == null) {
            return null;
        }

        return view.findViewById(ViewIds.alert_preview_grid);
    }

    /**
     * Jumps without animation. alertPosition is clamped into 0..size - 1 and set before
     * setCurrentItem, so when the pager reports the page, onPageChanged finds an equal position
     * and returns early. Playback and the slider therefore handle large images themselves. For
     * example, with 5 images, gotoImage(7) lands on 4.
     */
    private void gotoImage(int newPosition) {
        if (previewedBox.alertPosition == newPosition) {
            return;
        }
        Log2.rootTree.d("Goto position " + previewedBox.alertPosition + " -> " + newPosition);
        // A zoomed page has paging disabled by onZoomed, so zoom is reset and paging re-enabled
        // before the jump.
        if (isZoomed) {
            fragmentResetZoom();
            viewPager.setPagingEnabled(true);
        }

        previewedBox.alertPosition = MathUtils.clamp(newPosition, 0, previewedBox.alarmsData.size() - 1);
        viewPager.setCurrentItem(previewedBox.alertPosition, false);
        updateDescription();
    }

    private static void logAnimationFinished() {
        Log2.rootTree.d("+++ Animation finished");
    }

    /**
     * Scrolls at double duration toward a neighbour of the alarm being removed: the previous one
     * when it is the last alarm, otherwise the next one. For example, with 3 images, index 2 goes
     * to 1 and index 0 goes to 1. A temporary listener waits for the scroll to go idle and then
     * calls afterDeleteAnim. With a single image, the callback runs at once.
     */
    private void runRemovalAnimation(final AnimationFinishedCallback animListener) {
        viewPager.setScrollDurationFactor(2);
        if (alarmsImagesList.size() == 1) {
            animListener.onAnimationFinished();
        } else {
            if (previewedBox.alertPosition == alarmsImagesList.size() - 1) {
                previewedBox.alertPosition--;
            } else {
                previewedBox.alertPosition++;
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    afterDeleteAnim(animListener);
                }
            }
        });
        viewPager.setCurrentItem(previewedBox.alertPosition, true);
    }

    /**
     * Called through runOnUiThread from the decoding thread, because a Toast must be shown on the
     * UI thread.
     */
    private static void showNoMemoryToast(final FragmentActivity activity) {
        Toast.makeText(activity, StringResources.mon_alarms_preview_no_mem, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the same message as showNoMemoryToast; used when even a sampled image would be no
     * wider than the small one.
     */
    private static void showNoMemoryWarning(final FragmentActivity activity) {
        Toast.makeText(activity, StringResources.mon_alarms_preview_no_mem, Toast.LENGTH_LONG).show();
    }

    /**
     * Undoes what the removal set up: normal scroll speed, and the temporary idle listener
     * dropped. Clearing removes every listener, so pageChangeListener is added back before the
     * callback runs.
     */
    private void afterDeleteAnim(AnimationFinishedCallback animListener) {
        viewPager.setScrollDurationFactor(1);
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pageChangeListener);
        if (animListener != null) {
            animListener.onAnimationFinished();
        }
    }

    /**
     * Animates removal of the alarm at given position; a negative position fades out all alarms.
     * @param position position of alarm to be deleted
     * @param animListener listener which will handle animation end
     */
    private void alarmRemoveAnimate(int position, AnimationFinishedCallback animListener) {
        // Position may equal the list size. A negative position fades out everything, and a
        // non-current alarm needs no animation, so its callback runs at once when present.
        if (viewPager == null || alarmsImagesList == null || position > alarmsImagesList.size()) {
            return;
        }
        // remove all alarms
        if (position < 0) {
            fragmentFadeOut(animListener::onAnimationFinished);
        } else if (position != previewedBox.alertPosition) {
            if (animListener != null) {
                animListener.onAnimationFinished();
            }
        } else {
            currentAlarmAnimateRemoval(animListener);
        }
    }

    /**
     * Listeners are cleared first, so the page change during the removal scroll does not go
     * through onPageChanged; afterDeleteAnim attaches them again.
     */
    private void currentAlarmAnimateRemoval(AnimationFinishedCallback animListener) {
        viewPager.clearOnPageChangeListeners();
        fragmentFadeOut(() -> runRemovalAnimation(animListener));
    }

    /**
     * Starts the download animation and marks the current alarm's timestamp as waiting, which
     * tryShowLargeImage checks. It then asks the activity for media type 1, the same type that
     * onIncomingMediaFile routes to fullAlarmImageReady.
     */
    private void askToDownloadLargeImage() {
        if (alarmsImagesList == null) {
            return;
        }
        showSaveButtonAnimation(true);
        MotionSnapshot currentAlarm = (MotionSnapshot) previewedBox.getCurrentAlarm();
        String timeStamp = currentAlarm.getId();
        gNotifier.setAlarmImageWaitingSince(timeStamp);
        mActivity.onMediaFileRequest(new AlertsActivity.MediaFileJob(1, currentAlarm));
    }

    /**
     * The button is disabled while the icon animates and re-enabled when the animation stops; the
     * null check covers calls made before the views exist.
     */
    private void showSaveButtonAnimation(boolean enable) {
        if (saveButton == null) {
            return;
        }

        if (enable) {
            saveButton.setEnabled(false);
            saveAnimationStart();
        } else {
            saveAnimationStop();
            saveButton.setEnabled(true);
        }
    }

    private void saveAnimationStart() {
        // Repeated starts are ignored, so a second request while waiting does not restart the
        // drawable.
        if (savingAnimating) {
            return;
        }

        Log2.rootTree.d("+++ starting download animation");
        savingAnimating = true;
        animatedSavingDrawable.start();
    }

    private void saveAnimationStop() {
        // Clearing the flag ends the loop: the next animation end finds it false and does not
        // restart.
        if (!savingAnimating) {
            return;
        }

        Log2.rootTree.d("+++ stopping download animation");
        savingAnimating = false;
        animatedSavingDrawable.stop();
    }

    /**
     * Posted after each animation end; restarting only while savingAnimating is true turns the
     * drawable into a loop.
     */
    private void onSavingAnimationTick() {
        if (savingAnimating) {
            animatedSavingDrawable.start();
        }
    }

    /**
     * Runs on a worker thread. The uri is opened three times, because each pass consumes its
     * stream: once for bounds only, once for the EXIF rotation, and once for the real decode. The
     * free-memory check picks a colour format and sample size. The bitmap is then posted to the UI
     * thread.
     */
    private void decodeLargeImage(Uri uri, int imageSmallSizeX, int position) {
        int w = 0;
        int h = 0;
        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }

        try {
            // first decode image dimensions only, not the image itself
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream ins = null;
            try {
                ins = context.getContentResolver().openInputStream(uri);
                if (ins == null) {
                    Log2.rootTree.e("Opened input stream is null");
                    return;
                }
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(ins, null, options);
                w = options.outWidth;
                h = options.outHeight;
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException ignored) {}
            }
            options.inJustDecodeBounds = false;

            // then see if it fits into memory
            int maxAllowedMemory = 2 * BatteryInfo.getFreeRamMB() / 5;
            if (maxAllowedMemory <= 0) {
                activity.runOnUiThread(() -> showNoMemoryToast(activity));
                return;
            }
            // Size as ARGB_8888 at 4 bytes per pixel, rounded to the nearest megabyte by adding
            // half a megabyte. For example, 4000x3000 gives 48,000,000 + 524,288 bytes, which is
            // 46 MB.
            int mem = (4 * w * h + 512 * 1024) / (1024 * 1024);
            if (mem > maxAllowedMemory) {
                Log2.rootTree.d("+++ Large image of full size %dMB doesn't fit into memory", mem);

                // try with higher compression and in 16bit rgb
                int compRatio = 1;
                int w1 = w;
                int h1 = h;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Dithering is requested only on API level 23 or lower.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    options.inDither = true;
                }
                int memory16bit = mem / 2;
                while (memory16bit > maxAllowedMemory) {
                    Log2.rootTree.d("+++ Large image %1$dx%2$d in RGB_565 of size %3$dMB doesn't fit into memory", w1, h1, memory16bit);
                    compRatio *= 2;
                    w1 /= 2;
                    h1 /= 2;
                    memory16bit = (2 * w1 * h1 + 512 * 1024) / (1024 * 1024);
                }
                // Loading stops when the sampled width would not exceed the small image's width; a
                // warning is shown instead.
                if (w1 > imageSmallSizeX) {
                    options.inSampleSize = compRatio;
                } else {
                    activity.runOnUiThread(() -> showNoMemoryWarning(activity));
                    return;
                }
            } else {
                Log2.rootTree.d("+++ Large hot image %1$dx%2$d in RGB_8888 of full size %3$dMB will fit into memory", w, h, mem);
            }

            // get rotation from exif
            int orientation;
            try {
                ins = context.getContentResolver().openInputStream(uri);
                //noinspection ConstantConditions
                ExifInterface exifReader = new ExifInterface(ins);
                // getRotationDegrees yields 0, 90, 180 or 270, which applyLargeImage turns into
                // layout and view rotation.
                orientation = exifReader.getRotationDegrees();
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException ignored) {}
            }
            Log2.rootTree.d("Large hot image orientation: %s", orientation);

            // finally load large image
            Bitmap imageBitmap;
            try {
                ins = context.getContentResolver().openInputStream(uri);
                imageBitmap = BitmapFactory.decodeStream(ins, null, options);
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException ignored) {}
            }

            // decodeStream returns null when the data cannot be decoded, and nothing is shown in
            // that case.
            if (imageBitmap == null) {
                return;
            }

            // The bitmap is handed to the UI thread; the flag is set on this worker thread right
            // after posting.
            activity.runOnUiThread(() -> applyLargeImage(position, orientation, imageBitmap));
            isShowingLargeImage = true;
        } catch (IOException e) {
            Log2.rootTree.e(e, "Error during loading large image %s", uri.getPath());
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught separately so the log records the image dimensions that
            // caused it.
            Log2.rootTree.e("OutOfMemory error when loading large preview image %1$dx%2$d", w, h);
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Other error when loading large preview image");
        }
    }

    /**
     * Returns when the page has since been detached. Quarter turns are applied to the RotateLayout
     * parent as the opposite angle (90 becomes 270, 270 becomes 90) with no view rotation; 180
     * rotates the image view itself, and any other value resets both.
     */
    private void applyLargeImage(int position, int orientation, Bitmap bitmap) {
        TouchImageView imageView = getImageView(position);
        if (imageView == null) return;

        RotateLayout parent = (RotateLayout) imageView.getParent();
        if (parent == null) return;

        if (orientation == 90 || orientation == 270) {
            parent.setAngle(orientation == 90 ? 270 : 90);
            imageView.setRotation(0f);
        } else {
            parent.setAngle(0);
            imageView.setRotation(orientation == 180 ? 180f : 0f);
        }
        imageView.setImageBitmap(bitmap);
    }


    /**
     * A single image without a media error is shared at once, in high-res mode if the large image
     * is on screen. Otherwise parallel label and key lists are built: the current image when it
     * has no error, all images for 2 to 50, and video from 4. For example, 60 images with an error
     * on the current one offer only video. Dialog id 80 is matched in onBasicListDialogAction.
     */
    private void showShareDialog() {
        if (alarmsImagesList.size() == 1 && !((MotionSnapshot) previewedBox.getCurrentAlarm()).isMediaError()) {
            exportMedia("exportMediaShare", isShowingLargeImage ? ExportMode.CURRENT_HIGH_RES : ExportMode.CURRENT_LOW_RES);
        } else {
            List<String> items = new ArrayList<>();
            List<String> keys = new ArrayList<>();

            if (!((MotionSnapshot) previewedBox.getCurrentAlarm()).isMediaError()) {
                items.add(getString(StringResources.mon_alarms_image_item_curr_lowres));
                keys.add((isShowingLargeImage ? ExportMode.CURRENT_HIGH_RES : ExportMode.CURRENT_LOW_RES).name());
            }
            if (alarmsImagesList.size() > 1 && alarmsImagesList.size() <= 50) {
                items.add(getString(StringResources.mon_alarms_image_item_all_lowres, alarmsImagesList.size()));
                keys.add(ExportMode.ALL_LOW_RES.name());
            }
            if (alarmsImagesList.size() >= 4) {
                items.add(getString(StringResources.mon_alarms_image_item_video));
                keys.add(ExportMode.ALL_VIDEO.name());
            }
            if (!keys.isEmpty()) {
                BasicListDialog.newInstance(80, getString(StringResources.mon_alarms_preview_share_title),
                        items.toArray(new String[0]), keys.toArray(new String[0]), Gravity.BOTTOM)
                        .show(requireActivity().getSupportFragmentManager(), "MON_DIALOG_SHARE_IMAGES_AS");
            } else {
                Toast.makeText(requireContext(), StringResources.mon_alarms_nothing_to_share, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The current-image option is offered only when the large image is not already shown and the
     * image has no error. It is low-res for night vision or a camera that is not on and online;
     * otherwise it is high-res, which triggers a download. All low-res is always added, so the key
     * list is never empty here. Dialog id 81 routes the choice to saveMediaPermission.
     */
    private void showSaveDialog() {
        if (alarmsImagesList.isEmpty()) {
            return;
        }

        List<String> items = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        if (!isShowingLargeImage && !((MotionSnapshot) previewedBox.getCurrentAlarm()).isMediaError()) {
            if (((MotionSnapshot) previewedBox.getCurrentAlarm()).isNightVision() || !cameraData.isOnAndOnline()) {
                items.add(getString(StringResources.mon_alarms_image_item_curr_lowres));
                keys.add(ExportMode.CURRENT_LOW_RES.name());
            } else {
                items.add(getString(StringResources.mon_alarms_image_item_curr_hiwres));
                keys.add(ExportMode.CURRENT_HIGH_RES.name());
            }
        }

        items.add(getString(StringResources.mon_alarms_image_item_all_lowres, alarmsImagesList.size()));
        keys.add(ExportMode.ALL_LOW_RES.name());

        int nightImagesCount = AlertsActivity.getNightImagesCount(alarmsImagesList);

        // The all-high-res count excludes night-vision images; for example, 10 images with 3 night
        // shots offer 7.
        if (mActivity.isRtcDataConnected() && (alarmsImagesList.size() - nightImagesCount) > 0) {
            items.add(getString(StringResources.mon_alarms_image_item_all_hires, alarmsImagesList.size() - nightImagesCount));
            keys.add(ExportMode.ALL_HIGH_RES.name());
        }

        if (alarmsImagesList.size() >= 4) {
            items.add(getString(StringResources.mon_alarms_image_item_video));
            keys.add(ExportMode.ALL_VIDEO.name());
        }

        if (!keys.isEmpty()) {
            BasicListDialog.newInstance(81, getString(StringResources.mon_alarms_preview_save_title),
                    items.toArray(new String[0]), keys.toArray(new String[0]), Gravity.BOTTOM)
                    .show(requireActivity().getSupportFragmentManager(), "MON_DIALOG_SAVE_IMAGES_AS");
        } else {
            Toast.makeText(requireContext(), StringResources.mon_alarms_nothing_to_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Menu item ids are the array indices, and onSpeedItemSelected passes that id to the activity
     * as the chosen speed, so the order of the string array decides the mapping.
     */
    private void showSpeedDialog(View anchorView) {
        String[] items = getResources().getStringArray(R.array.mon_alarms_speed_image_items);

        // prepare popup menu
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        for (int i = 0; i < items.length; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }

        popupMenu.setOnMenuItemClickListener(this::onSpeedItemSelected);

        // show the popup
        popupMenu.show();
    }

    private boolean onSpeedItemSelected(MenuItem item) {
        mActivity.setPlaySpeedImages(item.getItemId());
        speedButton.setText(mActivity.getPlaySpeedImagesText());
        playSpeedValue = mActivity.getPlaySpeedImagesValue();
        return true;
    }

    private void moveSlider() {
        // Moves only when there are several images and the position is inside the slider's range.
        if (alarmsImagesList.size() > 1 && slider != null) {
            if (previewedBox.alertPosition <= slider.getMax() && previewedBox.alertPosition >= 0) {
                slider.setSmoothProgress(previewedBox.alertPosition);
            }
        }
    }

    private void onShareClicked(View view) {
        // Each button stops playback first, so the page cannot change while a dialog is open.
        stopPlay();
        showShareDialog();
    }

    private void onSaveClicked(View view) {
        stopPlay();
        showSaveDialog();
    }

    private void onDeleteClicked(View view) {
        stopPlay();
        onClickDelete();
    }

    /**
     * A single image is deleted without asking; CURRENT_LOW_RES maps to the delete-all index.
     * Otherwise any pending export toast is cancelled and dialog 76 offers all or current, with
     * keys ALL and CURRENT read back in onBasicListDialogAction.
     */
    private void onClickDelete() {
        Log2.rootTree.d("Clicked delete in preview");
        if (alarmsImagesList.size() == 1) {
            deleteImages(ExportMode.CURRENT_LOW_RES);
        } else {
            if (exportToast != null) {
                exportToast.cancel();
            }

            String[] items = new String[2];
            items[0] = getString(StringResources.mon_alarms_image_delete_all, alarmsImagesList.size());
            items[1] = getString(StringResources.mon_alarms_image_delete_curr);

            String[] keys = new String[2];
            keys[0] = ExportMode.ALL.name();
            keys[1] = ExportMode.CURRENT.name();

            BasicListDialog.newInstance(76, getString(StringResources.mon_alarms_preview_delete_title), items, keys, Gravity.BOTTOM)
                    .show(requireActivity().getSupportFragmentManager(), "MON_DIALOG_DELETE_IMAGE");
        }
    }

    /**
     * With write permission the save runs now. Otherwise the chosen key is stored in
     * saveMediaSelectedKey for the round trip. Either info dialog 39 is shown first, and its OK
     * asks for permission, or permission is asked directly with request code 37.
     * onPermissionsResult then resumes with the stored key.
     */
    private void saveMediaPermission(String typeString) {
        Context context = requireContext();

        if (PermissionUtils.checkWriteExternalStoragePermission(context)) {
            exportMedia("exportMediaSave", ExportMode.valueOf(typeString));
        } else {
            final FragmentActivity activity = requireActivity();
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                saveMediaSelectedKey = typeString;
                String text = getString(StringResources.store_file_info);
                InfoDialog.newInstance(39, null, text).show(activity.getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");
            } else {
                saveMediaSelectedKey = typeString;
                PermissionUtils.askForPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE", 37);
            }
        }
    }


    /**
     * Routes by action and mode. Sharing either current mode shares the current file directly.
     * Saving current high-res starts a download, and saving current low-res copies the small image
     * to the gallery. Everything else goes to the activity's bulk export.
     */
    private void exportMedia(String exportAction, ExportMode exportMode) {
        if ("exportMediaShare".equals(exportAction) && (ExportMode.CURRENT_LOW_RES.equals(exportMode) || ExportMode.CURRENT_HIGH_RES.equals(exportMode))) {
            shareCurrentImage();
        } else if ("exportMediaSave".equals(exportAction) && ExportMode.CURRENT_HIGH_RES.equals(exportMode)) {
            askToDownloadLargeImage();
        } else if ("exportMediaSave".equals(exportAction) && ExportMode.CURRENT_LOW_RES.equals(exportMode)) {
            storeCurrentToGallery();
        } else {
            exportImages(exportAction, exportMode);
        }
    }

    /**
     * Copies the cached small image into a public image file named img_<timestamp>.jpg, dated with
     * the alarm time, and skips the copy when that file already exists. Before Android 10 (API
     * level Q) the file is added to the gallery explicitly. Any failure is only logged.
     */
    private void storeCurrentToGallery() {
        try {
            Context context = requireContext();
            MotionSnapshot currentAlarm = (MotionSnapshot) previewedBox.getCurrentAlarm();
            String timeStamp = currentAlarm.getId();
            String fileName = "img_" + timeStamp + ".jpg";
            if (CameraUtils.findMonitorImagePublicFile(context, fileName) != null) {
                // already exists
                return;
            }
            long time = CameraUtils.timeStampToDate(timeStamp).getTime();
            CameraUtils.OutputUriPaths result = CameraUtils.createPublicImageFile(context, fileName, time);
            File smallFile = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, timeStamp);
            CameraUtils.copyFileToUri(context, smallFile, result.uri);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                CameraUtils.addMediaToGallery(context, result.file);
            }
        } catch (Exception e) {
            Log2.rootTree.e("Error storing current small image to gallery: %s", e.getMessage());
        }
    }

    /**
     * Prefers a downloaded large image in public storage and falls back to the cached small image
     * through a content uri. Nothing is shared when neither exists.
     */
    private void shareCurrentImage() {
        if (previewedBox != null) {
            MotionSnapshot currentAlarm = (MotionSnapshot) previewedBox.getCurrentAlarm();
            String timeStamp = currentAlarm.getId();
            String fileName = CameraUtils.getAlarmImageLFileName(timeStamp);
            CameraUtils.OutputUriPaths result = CameraUtils.findMonitorImagePublicFile(mActivity, fileName);
            if (result != null) {
                Log2.rootTree.d("Sharing large file: %s", result.uri.getPath());
                showShareChooser(result.uri);
            } else {
                Log2.rootTree.d("Sharing small file: %s", timeStamp);
                try {
                    File file = CameraUtils.getMonAlarmImageSCacheFile(requireContext(), cameraId, timeStamp);
                    if (file.exists()) {
                        Uri uri = CameraUtils.getContentUriForFile(requireContext(), file);
                        showShareChooser(uri);
                    }
                } catch (Exception e) {
                    Log2.rootTree.e("Cannot get uri for small alarm file: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * The uri goes both in EXTRA_STREAM and in ClipData, with the read-grant flag, so the
     * receiving app can open it after the chooser.
     */
    private void showShareChooser(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent i = new Intent();
        i.setType("image/jpeg");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        ClipData clip = ClipData.newRawUri("", uri);
        i.setClipData(clip);
        Log2.rootTree.d("Sharing 1 image alarm: %s", uri.getPath());
        startActivity(Intent.createChooser(i, getResources().getString(StringResources.mon_share)));
    }

    private void onPlayClicked(View view) {
        this.onClickPlay();
    }

    /**
     * In preview play button is used to toggle between play and stop states
     */
    private void onClickPlay() {
        Log2.rootTree.d("Play button clicked");
        // Fewer than two images leave nothing to play.
        if (alarmsImagesList == null || alarmsImagesList.size() < 2) {
            return;
        }

        if (playing) {
            stopPlay();
        } else {
            startPlay();
        }
    }

    /**
     * One playback step: advance one page and move the slider, then reschedule after
     * playSpeedValue ms while not at the last image. Reaching the last image stops playback. For
     * example, 3 images starting at 0 step to 1, reschedule, step to 2, then stop.
     */
    private final Runnable gotoNextAlarm = new Runnable() {
        @Override
        public void run() {
            if (previewedBox.alertPosition < alarmsImagesList.size() - 1) {
                gotoImage(previewedBox.alertPosition + 1);
                moveSlider();
            }
            if (previewedBox.alertPosition < alarmsImagesList.size() - 1) {
                handler.postDelayed(this, playSpeedValue);
            } else {
                stopPlay();
            }
        }
    };

    /**
     * Removes any pending step, restores the play icon, and tries the large image, which was
     * suppressed during playback.
     */
    private void stopPlay() {
        if (!playing) {
            return;
        }
        handler.removeCallbacks(gotoNextAlarm);
        playing = false;
        playButton.setImageResource(DrawableIds.ic_play_svg);
        tryShowLargeImage();
    }

    /**
     * Unloads the large image first, takes one step at once (wrapping from the last image to the
     * first), then schedules gotoNextAlarm.
     */
    private void startPlay() {
        if (playing || alarmsImagesList == null || alarmsImagesList.size() < 2) {
            return;
        }
        playing = true;
        fragmentUnloadLargeImage(previewedBox.alertPosition);
        playButton.setImageResource(DrawableIds.ic_pause);
        if (previewedBox.alertPosition == alarmsImagesList.size() - 1) {
            gotoImage(0);
            moveSlider();
        } else {
            gotoImage(previewedBox.alertPosition + 1);
            moveSlider();
        }
        handler.postDelayed(gotoNextAlarm, playSpeedValue);
    }

    /**
     * Posted 100 ms after a slider-driven jump to reopen the throttle in onProgressChanged.
     */
    private void enableSliderMove() {
        sliderCanMove = true;
    }

    /**
     * Resets the scroll duration factor that removal and insert animations raise. For a new page
     * it clamps and stores the position, unloads the large image on the old page, and tries a
     * large image on the new one unless a drag or playback is running. It then refreshes the
     * slider and text.
     */
    private void onPageChanged(int newPosition) {
        viewPager.setScrollDurationFactor(1);
        if (newPosition == previewedBox.alertPosition) {
            return;
        }
        int oldPosition = previewedBox.alertPosition;
        previewedBox.alertPosition = MathUtils.clamp(newPosition, 0, previewedBox.alarmsData.size() - 1);
        fragmentUnloadLargeImage(oldPosition);
        if (!sliding && !playing) {
            tryShowLargeImage();
        }
        updateSlider();
        updateDescription();
    }

    /**
     * Shows the alarm time and a one-based counter; for example, position 2 of 10 shows 3/10.
     */
    private void updateDescription() {
        if (alarmsImagesList != null && !alarmsImagesList.isEmpty() && previewedBox.alertPosition < alarmsImagesList.size()) {
            MotionSnapshot cameraAlarm = alarmsImagesList.get(previewedBox.alertPosition);
            String time = CameraUtils.formatTimeHms(cameraAlarm.getDate());
            String counter = (previewedBox.alertPosition + 1) + "/" + alarmsImagesList.size();
            toolbarTime.setText(time);
            toolbarCounter.setText(counter);
        }
    }

    private void tryShowLargeImage() {
        Context context = getContext();
        if (context == null || alarmsImagesList == null || previewedBox.alertPosition >= alarmsImagesList.size()) {
            return;
        }

        Log2.rootTree.d("+++ tryShowLargeImage position: %d", previewedBox.alertPosition);
        MotionSnapshot cameraAlarm = alarmsImagesList.get(previewedBox.alertPosition);
        // While a download for this alarm is pending, the save icon keeps animating and nothing is
        // loaded; the image comes later through fullAlarmImageReady.
        if (gNotifier.isAlarmImageLWating(cameraAlarm.getId())) {
            showSaveButtonAnimation(true);
            return;
        }

        showSaveButtonAnimation(false);
        // Night-vision alarms never get a large image here; otherwise the large file is looked up
        // by its derived name in public storage.
        if (!cameraAlarm.isNightVision()) {
            String fileName = CameraUtils.getAlarmImageLFileName(cameraAlarm.getId());
            CameraUtils.OutputUriPaths largeImageFile = CameraUtils.findMonitorImagePublicFile(context, fileName);
            if (largeImageFile != null) {
                Log2.rootTree.d("Large image available");
                fragmentLoadLargeImage(previewedBox.alertPosition, largeImageFile.uri, cameraAlarm.getSmallImageSizeX());
            }
        }
    }

    @Override
    public void onSmallImageLoaded(int position) {
        // Only the current page, outside playback and drags, is upgraded to the large image.
        if (position == previewedBox.alertPosition && !playing && !sliding) {
            tryShowLargeImage();
        }
    }

    /**
     * Update slider range, position and visibility
     */
    private void updateSlider() {
        if (slider == null) {
            return;
        }
        // Treats an empty list like a single image, hiding the slider.
        boolean isSingleImage = (alarmsImagesList.size() <= 1);
        slider.setVisibility(isSingleImage ? View.INVISIBLE : View.VISIBLE);
        if (!isSingleImage) {
            slider.setSmoothMax(alarmsImagesList.size() - 1);
            slider.setSmoothProgress(previewedBox.alertPosition);
        }
    }

    /**
     * Refreshes the pager and keeps the current alarm by re-selecting alertPosition without
     * animation; the position must be an index in the updated list.
     */
    public void alarmAdded(int position) {
        if (viewPager == null || previewedBox == null || alarmsImagesList == null || position < 0 || position >= alarmsImagesList.size()) {
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(previewedBox.alertPosition, false);
        updateSlider();
        updateDescription();
    }

    /**
     * The new image's page starts transparent, the pager scrolls to it at triple duration, and the
     * image fades in over 500 ms. If the page view is not attached after the refresh, only the
     * data refresh happens.
     */
    public void alarmAddedAnimate(int position) {
        if (viewPager == null || alarmsImagesList == null || position < 0 || position >= alarmsImagesList.size()) {
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        TouchImageView view = getImageView(alarmsImagesList.get(position).getId());
        if (view != null) {
            view.setAlpha(0);
            viewPager.setScrollDurationFactor(3);
            viewPager.setCurrentItem(position, true);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.animate().setDuration(500).alpha(1).withEndAction(ImagesPreviewFragment::logAnimationFinished);
            updateSlider();
            updateDescription();
        }
    }

    public void alarmRemoved(int position) {
        // Accepts a position equal to the list size, since the alarm has already left the list.
        // The scroll is animated only when the removed alarm was the current one.
        if (viewPager == null || alarmsImagesList == null || position < 0 || position > alarmsImagesList.size()) {
            return;
        }
        boolean animate = (position == previewedBox.alertPosition);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(previewedBox.alertPosition, animate);
        updateSlider();
        updateDescription();
    }

    public void fullAlarmImageError(String timeStamp) {
        if (alarmsImagesList == null || viewPager == null) {
            return;
        }
        // The same binary search as for a ready image; the save animation stops only when the
        // failed alarm is the current one.
        int alarmPos = Collections.binarySearch(alarmsImagesList, timeStamp);
        int currentPos = viewPager.getCurrentItem();
        if (alarmPos == currentPos) {
            showSaveButtonAnimation(false);
        }
    }

    /**
     * System bar and cutout insets become padding: top and sides on the toolbar, bottom and sides
     * on the controls. Returning CONSUMED stops child views from applying them again.
     */
    private WindowInsetsCompat applyWindowInsets(MaterialToolbar toolbar, View view, WindowInsetsCompat result) {
        // system bars and display cutout
        Insets insets = result.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        toolbar.setPadding(insets.left, insets.top, insets.right, 0);
        controlsLayout.setPadding(insets.left, 0, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void handleBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first zooms a zoomed image out; only an unzoomed image closes the preview.
        TouchImageView view = getCurrentImageView();
        if (view != null && view.isZoomed()) {
            view.animateMinZoom();
        } else {
            closeSelf();
        }
    }

    @Override
    public void onClick() {
        // A tap on the image toggles immersive mode, and the parent is asked to hide or show the
        // system bars to match.
        immersive = !immersive;
        previewEvents.onImmersiveSystemBarsRequest(immersive);
    }

    @Override
    public void onMediaFileRequest(int type, MediaRecord albumItem) {
        // Wraps the adapter's request into a job for the activity's media queue.
        mActivity.onMediaFileRequest(new AlertsActivity.MediaFileJob(type, albumItem));
    }

    @Override
    public void onBoxAnimationRequest(int position) {
    }

    @Override
    public void onImageAddedAnimationRequest(int position) {
        alarmAddedAnimate(position);
    }

    @Override
    public void onZoomed(boolean isZoomed) {
        // Paging is disabled while zoomed, so pan gestures move the image instead of the page.
        viewPager.setPagingEnabled(!isZoomed);
        this.isZoomed = isZoomed;
    }

    @Override
    public void onNotifyHeaderChanged(int headerPosition) {
    }

    @Override
    public void onNotifyHeaderInserted(int headerPosition) {
    }

    @Override
    public void onNotifyBoxChanged(int position) {
    }

    @Override
    public void onNotifyBoxChanged(int position, String boxId) {
    }

    @Override
    public void onNotifyImageInserted(int alarmPos, int imagePos) {
    }

    @Override
    public void onNotifyImageRemoved(int alarmPos, int imagePos) {
        // An image removed from the box is handled as a removed alarm at that image index.
        alarmRemoved(imagePos);
    }

    @Override
    public void onNotifyHeaderRemoved(int headerPosition) {
    }

    @Override
    public void onNotifyBoxInserted(int position) {
    }

    @Override
    public void onNotifyBoxRemoved(int position) {
        // Reacts only when the index is in range and holds this preview's box.
        if (position >= 0 && position < data.size() && data.get(position).equals(previewedBox)) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotifyBeforeBoxRemoved(int position) {
        // Detaches the adapter from the pager when the box about to be removed is the one shown.
        if (position >= 0 && position < data.size() && data.get(position).equals(previewedBox)) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void onRemoveHeaderListenerRequest(String boxId) {
        previewEvents.onPreviewRemoveHeaderListenerRequest(boxId);
    }

    @Override
    public void onIncomingMediaFile(int type, String timeStamp) {
        // Type 3 is a small image and type 1 a full image, the type that askToDownloadLargeImage
        // requests; other types are ignored.
        if (type == 3) {
            onSmallImageReady(timeStamp);
        } else if (type == 1) {
            fullAlarmImageReady(timeStamp);
        }
    }

    /**
     * Resets rotation and scale, undoing the half-scale error icon, loads the cached file, and
     * then reports its position so the page may be upgraded to the large image. Does nothing when
     * the page is not attached or the file is missing.
     */
    private void onSmallImageReady(String timeStamp) {
        Context context = getContext();
        if (context == null || alarmsImagesList == null || previewedBox.alertPosition >= alarmsImagesList.size()) {
            return;
        }

        Log2.rootTree.d("+++ onSmallImageReady %s", timeStamp);
        TouchImageView imageView = getImageView(timeStamp);
        if (imageView == null) {
            return;
        }

        File file = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, timeStamp);
        if (file.exists()) {
            imageView.setRotation(0f);
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
            CameraUtils.loadImageFileIntoImageView(file, imageView);

            Log2.rootTree.d("+++ onSmallImageReady %s loaded", timeStamp);
            int position = Collections.binarySearch(alarmsImagesList, timeStamp);
            onSmallImageLoaded(position);
        }
    }

    @Override
    public void onMediaFileError(int type, String timeStamp) {
        // Only small-image failures have a visible error state here.
        if (type == 3) {
            onSmallImageError(timeStamp);
        }
    }

    /**
     * Replaces the image with a cloud-off icon at half scale and clears the grid overlay of that
     * page.
     */
    private void onSmallImageError(String timeStamp) {
        if (alarmsImagesList == null || previewedBox.alertPosition >= alarmsImagesList.size()) {
            return;
        }

        Log2.rootTree.d("+++ onSmallImageError %s", timeStamp);
        TouchImageView imageView = getImageView(timeStamp);
        if (imageView == null) {
            return;
        }

        imageView.setRotation(0f);
        imageView.setScaleX(0.5f);
        imageView.setScaleY(0.5f);
        imageView.setImageResource(DrawableIds.ic_cloud_off);
        AlertGrid grid = getImageGrid(timeStamp);
        if (grid != null) {
            grid.setAlarmData(null);
        }
    }

    @Override
    public void onStartTrackingTouch(SmoothSeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SmoothSeekBar seekBar, int position, boolean usersAction) {
        // Reacts only to drags. The first change of a drag unloads the large image and sets
        // sliding. Jumps are throttled to one per 100 ms; for example, progress 3, 4 and 5 within
        // 50 ms applies only 3, and later changes or onStopTrackingTouch catch up.
        if (usersAction) {
            Log2.rootTree.d("+++ onProgressChanged: %1$d -> %2$d, sliderCanMove: %3$s", previewedBox.alertPosition, position, sliderCanMove);
            if (previewedBox.alertPosition != position) {
                if (!sliding) {
                    fragmentUnloadLargeImage(position);
                }
                sliding = true;
                if (sliderCanMove) {
                    sliderCanMove = false;
                    viewPager.postDelayed(this::enableSliderMove, 100);
                    gotoImage(position);
                }
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SmoothSeekBar seekBar) {
        // Ends the drag: reopens the throttle, jumps to the slider's final value and tries the
        // large image.
        sliding = false;
        sliderCanMove = true;
        gotoImage(slider.getSmoothProgress());
        tryShowLargeImage();
    }

    private void registerReceiver() {
        if (isReceiverRegistered) {
            return;
        }

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Listens on local broadcasts for the full-image ready and error actions only.
        filter.addAction("cz.renrotix.securitycamera.broadcastFullAlarmImage");
        filter.addAction("cz.renrotix.securitycamera.broadcastFullAlarmImageError");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mBroadcastReceiver, filter);
        isReceiverRegistered = true;
        Log2.rootTree.d("Receiver registered");
    }

    private void unregisterReceiver() {
        if (!isReceiverRegistered) {
            return;
        }

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBroadcastReceiver);
        isReceiverRegistered = false;
        Log2.rootTree.d("Receiver unregistered");
    }

    @Override
    public void onBasicListDialogAction(int dialogId, int position, int value, String value2) {
        // Position 0 is ignored. value2 is the chosen key, an ExportMode name, and the dialog id
        // selects delete (76), share (80) or save (81).
        if (position == 0) {
            return;
        }
        if (dialogId == 76) {
            deleteImages(ExportMode.valueOf(value2));
        } else if (dialogId == 80) {
            exportMedia("exportMediaShare", ExportMode.valueOf(value2));
        } else if (dialogId == 81) {
            saveMediaPermission(value2);
        }
    }

    @Override
    public void onDialogOkResult(int dialogId) {
        // Dialog 39 is the storage rationale shown by saveMediaPermission; its OK leads to
        // permission request 37.
        if (dialogId == 39) {
            PermissionUtils.askForPermission(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", 37);
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the pending save only for request 37, and only when the permission is now held;
        // this is checked directly rather than through grantResults.
        if (requestCode == 37 &&
                PermissionUtils.checkWriteExternalStoragePermission(requireContext())) {
            exportMedia("exportMediaSave", ExportMode.valueOf(saveMediaSelectedKey));
        }
    }
}
