/*
 * Shows one camera's alarms as a grid of day headers and alarm boxes, and lets the user mark,
 * delete, share or save them. The host activity supplies the item list, which this fragment and
 * its adapter share; it is kept sorted so that items are found by name with a binary search, and
 * callers change it and then call the notify methods here to refresh rows. A running marked count,
 * updated by every marking path, decides the toolbar title, colour and which menu actions are
 * visible. Deletes are soft until the undo snackbar goes away. Share and save first collect the
 * marked media on a worker thread, then pick an image export mode, and for saving get storage
 * permission, before the job goes to the activity.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import unnamed.AlarmViewPreferences;
import unnamed.NormalHost;
import unnamed.AppConfig;
import unnamed.BaseCameraSettings;
import unnamed.AdapterInteractionListener;
import unnamed.BoxEventListener;
import unnamed.CameraUtils;
import unnamed.BasicListDialog;
import cz.renrotix.securitycamera.monitor.DayHeader;
import unnamed.DrawableIds;
import cz.renrotix.securitycamera.monitor.ImageBox;
import unnamed.LayoutRes;
import unnamed.MediaFileRequester;
import unnamed.NamedItem;
import unnamed.InfoDialog;
import androidx.core.util.Pair;
import unnamed.PermissionUtils;
import unnamed.ResourceIds3;
import unnamed.StringResources;
import unnamed.ViewIds;
import unnamed.Log2;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearSmoothScroller;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment that renders the alarm list and answers both the adapter's callbacks and the box
 * callbacks. It must be hosted by AlertsActivity, which also serves as its NormalHost, because
 * onAttach casts the host activity to that type.
 */
@SuppressWarnings({"SameReturnValue", "ConstantConditions"})
public class AlarmsFragment extends Fragment implements AdapterInteractionListener, BoxEventListener {

    // Argument keys for the item name and pixel offset that the list scrolls to when the view is
    // built, and again after an undo restores deleted alarms.
    private static final String EXTRA_SCROLL_TO_NAME = "scrollToId";
    private static final String EXTRA_SCROLL_OFFSET = "scrollOffset";
    // Saved-state key for the connection progress bar: it holds the bar's value while visible, or
    // -1 so that the restored bar stays hidden.
    private static final String RTC_CONNECTION_PROGRESS = "rtcConnectionProgress";
    // Saved-state key for the export mode that is kept while storage permission is being asked
    // for, so the save can still go ahead after the activity is recreated.
    private static final String EXTRA_EXPORT_IMAGES_AS = "exportImagesAs";

    private RecyclerView mRecyclerView;
    private GridLayoutManager layoutManager;
    private TextView centralText;
    private LinearProgressIndicator rtcConnectionProgress;
    private CoordinatorLayout coordinator;
    private MenuItem shareButton;
    private MenuItem deleteButton;
    private MenuItem downloadButton;
    private MaterialToolbar topAppBar;

    private NormalHost fragmentEvents;
    private AlertsActivity mActivity;
    private Vibrator vibrator;
    // Total of marked alarms across the whole list. Expanded days add their boxes' marks, and a
    // collapsed day adds either its full count or its background-marked count. Every mark, unmark,
    // delete and undo path keeps this in step, and updateMenu reads it.
    private int markedCount;
    // Number of day headers that are both marked and collapsed. While it is above zero, updateMenu
    // hides the share and download actions.
    private int headersMarkedCollapsed;

    private AlertBoxAdapter verticalAdapter;
    // List shared with the host and the adapter; it holds DayHeader and AlertsGroup items. Adapter
    // positions equal indexes in this list, so every notify call takes an index into it.
    private List<NamedItem> data;

    private BaseCameraSettings cameraData;
    private String cameraId;
    private boolean isShared;

    private int pxMarginStandard;
    private int pxInterGrid;
    // Current grid and grouping choices, read from the stored preferences and passed to the
    // dialogs as the preselected entries.
    private int gridMode;
    private int groupingMode;
    private int gridColumns;

    // True while the central text covers the list; it starts true so the first dismissMainInfo
    // call really hides the text.
    private boolean isMainInfoShown;
    // Set at the end of onViewCreated and cleared in onDestroyView, so callers can tell whether
    // the view fields may be used.
    private boolean viewCreated;
    // Backup handed over by afterDeleteLastInPreview. It is consumed once when the next view is
    // built, which shows the undo snackbar for it.
    private AlarmBackupManager previewLastItemDeleteBack;

    private AppSettings gNotifier;
    // Export mode remembered while a storage permission request or its rationale dialog is
    // pending; onPermissionsResult uses it to resume the save.
    private AlertsExportMedia.ImageExportMode exportImagesAs;

    // Builds the fragment with its arguments. onCreate reads the camera id and shared flag back,
    // and onViewCreated reads the scroll name and offset.
    public static AlarmsFragment create(String cameraId, boolean isShared, String scrollToName, int scrollOffset) {
        AlarmsFragment fragment = new AlarmsFragment();
        Bundle args = new Bundle();
        args.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        args.putBoolean("cz.renrotix.securitycamera.cameraIsShared", isShared);
        args.putString(EXTRA_SCROLL_TO_NAME, scrollToName);
        args.putInt(EXTRA_SCROLL_OFFSET, scrollOffset);
        fragment.setArguments(args);
        return fragment;
    }

    // Hides the progress bar and resets it to zero; it is posted one second after the bar reaches
    // 100 and cancelled if new progress arrives first.
    private final Runnable connectionProgressGone = new Runnable() {
        @Override
        public void run() {
            rtcConnectionProgress.setVisibility(View.GONE);
            rtcConnectionProgress.setProgress(0);
        }
    };

    // Caches the host activity, the settings singleton and the vibrator service, and asks the host
    // for normal system bars as soon as the fragment attaches.
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log2.rootTree.d("onAttach");
        // The same activity object is used both as the concrete AlertsActivity and, below, through
        // the NormalHost interface.
        mActivity = (AlertsActivity) requireActivity();
        gNotifier = AppSettings.getInstance(context);
        fragmentEvents = mActivity;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        fragmentEvents.onNormalSystemBarsRequest();
    }

    // Loads pixel sizes and column count, takes the shared list and camera data from the host, and
    // rebuilds the marked total from what the items already hold. Missing arguments or an
    // IllegalStateException make it ask the host to close the fragment and stop.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.rootTree.d("onCreate");

        pxMarginStandard = getResources().getDimensionPixelSize(R.dimen.activity_standard_margin);
        pxInterGrid = getResources().getDimensionPixelSize(R.dimen.inter_grid_padding);
        // The column count comes from the host, not from the saved grid mode preference.
        gridColumns = fragmentEvents.onGetGridColumnsRequest();
        isMainInfoShown = true;

        try {
            Bundle args = getArguments();
            if (args == null) {
                throw new SCException("arguments are null");
            }
            cameraId = args.getString("cz.renrotix.securitycamera.cameraId");
            isShared = args.getBoolean("cz.renrotix.securitycamera.cameraIsShared");

            data = fragmentEvents.normalFragmentRequestData();
            cameraData = fragmentEvents.normalFragmentRequestCameraData();

            // Recounts marks from the items so a recreated fragment keeps the selection. Expanded
            // headers add nothing here because their boxes are counted on their own. Example: a
            // collapsed, marked day of 12 alarms adds 12; a collapsed, unmarked day with 3
            // background marks adds 3.
            markedCount = 0;
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) instanceof AlertsGroup) {
                    AlertsGroup box = (AlertsGroup) data.get(i);
                    markedCount += box.markedCount;
                } else if (data.get(i) instanceof DayHeader) {
                    DayHeader header = (DayHeader) data.get(i);
                    if (!header.isExpanded()) {
                        markedCount += header.isMarked() ? header.getDayData().getCount() : header.getBckMarkedCount();
                    }
                }
            }

        } catch (SCException | IllegalStateException e) {
            // Any failure while reading arguments or host data closes the fragment, and the saved
            // state is then not read.
            Log2.rootTree.e(e, "Cannot start preview: %s", e.getMessage());
            fragmentEvents.normalFragmentCloseRequest();
            return;
        }

        // The export mode is restored only when it was saved, which happens only while a
        // permission flow had set it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_EXPORT_IMAGES_AS)) {
                exportImagesAs = AlertsExportMedia.ImageExportMode.valueOf(savedInstanceState.getString(EXTRA_EXPORT_IMAGES_AS));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_alerts2, container, false);
    }

    // Builds the toolbar, the optional banner, the grid with its adapter and decoration, and the
    // scroll position, progress bar, central text, pending undo snackbar and menu, in that order.
    // The adapter must exist before the span lookup and scroll restore use it.
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        topAppBar = view.findViewById(ViewIds.alerts_appbar);
        RelativeLayout mainLayout = view.findViewById(ViewIds.alerts_main_layout);
        // apply system bar insets as padding of the toolbar and the main layout
        ViewCompat.setOnApplyWindowInsetsListener(topAppBar, (v, insets) -> {
            // Cutout insets are joined with the system bars so content also avoids a display
            // notch. The toolbar takes the top inset and the main layout takes the sides and
            // bottom.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            topAppBar.setPadding(bars.left, bars.top, bars.right, 0);
            mainLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // applied twice.
            return WindowInsetsCompat.CONSUMED;
        });
        mActivity.setSupportActionBar(topAppBar);

        mRecyclerView = view.findViewById(ViewIds.alerts_recycler2);
        // In grid mode the list gets pxInterGrid padding on every side. Added to the decoration's
        // per-cell offsets, this gives the same 2 × pxInterGrid gap at the edges as between cells.
        if (gridColumns > 1) {
            mRecyclerView.setPadding(pxInterGrid, pxInterGrid, pxInterGrid, pxInterGrid);
        } else {
            mRecyclerView.setPadding(0, 0, 0, 0);
        }

        coordinator = view.findViewById(ViewIds.alerts_coordinator2);

        // The banner is sized to the window width in dp, with its height scaled by width band and
        // capped by the window height.
        if (gNotifier.showAds()) {
            int containerSizeDP = CameraUtils.pxToDp(requireContext(), CameraUtils.getWindowSize(mActivity).x);
            AdSize adSize;
            int availableHeight = CameraUtils.pxToDp(requireContext(), CameraUtils.getWindowSize(mActivity).y);
            // When the converted height comes back as -1, the standard BANNER size is used.
            if (availableHeight == -1) {
                adSize = AdSize.BANNER;
            } else {
                // The cap is 15 % of the window height, but never over 90 dp. Example: width 700
                // dp and height 800 dp give cap min(90, 120) = 90; 700 > 655, so the height is
                // round(700 / 728 × 90) = 87, giving AdSize(700, 87). A 360 × 600 window gives
                // round(360 / 320 × 50) = 56.
                int maxAdHeight = Math.min(90, Math.round(availableHeight * 0.15f));
                int adHeight;
                if (containerSizeDP > 655) {
                    adHeight = Math.round(containerSizeDP / 728.0f * 90.0f);
                } else if (containerSizeDP > 632) {
                    adHeight = 81;
                } else if (containerSizeDP > 526) {
                    adHeight = Math.round(containerSizeDP / 468.0f * 60.0f);
                } else if (containerSizeDP > 432) {
                    adHeight = 68;
                } else {
                    adHeight = Math.round(containerSizeDP / 320.0f * 50.0f);
                }
                // The 50 dp floor is applied after the cap, so it wins on short windows. Example:
                // width 360 dp and height 300 dp give cap 45 and height 56; min gives 45, and max
                // with 50 gives 50.
                adSize = new AdSize(containerSizeDP, Math.max(Math.min(adHeight, maxAdHeight), 50));
            }
            // Bottom padding equal to the banner height lets the last rows scroll clear of the
            // banner, which is pinned to the bottom of the same layout.
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                    mRecyclerView.getPaddingTop(),
                    mRecyclerView.getPaddingRight(),
                    adSize.getHeightInPixels(requireContext()));
            AdView mAdView = new AdView(requireContext());
            mAdView.setAdSize(adSize);
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log2.rootTree.e("Error loading ads: %s", loadAdError.toString());
                }
            });
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            if (AppConfig.getInstance().ALERTS_BOTTOM_AD_COLLAPSIBLE()) {
                Bundle extras = new Bundle();
                extras.putString("collapsible", "bottom");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            mAdView.loadAd(adRequestBuilder.build());
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The banner is inserted at the coordinator's index, before it in child order, so the
            // coordinator and its snackbars draw on top of the banner.
            int coordPos = mainLayout.indexOfChild(coordinator);
            mainLayout.addView(mAdView, coordPos, adParams);
        }

        // The adapter gets this fragment as its interaction listener; every mark, header, preview
        // and media callback below comes back through it.
        verticalAdapter = new AlertBoxAdapter(
                requireContext(),
                data,
                cameraData.getUserId(),
                cameraId,
                isShared,
                AlarmsFragment.this);
        gridMode = AlarmViewPreferences.getAlarmGridMode(requireContext());
        layoutManager = new GridLayoutManager(requireContext(), gridColumns);
        mRecyclerView.setLayoutManager(layoutManager);
        // Headers span the full row and every box takes one cell, so each day starts on a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (verticalAdapter.isHeader(position)) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        // This decoration is the only one added, so scrollToHeader can fetch it at index 0.
        mRecyclerView.addItemDecoration(new ItemSpacingDecoration(gridColumns));
        if (mRecyclerView.getItemAnimator() != null) {
            // shorten the add animation
            mRecyclerView.getItemAnimator().setAddDuration(80);
        }
        groupingMode = AlarmViewPreferences.getAlarmGroupingMode(requireContext());
        mRecyclerView.setAdapter(verticalAdapter);

        // Restores the position asked for at creation; a null name leaves the list at the top.
        if (getArguments() != null) {
            scrollToPosition(getArguments().getString(EXTRA_SCROLL_TO_NAME), getArguments().getInt(EXTRA_SCROLL_OFFSET));
        }

        // Lets the adapter react to every scroll step, for example to update the rows now shown.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                verticalAdapter.onScroll(recyclerView);
            }
        });

        rtcConnectionProgress = view.findViewById(ViewIds.alerts_progress4);
        // With no saved state, or when the bar was hidden at save time, -1 keeps the bar hidden.
        int showProgressValue = savedInstanceState != null
                ? savedInstanceState.getInt(RTC_CONNECTION_PROGRESS, -1)
                : -1;
        setRtcConnectionProgress(showProgressValue);

        centralText = view.findViewById(ViewIds.alerts_loading2);
        // With no items yet, the loading text is shown first. The delayed check swaps it for the
        // no-alarms text only if nothing arrived within 5 seconds, since dismissMainInfo clears
        // isMainInfoShown.
        if (data.isEmpty()) {
            showMainInfo(StringResources.loading);
            // if still nothing arrived, replace the loading text
            centralText.postDelayed(() -> {
                if (isMainInfoShown) {
                    centralText.setText(StringResources.mon_no_alarms);
                }
            }, 5000);
        } else {
            dismissMainInfo();
        }

        // The field is cleared before the snackbar is built, so the undo offer appears at most
        // once per handed-over backup.
        if (null != previewLastItemDeleteBack) {
            AlarmBackupManager deleteBack = previewLastItemDeleteBack;
            previewLastItemDeleteBack = null;
            //noinspection SpellCheckingInspection
            Snackbar snackbar = Snackbar.make(
                    coordinator,
                    getResources().getQuantityString(R.plurals.mon_alarms_deleted, deleteBack.getRemovedCount(), deleteBack.getRemovedCount()),
                    Snackbar.LENGTH_LONG);
            // Undo restores the alarms and adds back their marks, then reapplies the argument
            // scroll position because the restored items shift positions.
            snackbar.setAction(StringResources.mon_alarms_deleted_back, v -> {
                deleteBack.restoreAlarms();
                // Adds rather than sets, because marks made since the delete must stay counted.
                markedCount = deleteBack.getRestoredMarkedCount() + markedCount;
                mActivity.invalidateOptionsMenu();
                if (getArguments() != null) {
                    scrollToPosition(getArguments().getString(EXTRA_SCROLL_TO_NAME), getArguments().getInt(EXTRA_SCROLL_OFFSET));
                }
            });
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Event 1 is the only dismissal that keeps the alarms; every other way the bar
                    // closes commits the delete.
                    if (event != 1) {
                        deleteBack.deleteAlarms();
                    }
                }
            });
            snackbar.show();
        }

        // Bound to the view lifecycle at RESUMED, so the menu items are there only while the view
        // is resumed and are removed with the view. onPrepareMenu runs on each
        // invalidateOptionsMenu call, which is how marking changes refresh the toolbar.
        mActivity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_mon_alerts, menu);
                deleteButton = menu.findItem(ViewIds.action_alarms_delete);
                shareButton = menu.findItem(ViewIds.action_alarms_share);
                downloadButton = menu.findItem(ViewIds.action_alarms_save);
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                updateMenu(menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == android.R.id.home) {
                    onBackPressed();
                } else if (id == ViewIds.action_alarms_grid) {
                    showGridDialog();
                } else if (id == ViewIds.action_alarms_grouping) {
                    showGroupingDialog();
                } else if (id == ViewIds.action_alarms_delete) {
                    deleteMarked();
                } else if (id == ViewIds.action_alarms_share) {
                    shareMarked();
                } else if (id == ViewIds.action_alarms_save) {
                    saveMarked();
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void onMenuClosed(@NonNull Menu menu) {
                // do nothing
            }
        }, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);


        // Set last, so isViewCreated turns true only after every view field above is assigned.
        viewCreated = true;
    }

    // Saves the pending export mode and the progress bar value; a hidden bar is stored as -1 so it
    // comes back hidden.
    @Override
    public void onSaveInstanceState(@NonNull Bundle outstate) {
        if (exportImagesAs != null) {
            outstate.putString(EXTRA_EXPORT_IMAGES_AS, exportImagesAs.name());
        }
        // The progress is read from the bar itself, so this needs the view to still exist when
        // state is saved.
        int progressValue = rtcConnectionProgress.getVisibility() == View.VISIBLE
                ? rtcConnectionProgress.getProgress()
                : -1;
        outstate.putInt(RTC_CONNECTION_PROGRESS, progressValue);
        super.onSaveInstanceState(outstate);
    }

    // Clears the flag first, then detaches the scroll listener and the adapter so the destroyed
    // view no longer holds the adapter.
    @Override
    public void onDestroyView() {
        viewCreated = false;
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    //region public API
    public void afterDeleteLastInPreview(AlarmBackupManager backup) {
        // The backup is redirected to this fragment's box events and kept until onViewCreated
        // shows its undo snackbar.
        backup.setEventsListener(AlarmsFragment.this);
        previewLastItemDeleteBack = backup;
    }

    // Hides the list but keeps its layout (INVISIBLE, not GONE) and shows the given message in the
    // centre.
    public void showMainInfo(int resourceId) {
        mRecyclerView.setVisibility(View.INVISIBLE);
        centralText.setText(resourceId);
        centralText.setVisibility(View.VISIBLE);
        isMainInfoShown = true;
    }

    // Does nothing while the list is already showing, so repeated insert notifications cost
    // nothing.
    public void dismissMainInfo() {
        if (isMainInfoShown) {
            centralText.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            isMainInfoShown = false;
        }
    }

    // Returns the first visible item's name and its top in pixels, the pair that
    // scrollToPosition(String, int) restores. It returns null before layout, with no visible item,
    // or when that item has no view.
    public Pair<String, Integer> getScrollPosition() {
        if (layoutManager == null) {
            return null;
        }
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            return null; //no view at all
        }
        View firstView = layoutManager.findViewByPosition(firstVisiblePosition);
        if (firstView == null) {
            return null; //just in case
        }
        // The name, not the index, is kept, so the position survives items being added or removed
        // before it.
        String firstVisibleName = data.get(firstVisiblePosition).getName();
        int firstViewTop = firstView.getTop();
        return new Pair<>(firstVisibleName, firstViewTop);
    }

    @Override
    @NonNull
    public MediaFileRequester getVideoFileRequester() {
        return mActivity.getMediaFileRequester();
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    // The caller must already have removed the item from the shared list; the empty check reads
    // the list after the removal.
    public void notifyItemRemoved(int position) {
        verticalAdapter.notifyItemRemoved(position);
        if (data.isEmpty()) {
            showMainInfo(StringResources.mon_no_alarms);
        }
    }

    public void notifyItemChanged(int position) {
        verticalAdapter.notifyItemChanged(position);
    }

    // The central text is hidden first so the new row is seen animating in.
    public void notifyItemInserted(int position) {
        dismissMainInfo();
        verticalAdapter.notifyItemInserted(position);
    }

    // Image changes inside a box go straight to its bound image panel; when the box is off screen
    // there is no holder and nothing is done, since binding will read the current data later.
    public void notifyImageInserted(int boxPosition, int imagePosition) {
        AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
        if (holder instanceof AlertImagesPanel) {
            AlertImagesPanel panel = (AlertImagesPanel) holder;
            panel.notifyImageInserted(imagePosition);
        }
    }

    public void notifyImageRemoved(int boxPosition, int imagePosition) {
        AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
        //noinspection IfCanBeSwitch
        if (holder instanceof AlertImagesPanel) {
            AlertImagesPanel panel = (AlertImagesPanel) holder;
            panel.notifyImageRemoved(imagePosition);
        }
    }

    // Range removals are passed straight to the adapter with no empty-list check.
    public void notifyItemsRangeRemoved(int from, int length) {
        verticalAdapter.notifyItemRangeRemoved(from, length);
    }

    // After a header tap, scrolls so the day is as visible as it can be. It estimates the pixel
    // height of the boxes below the header, returns if they already fit, pins the header to the
    // top if they cannot fit with it, and otherwise brings the first box after the header into
    // view.
    public void scrollToHeader(String headerName) {
        try {
            int headerPos = findHeaderPosition(headerName);
            if (headerPos < 0) {
                return; //header not found or data == null
            }
            AlertHeaderViewHolder headerHolder = (AlertHeaderViewHolder) mRecyclerView.findViewHolderForAdapterPosition(headerPos);
            if (headerHolder == null) {
                return;
            }
            // The header's top edge, with decoration, relative to the list.
            int headerTopOffset = layoutManager.getDecoratedTop(headerHolder.itemView);
            // Despite the name, this is the list's full height, the bottom edge that the content
            // must fit above.
            int headerBottomOffset = layoutManager.getHeight();
            int totalHeight = 0;
            int pos = headerPos;
            while (++pos < data.size()) {
                NamedItem item = data.get(pos);
                //noinspection IfCanBeSwitch
                if (item instanceof ImageBox) {
                    ImageBox box = (ImageBox) item;
                    // Each image box is estimated as the cell width divided by its smallest image
                    // ratio, plus the decoration's bottom margin. Example: cell 500 px, ratio 1.25
                    // and margin 8 give 408 px. The walk stops at the first item that is not an
                    // ImageBox.
                    totalHeight += (int) (getGridWidth() / box.getMinImageRatio());
                    totalHeight += ((ItemSpacingDecoration) mRecyclerView.getItemDecorationAt(0)).getBottomMargin();
                } else {
                    break;
                }
            }

            // When another item follows the day, room for one more header is added so the next
            // day's header also comes into view.
            if (pos < data.size()) {
                //if we are not at the last item, add header height to total height
                totalHeight += getResources().getDimensionPixelSize(R.dimen.alerts_header_height);
            }

            // Example: header top 300, two boxes of 408 plus a 48 px header make 864; 300 + 864 =
            // 1164 > 1000 px list, so scrolling goes on.
            if (headerTopOffset + totalHeight <= headerBottomOffset) {
                return; //everything is already visible
            }

            int headerHeight = getResources().getDimensionPixelSize(R.dimen.alerts_header_height);
            // Continuing the example: 864 + 48 = 912 ≤ 1000, so the box branch is taken; at 960 px
            // of content it would be 1008 > 1000, and the header is snapped to the top.
            if (totalHeight + headerHeight > headerBottomOffset) {
                //make sure, that header will stay visible
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(requireContext()) {
                    @Override
                    public int getVerticalSnapPreference() {
                        return -1;
                    }
                };
                smoothScroller.setTargetPosition(headerPos);
                layoutManager.startSmoothScroll(smoothScroller);
                Log2.rootTree.d("Scrolling header %1$s at pos %2$d to top", headerName, headerPos);
            } else {
                //show whole boxes by scrolling one item after header
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(requireContext()) {
                    @Override
                    public int getVerticalSnapPreference() {
                        return 1;
                    }
                };
                // Targets the first box after the header with the opposite snap preference, which
                // scrolls the day's boxes up into view.
                smoothScroller.setTargetPosition(headerPos + 1);
                layoutManager.startSmoothScroll(smoothScroller);
                Log2.rootTree.d("Scrolling header %1$s at pos %2$d to next box", headerName, headerPos);
            }
        } catch (Exception e) {
            // Any exception, such as a holder that is not a header holder, is logged at debug
            // level and the scroll is skipped.
            Log2.rootTree.d("ScrollAfterHeaderClick cannot scroll: %s", e.getMessage());
        }
    }

    // Jumps without animation and with no offset, unlike the name-based overload below.
    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    // Restores a position saved by getScrollPosition: the item of that name is put at the given top
    // offset. A missing name (null) or an item no longer in the list leaves the list at the top.
    private void scrollToPosition(String name, int offset) {
        if (name == null || layoutManager == null) {
            return;
        }
        // Works only because the shared list is kept sorted in the same order that NamedItem uses
        // to compare itself with a name string.
        int position = Collections.binarySearch(data, name);
        if (position >= 0) {
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    // One-shot hook: the listener removes itself before running the task, so the task runs once,
    // after the next layout pass.
    public void setGlobalLayoutListener(final Runnable runAfter) {
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        runAfter.run();
                    }
                });
    }

    // A negative value hides and resets the bar. Any other value is clamped to 0..100. On API 24
    // and later the value is set with animation; older versions use a plain
    // setProgress.
    public void setRtcConnectionProgress(int progress) {
        if (progress < 0) {
            rtcConnectionProgress.setVisibility(View.GONE);
            rtcConnectionProgress.setProgress(0);
        } else {
            rtcConnectionProgress.setVisibility(View.VISIBLE);
            // Cancels any pending hide, so new progress after reaching 100 keeps the bar visible.
            rtcConnectionProgress.removeCallbacks(connectionProgressGone);
            progress = MathUtils.clamp(progress, 0, 100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rtcConnectionProgress.setProgress(progress, true);
            } else {
                rtcConnectionProgress.setProgress(progress);
            }
            // Example: 130 is clamped to 100, shown, and the bar is hidden one second later unless
            // another value arrives first.
            if (progress == 100) {
                // hide after a short delay
                rtcConnectionProgress.postDelayed(connectionProgressGone, 1000);
            }
        }
    }
    //endregion

    public void tryAnimateBox(int position) {
        // Only image panels and video boxes blink; headers and other holders, or a box that is off
        // screen (null holder), are ignored.
        AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (!(holder instanceof AlertImagesPanel) && !(holder instanceof AlertVideoBox)) {
            return;
        }
        runBoxAnimation(holder.itemView);
    }

    //region listener for main toolbar menu
    private void deleteMarked() {
        // In demo mode nothing is removed and a toast explains that.
        if (mActivity.isDemo()) {
            Toast.makeText(requireContext(), StringResources.mon_cam_demo_alerts_delete, Toast.LENGTH_LONG).show();
            return;
        }

        // The backup manager removes the marked alarms from the shared list at once. It keeps them
        // so they can be restored, or deleted for good when the snackbar closes.
        AlarmBackupManager deleteBack = new AlarmBackupManager(requireContext(), data, cameraId, AlarmsFragment.this);
        try {
            // Captured before the count is zeroed below, so undo can put back exactly the marks
            // that were deleted.
            int countAtStart = markedCount;
            deleteBack.removeMarkedAlarms();
            Log2.rootTree.d("Alarms softly deleted %d", markedCount);

            // The message uses markedCount before it is reset. The duration is a custom 4000 ms,
            // not one of the Snackbar length constants.
            Snackbar snackbar = Snackbar.make(
                    coordinator,
                    getResources().getQuantityString(R.plurals.mon_alarms_deleted, markedCount, markedCount),
                    4000);
            snackbar.setAction(StringResources.mon_alarms_deleted_back, v -> {
                        deleteBack.restoreAlarms();
                        // Undo sets the total back to the pre-delete value instead of adding,
                        // unlike the preview undo path.
                        markedCount = countAtStart;
                        mActivity.supportInvalidateOptionsMenu();
                    });
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // As with the preview snackbar, any dismissal other than event 1 makes the
                    // removal permanent.
                    if (event != 1) {
                        deleteBack.deleteAlarms();
                    }
                }
            });
            snackbar.show();

            // The deleted alarms no longer carry marks in the list, so the selection total starts
            // again from zero.
            markedCount = 0;
        } catch (SCException e) {
            // On failure every remaining mark is cleared and markedCount is zeroed, so the toolbar
            // leaves selection mode.
            unmarkAll();
            Log2.rootTree.e(e, "Error deleting marked alarms: %s", e.getMessage());
        }

        // Refreshes the toolbar in every path, success or failure.
        mActivity.supportInvalidateOptionsMenu();
    }

    private void showGridDialog() {
        String[] gridCaptions = AlarmViewPreferences.getAlarmGridModeList(requireContext());
        // Request code 15 routes the choice back to onBasicListDialogAction; the current grid mode
        // is passed in as the selected entry.
        BasicListDialog.newInstance(15, getString(StringResources.mon_alarms_set_grid_title), gridCaptions, gridMode)
                .show(mActivity.getSupportFragmentManager(), "MON_DIALOG_GRID");
    }

    private void showGroupingDialog() {
        String[] groupingCaptions = AlarmViewPreferences.getAlarmGroupingModeList(requireContext());
        // Request code 16 routes the choice back to onBasicListDialogAction; the grouping branch
        // there saves it and rebuilds the list.
        BasicListDialog.newInstance(16, getString(StringResources.mon_alarms_set_grouping_title), groupingCaptions, groupingMode)
                .show(mActivity.getSupportFragmentManager(), "MON_DIALOG_GROUPING");
    }

    // Passing null media means the marks must be collected again, which is what happens after a
    // dialog choice or a permission grant. Otherwise the already collected media are used.
    private void exportMarkedMedia1(String action, AlertsActivity.AlarmsEvent allMedia, AlertsExportMedia.ImageExportMode imageExportMode) {
        if (allMedia == null) {
            getMarkedMedia().addOnSuccessListener(markedMedia -> exportMarkedMedia2(action, markedMedia.mediaToExport(), imageExportMode));
        } else {
            exportMarkedMedia2(action, allMedia, imageExportMode);
        }
    }

    private void exportMarkedMedia2(String action, AlertsActivity.AlarmsEvent allMedia, AlertsExportMedia.ImageExportMode imageExportMode) {
        // The buttons are enabled again once the job is handed to the activity, ending the
        // disabled period started by share or save.
        mActivity.onExportMediaRequest(action, allMedia, imageExportMode);
        enableMediaButtons(true);
    }

    private void shareMarked() {
        // The action buttons stay disabled while marked media are collected, so the same action
        // cannot start twice.
        enableMediaButtons(false);
        // The listener is tied to the activity, so it runs on the main thread and is dropped when
        // the activity stops.
        getMarkedMedia().addOnSuccessListener(mActivity, this::shareMarkedResult);
    }

    private void shareMarkedResult(MarkedMedia mediaToExport) {

        AlertsActivity.AlarmsEvent allMedia = mediaToExport.mediaToExport();

        // With nothing to export the buttons are just enabled again.
        if (allMedia.imagesCount() == 0 && allMedia.videosCount() == 0) {
            enableMediaButtons(true);
        } else {
            // Image count picks the mode: over 50 images always go as VIDEO, under 4 as LOW_RES,
            // and 4 to 50 lets the user choose. Example: 3 images and 5 videos are shared at once
            // as LOW_RES.
            if (allMedia.imagesCount() > 50) {
                // extreme case
                exportMediaPermission("exportMediaShare", allMedia, AlertsExportMedia.ImageExportMode.VIDEO);
            } else if (allMedia.imagesCount() < 4) {
                exportMediaPermission("exportMediaShare", allMedia, AlertsExportMedia.ImageExportMode.LOW_RES);
            } else {
                // Captions and values are parallel arrays; onBasicListDialogAction turns the
                // returned string back into the enum with valueOf, so the values must be enum
                // names.
                String[] captions = new String[]{
                        getString(StringResources.mon_alarms_get_images_as_images),
                        getString(StringResources.mon_alarms_get_images_as_video),
                };
                String[] values = new String[]{
                        AlertsExportMedia.ImageExportMode.LOW_RES.name(),
                        AlertsExportMedia.ImageExportMode.VIDEO.name()
                };
                // Request code 80 makes onBasicListDialogAction share with the chosen mode; the
                // buttons stay disabled until that export runs.
                BasicListDialog.newInstance(
                        80,
                        getString(StringResources.mon_alarms_share_title),
                        captions,
                        values,
                        48)
                        .show(mActivity.getSupportFragmentManager(), "MON_DIALOG_SHARE_IMAGES_AS");
            }
        }
    }

    private void saveMarked() {
        enableMediaButtons(false);
        getMarkedMedia().addOnSuccessListener(mActivity, this::saveMarkedResult);
    }

    private void saveMarkedResult(MarkedMedia mediaToExport) {

        // Saving offers LOW_RES always, VIDEO from 4 images up, and HIGH_RES only with a live data
        // connection and at least one image that is not night vision.
        AlertsActivity.AlarmsEvent allMedia = mediaToExport.mediaToExport();

        if (allMedia.imagesCount() == 0 && allMedia.videosCount() == 0) {
            enableMediaButtons(true);
        } else {
            ArrayList<String> captions = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            captions.add(getString(StringResources.mon_alarms_get_images_as_images));
            values.add(AlertsExportMedia.ImageExportMode.LOW_RES.name());
            // Example: 3 images give no VIDEO option; 10 images, all night vision, give no
            // HIGH_RES even when connected.
            if (allMedia.imagesCount() >= 4) {
                captions.add(getString(StringResources.mon_alarms_get_images_as_video));
                values.add(AlertsExportMedia.ImageExportMode.VIDEO.name());
            }
            if (mActivity.isRtcDataConnected() && allMedia.imagesCount() > mediaToExport.imagesNightCount()) {
                captions.add(getString(StringResources.mon_alarms_get_images_as_hires));
                values.add(AlertsExportMedia.ImageExportMode.HIGH_RES.name());
            }

            // Request code 81 brings the chosen mode back to onBasicListDialogAction for saving.
            if (captions.size() > 1) {
                BasicListDialog.newInstance(
                        81,
                        getString(StringResources.mon_alarms_save_title),
                        captions.toArray(new String[0]),
                        values.toArray(new String[0]),
                        48)
                        .show(mActivity.getSupportFragmentManager(), "MON_DIALOG_DOWNLOAD_IMAGES_AS");
            } else {
                // if only one option, use it
                exportMediaPermission("exportMediaSave", allMedia, AlertsExportMedia.ImageExportMode.LOW_RES);
            }
        }
    }

    // Marks every alarm in the boxes that follow the header at adapterPos, up to the next item
    // that is not a box (the next header or the end of the list).
    private void markWholeDay(int adapterPos) {
        for (int i = adapterPos + 1; i < data.size(); i++) {
            NamedItem item = data.get(i);
            if ((item instanceof AlertsGroup)) {
                AlertsGroup group = (AlertsGroup) item;
                // Clearing the flag stops a later tap inside the box from being read as a mark-all
                // tap.
                group.readyToMarkAll = false;
                List<MediaRecord> box = group.getAlarmsData();
                for (MediaRecord alarm : box) {
                    // Only alarms not yet marked add to the total, so marking a day that was
                    // partly marked never counts twice. Example: a box of 5 with 2 marked adds 3.
                    if (!alarm.marked) {
                        markedCount++;
                    }
                    alarm.marked = true;
                }
                group.markedCount = box.size();
                // Image panels are updated directly on their holder; timelines are rebound with
                // the mark payload; boxes off screen show the new marks when next bound.
                if (group instanceof ImageBox) {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                    //noinspection IfCanBeSwitch
                    if (holder instanceof AlertImagesPanel) {
                        AlertImagesPanel panel = (AlertImagesPanel) holder;
                        panel.markAll();
                    }
                } else if (group instanceof AlarmTimeline) {
                    verticalAdapter.notifyItemChanged(i, "adapterUpdateMark");
                }
            } else {
                break;
            }
        }
    }

    // Returns a task resolved from a new thread with the marked alarms and their image, video and
    // night-vision image counts. Callers add success listeners to get the result.
    private Task<MarkedMedia> getMarkedMedia() {
        TaskCompletionSource<MarkedMedia> taskCompletionSource = new TaskCompletionSource<>();
        // collect marked alarms off the main thread, newest first
        new Thread(() -> {
            ArrayList<MediaRecord> markedAlarms = new ArrayList<>(markedCount);
            int imagesCount = 0;
            int videosCount = 0;
            int imagesNightCount = 0;
            for (int i = data.size() - 1; i >= 0; i--) {
                NamedItem item = data.get(i);
                // Every item that is not a DayHeader is cast to AlertsGroup, so the list must hold
                // only these two kinds.
                if (!(item instanceof DayHeader)) {
                    AlertsGroup box = (AlertsGroup) item;
                    if (box.markedCount > 0) {
                        boolean isImageBox = box instanceof ImageBox;
                        List<MediaRecord> alarms = box.getAlarmsData();
                        for (int index = 0; index < alarms.size(); index++) {
                            MediaRecord alarm = alarms.get(index);
                            if (alarm.marked) {
                                markedAlarms.add(alarms.get(index));
                                if (isImageBox) {
                                    imagesCount++;
                                    // An alarm counts as a night image only when it lives in an
                                    // ImageBox and is a MotionSnapshot reporting night vision;
                                    // saveMarkedResult compares this with the image count.
                                    if (alarm instanceof MotionSnapshot && ((MotionSnapshot) alarm).isNightVision()) {
                                        imagesNightCount++;
                                    }
                                } else {
                                    videosCount++;
                                }
                            }
                        }
                    }
                }
            }
            // The pre-sized list is a capacity hint only; setResult completes the task for the
            // waiting listeners.
            taskCompletionSource.setResult(new MarkedMedia(
                    new AlertsActivity.AlarmsEvent(imagesCount, videosCount, markedAlarms), imagesNightCount));
        }).start();
        return taskCompletionSource.getTask();
    }

    // Clears every mark and every day's marked or background-marked state, refreshing only rows
    // whose state changed. It leaves headersMarkedCollapsed alone; onBackPressed resets that.
    private void unmarkAll() {
        for (int i = 0; i < data.size(); i++) {
            NamedItem pos = data.get(i);
            if (pos instanceof DayHeader) {
                DayHeader header = (DayHeader) pos;
                if (header.isMarked()) {
                    header.setMarked(false);
                    verticalAdapter.notifyItemChanged(i);
                } else if (header.getBckMarkedCount() > 0) {
                    header.cleanBckMarked();
                    verticalAdapter.notifyItemChanged(i);
                }
            } else if (pos instanceof AlertsGroup) {
                AlertsGroup box = (AlertsGroup) pos;
                // unmarkBox tells whether anything changed, so unchanged boxes are not redrawn.
                if (unmarkBox(box)) {
                    if (box instanceof ImageBox) {
                        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                        //noinspection IfCanBeSwitch
                        if (holder instanceof AlertImagesPanel) {
                            AlertImagesPanel boxHolder = (AlertImagesPanel) holder;
                            boxHolder.unmarkAll();
                        }
                    } else if (box instanceof AlarmTimeline) {
                        verticalAdapter.notifyItemChanged(i, "adapterUpdateMark");
                    }
                }
            }
        }
        // Zeroed at the end, because the loop does not subtract per alarm.
        markedCount = 0;
    }

    // Mirror of markWholeDay: unmarks each box up to the next non-box item, and subtracts only
    // alarms that were marked.
    private void unmarkWholeDay(int adapterPos) {
        for (int i = adapterPos + 1; i < data.size(); i++) {
            NamedItem item = data.get(i);
            if ((item instanceof AlertsGroup)) {
                AlertsGroup group = (AlertsGroup) item;
                group.readyToMarkAll = false;
                for (MediaRecord alarm : group.getAlarmsData()) {
                    if (alarm.marked) {
                        markedCount--;
                    }
                    alarm.marked = false;
                }
                group.markedCount = 0;
                if (group instanceof ImageBox) {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                    //noinspection IfCanBeSwitch
                    if (holder instanceof AlertImagesPanel) {
                        AlertImagesPanel panel = (AlertImagesPanel) holder;
                        panel.unmarkAll();
                    }
                } else if (group instanceof AlarmTimeline) {
                    verticalAdapter.notifyItemChanged(i, "adapterUpdateMark");
                }
            } else {
                break;
            }
        }
    }
    //endregion

    private boolean unmarkBox(AlertsGroup box) {
        // Returns true only when the box had marks; it does not touch markedCount, which the
        // caller resets.
        if (box.markedCount > 0) {
            for (MediaRecord alarm : box.getAlarmsData()) {
                alarm.marked = false;
            }
            box.markedCount = 0;
            return true;
        }
        return false; //do nothing if already unmarked
    }

    private int findHeaderPosition(String headerName) {
        // Integer.MIN_VALUE for a null name or list is negative, so callers that test for a
        // position below 0 treat it like a name that was not found.
        if (headerName == null) {
            return Integer.MIN_VALUE;
        }
        if (data == null) {
            return Integer.MIN_VALUE;
        }
        //add character 'x' to distinct header name from any box name
        headerName += 'x';
        // A miss returns a negative insertion point, which the callers reject.
        return Collections.binarySearch(data, headerName);
    }

    // Returns the index of the item named alarmName or, when there is no such item, of the first
    // item that sorts after it; -1 when the name or list is null or the name sorts past the end.
    private int findAdapterBoxPosForAlarm(String alarmName) {
        if (data == null) {
            return -1;
        }
        if (alarmName == null) {
            return -1;
        } else {
            int boxIndex = Collections.binarySearch(data, alarmName);
            if (boxIndex < 0) {
                // Turns the encoded insertion point back into an index. Example: a result of -4
                // becomes index 3.
                boxIndex = (-1 * boxIndex) - 1;
            }
            if (boxIndex >= data.size()) {
                return -1;
            } else {
                return boxIndex;
            }
        }
    }

    // Menu items are null until onCreateMenu has run, so each one is checked.
    private void enableMediaButtons(boolean value) {
        if (shareButton != null) {
            shareButton.setEnabled(value);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(value);
        }
        if (downloadButton != null) {
            downloadButton.setEnabled(value);
        }
    }

    private int getGridWidth() {
        if (gridColumns > 1) {
            // Takes off the list padding on both sides (2 × pxInterGrid) and the left and right
            // decoration of every cell (columns × 2 × pxInterGrid), then splits the rest. Example:
            // 1080 px, 3 columns, 8 px give (1080 − 48 − 16) / 3 = 338.
            return (mRecyclerView.getWidth() - gridColumns * 2 * pxInterGrid - 2 * pxInterGrid) / gridColumns;
        } else {
            return mRecyclerView.getWidth();
        }
    }

    // Sends the host the day key of the first visible item, or null when nothing is visible, so
    // the rebuilt list can be put back at about the same day.
    private void resetGroupingMode() {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        String firstVisibleName = null;
        if (firstVisibleItem != -1) {
            NamedItem item = data.get(firstVisibleItem);
            if (item instanceof DayHeader) {
                DayHeader header = (DayHeader) item;
                firstVisibleName = header.getDayData().getId();
            } else {
                // The first eight characters of a box name serve as its day key, the same prefix
                // that the mark handlers pass to findHeaderPosition.
                firstVisibleName = item.getName().substring(0, 8);
            }
        }
        fragmentEvents.onResetGroupingRequest(firstVisibleName);
    }

    // Fades the view out over 200 ms and back in once, a single 400 ms blink.
    private void runBoxAnimation(View boxView) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        boxView.startAnimation(animation);
    }

    // The menu is left as it is while the host shows a tip. Grid and grouping are hidden during a
    // selection. Delete needs marks on a camera that is not shared, and share and download need
    // marks with no marked day collapsed.
    private void updateMenu(Menu menu) {
        if (fragmentEvents.isShowingTip()) {
            return; //do nothing while a tip is showing
        }

        menu.findItem(ViewIds.action_alarms_grid).setVisible(markedCount == 0);
        menu.findItem(ViewIds.action_alarms_grouping).setVisible(markedCount == 0);

        deleteButton.setVisible(markedCount > 0 && !isShared);
        shareButton.setVisible(markedCount > 0 && headersMarkedCollapsed <= 0);
        downloadButton.setVisible(markedCount > 0 && headersMarkedCollapsed <= 0);

        Context context = getContext();
        if (context == null) {
            return;
        }

        Log2.rootTree.d("+++ settings action bar in updateMenu");

        topAppBar.setTitle((markedCount > 0)
                ? getString(StringResources.mon_title_selected, markedCount)
                : getString(StringResources.mon_alarms_title));

        // Night mode uses the surface colour and day mode the primary colour; the selection colour
        // replaces either one while anything is marked.
        int primaryColorId = CameraUtils.isNightMode(context)
                ? com.google.android.material.R.attr.colorSurface
                : com.google.android.material.R.attr.colorPrimary;
        int primaryColor = MaterialColors.getColor(context, primaryColorId, -1);
        int barColor = (markedCount > 0)
                ? ContextCompat.getColor(context, ResourceIds3.selectedItemToolbar)
                : primaryColor;
        topAppBar.setBackgroundColor(barColor);
        // While marks exist, the navigation icon is a cross; tapping it reaches onBackPressed,
        // which clears the selection.
        topAppBar.setNavigationIcon((markedCount > 0) ? DrawableIds.ic_cross_white : DrawableIds.ic_arrow_back);
        topAppBar.setNavigationContentDescription((markedCount > 0) ? StringResources.cancel_selection : StringResources.back);
    }

    // The first back press with marks only clears the selection and the collapsed-header count;
    // without marks it asks the host to close.
    public void onBackPressed() {
        if (markedCount > 0) {
            unmarkAll();
            headersMarkedCollapsed = 0;
            mActivity.supportInvalidateOptionsMenu();
        } else {
            fragmentEvents.normalFragmentCloseRequest();
        }
    }

    //region implementation of BasicListDialogListener
    public void onBasicListDialogAction(int requestCode, int position, int value, String caption) {
        // For every request code, position 0 is ignored; for grid and grouping, choosing the value
        // already in use is ignored too.
        if (requestCode == 15 && position != 0 && value != gridMode) {
            gridMode = value;
            AlarmViewPreferences.setAlarmGridMode(requireContext(), gridMode);

            DialogFragment boxDialog = (DialogFragment)
                    mActivity.getSupportFragmentManager().findFragmentByTag("MON_DIALOG_GRID");
            if (boxDialog != null) {
                boxDialog.dismiss();
            }

            // Only image boxes and timelines depend on the grid mode, so just those rows are
            // rebound, using the grid payload.
            for (int i = 0; i < data.size(); i++) {
                NamedItem item = data.get(i);
                if (item instanceof ImageBox || item instanceof AlarmTimeline) {
                    verticalAdapter.notifyItemChanged(i, "adapterUpdateGrid");
                }
            }
        } else if (requestCode == 16 && position != 0 && value != groupingMode) {
            AlarmViewPreferences.setAlarmGroupingMode(requireContext(), value);
            groupingMode = value;

            DialogFragment dayDialog = (DialogFragment)
                    mActivity.getSupportFragmentManager().findFragmentByTag("MON_DIALOG_GROUPING");
            if (dayDialog != null) {
                dayDialog.dismiss();
            }

            // Unlike the grid change, grouping asks the host to rebuild the list, keeping the
            // first visible day.
            resetGroupingMode();
        } else if (requestCode == 80 && position != 0) {
            // Null media makes the export collect the marks again, since the earlier result was
            // not kept while the dialog was open.
            exportMediaPermission("exportMediaShare", null, AlertsExportMedia.ImageExportMode.valueOf(caption));
        } else if (requestCode == 81 && position != 0) {
            exportMediaPermission("exportMediaSave", null, AlertsExportMedia.ImageExportMode.valueOf(caption));
        }
    }
    //endregion

    //region implementation of DialogOkListener
    public void onDialogOkResult(int requestCode) {
        // Code 39 is the storage info dialog shown by exportMediaPermission; accepting it goes on
        // to the permission request with code 37.
        if (requestCode == 39) {
            PermissionUtils.askForPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE", 37);
        }
    }
    //endregion

    public void onPermissionsResult(int requestCode) {
        // The save resumes only when the permission was really granted, using the mode remembered
        // before the request.
        if (requestCode == 37 && PermissionUtils.checkWriteExternalStoragePermission(requireContext())) {
            exportMediaPermission("exportMediaSave", null, exportImagesAs);
        }
    }

    // Share needs no permission. Save goes ahead at once with write permission; otherwise it keeps
    // the mode and either shows a rationale dialog first or asks directly. Any other action string
    // does nothing.
    private void exportMediaPermission(String action, AlertsActivity.AlarmsEvent allMedia, AlertsExportMedia.ImageExportMode imageExportMode) {
        if ("exportMediaShare".equals(action)) {
            exportMarkedMedia1(action, allMedia, imageExportMode);
        } else if ("exportMediaSave".equals(action)) {
            if (PermissionUtils.checkWriteExternalStoragePermission(requireContext())) {
                exportMarkedMedia1(action, allMedia, imageExportMode);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The mode is stored before either dialog so that onPermissionsResult, even after
                // recreation, knows how to export.
                exportImagesAs = imageExportMode;
                InfoDialog.newInstance(39, null, getString(StringResources.store_file_info))
                        .show(mActivity.getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");
            } else {
                exportImagesAs = imageExportMode;
                PermissionUtils.askForPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE", 37);
            }
        }
    }

    //region implementation of AdapterInteractionListener
    @Override
    public void onSetPlaySpeedImages(int value) {
        // The speed is stored in the activity, and only image boxes are rebound with the speed
        // payload so they read the new value.
        mActivity.setPlaySpeedImages(value);
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) instanceof ImageBox) {
                verticalAdapter.notifyItemChanged(i, "adapterImagesSpeedChange");
            }
        }
    }

    @Override
    public void onSetPlaySpeedVideo(int value) {
        mActivity.setPlaySpeedVideo(value);
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) instanceof AlarmTimeline) {
                verticalAdapter.notifyItemChanged(i, "adapterVideoSpeedChange");
            }
        }
    }

    @Override
    public float onGetPlaySpeedVideoValue() {
        return mActivity.getPlaySpeedVideoValue();
    }

    @Override
    public int onGridModeRequest() {
        return gridMode;
    }

    @NonNull
    @Override
    public String onGetPlaySpeedImagesText() {
        return mActivity.getPlaySpeedImagesText();
    }

    @Override
    public int onGetPlaySpeedImagesValue() {
        return mActivity.getPlaySpeedImagesValue();
    }

    @NonNull
    @Override
    public String onGetPlaySpeedVideoText() {
        return mActivity.getPlaySpeedVideoText();
    }

    @Override
    public int onGridWidthRequest() {
        return getGridWidth();
    }

    @Override
    public void onPreviewClick(AlertViewHolder holder, AlertsGroup box) {
        fragmentEvents.onPreviewClick(box);
    }

    @Override
    public void onNotifyHeaderRemoved(int position) {
        if (verticalAdapter != null) {
            verticalAdapter.notifyItemRemoved(position);
        }
    }

    // After a header is inserted the list jumps to it so the new day is in view.
    @Override
    public void onNotifyHeaderInserted(int position) {
        if (verticalAdapter != null) {
            verticalAdapter.notifyItemInserted(position);
        }
        // Null checks let these calls come safely while no view exists.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onNotifyHeaderChanged(int position) {
        if (verticalAdapter != null) {
            verticalAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onNotifyBoxRemoved(int position) {
        if (verticalAdapter != null) verticalAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onNotifyBoxInserted(int position) {
        if (verticalAdapter != null) verticalAdapter.notifyItemInserted(position);
    }

    @Override
    public void onNotifyBoxChanged(int position) {
        if (verticalAdapter != null) verticalAdapter.notifyItemChanged(position);
    }

    @Override
    public void onMediaFileRequest(int mediaType, MediaRecord alarm) {
        mActivity.onMediaFileRequest(new AlertsActivity.MediaFileJob(mediaType, alarm));
    }

    // Applies one tap or long press on an alarm inside a box and folds the net change into
    // markedCount. Example for a box of 3, none marked: tap item 0 marks it and arms mark-all;
    // tapping it again marks all 3; tapping item 1 then unmarks it, leaving 2; a long press on a
    // marked item clears all.
    @Override
    public void onAlertMarkEvent(AlertsGroup box, int position, boolean isLongClick) {
        List<MediaRecord> boxData = box.getAlarmsData();
        // An out-of-range position is ignored completely: nothing changes, no vibration, no menu
        // refresh.
        if (position >= 0 && position < boxData.size()) {
            MediaRecord item = boxData.get(position);
            // The box count before the change is kept so the total can be moved by the difference,
            // whichever branch runs.
            int boxMarkCountBefore = box.markedCount;
            if (boxData.size() == 1) {
                // only one item in the box - mark/unmark only single alarm
                item.marked = !item.marked;
                box.markedCount = item.marked ? 1 : 0;
            } else if (!item.marked) {
                // mark single item, long click just marks it (no marking all in the box)
                box.markedCount++;
                item.marked = true;
                if (box.markedCount == 1) {
                    // set flag, next click on a marked item marks the whole box
                    box.readyToMarkAll = true;
                }
            } else if (isLongClick) {
                // unmark all items in the box, even if flag for readyToMarkAll is not set
                for (MediaRecord alarm : boxData) {
                    alarm.marked = false;
                }
                box.markedCount = 0;
            } else if (box.readyToMarkAll) {
                // when flag for readyToMarkAll is set, mark all items in the box
                box.readyToMarkAll = false;
                for (MediaRecord alarm : boxData) {
                    alarm.marked = true;
                }
                box.markedCount = boxData.size();
            } else {
                // default case - unmark item
                item.marked = false;
                box.markedCount--;
            }

            // The box is found by identity in the list; a box no longer present updates no row.
            int boxPosition = data.indexOf(box);
            if (boxPosition >= 0) {
                verticalAdapter.notifyItemChanged(boxPosition, "adapterUpdateMark");
            }

            int markItems = box.markedCount - boxMarkCountBefore;

            markedCount += markItems;
            Log2.rootTree.d("Alerts mark changed %s", markedCount);

            // When marks were removed and the box is no longer fully marked, its day header can no
            // longer be marked as a whole.
            if (markItems < 0 && box.markedCount < boxData.size()) {
                //unmark headers if needed
                int headerPosition = findHeaderPosition(box.getId().substring(0, 8));
                if (headerPosition >= 0) {
                    DayHeader header = (DayHeader) data.get(headerPosition);
                    if (header.isMarked()) {
                        header.setMarked(false);
                    }
                }
            }

            // Every valid mark change gives haptic feedback and refreshes the toolbar title and
            // actions.
            vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    // Image panels change their own marks and report only the net delta, so this just updates the
    // total and the day header.
    @Override
    public void onAlertMarkEvent(AlertImagesPanel panel, ImageBox box, int markItems) {
        markedCount += markItems;
        Log2.rootTree.d("Alerts mark changed %s", markedCount);

        // Same day-header rule as the single-alarm handler above.
        if (markItems < 0 && box.markedCount < box.getAlarmsData().size()) {
            //unmark headers if needed
            int headerPosition = findHeaderPosition(box.getId().substring(0, 8));
            if (headerPosition >= 0) {
                DayHeader header = (DayHeader) data.get(headerPosition);
                if (header.isMarked()) {
                    header.setMarked(false);
                }
            }
        }

        vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        mActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onNotifyImageRemoved(int boxPosition, int imagePosition) {
        AlertViewHolder panel = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
        //noinspection IfCanBeSwitch
        if (panel instanceof AlertImagesPanel) {
            ((AlertImagesPanel) panel).notifyImageRemoved(imagePosition);
        }
    }

    @Override
    public void onNotifyImageInserted(int boxPosition, int imagePosition) {
        AlertViewHolder panel = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
        //noinspection IfCanBeSwitch
        if (panel instanceof AlertImagesPanel) {
            ((AlertImagesPanel) panel).notifyImageInserted(imagePosition);
        }
    }

    // Before an image box row goes away, its panel's inner adapter is unset; a box that is not
    // bound needs nothing.
    @Override
    public void onNotifyBeforeBoxRemoved(int position) {
        AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        //noinspection IfCanBeSwitch
        if (holder instanceof AlertImagesPanel) {
            AlertImagesPanel panel = (AlertImagesPanel) holder;
            panel.unsetAdapter();
        }
    }

    // Toggles expansion and lets the host add or remove the day's boxes. A marked day moves in or
    // out of the collapsed count, which gates share and download.
    @Override
    public void onHeaderClick(AlertHeaderViewHolder holder, DayHeader day) {
        day.setExpanded(!day.isExpanded());
        fragmentEvents.onHeaderClick(day);

        if (day.isMarked()) {
            if (day.isExpanded()) {
                headersMarkedCollapsed--;
            } else {
                headersMarkedCollapsed++;
            }
        }

        mActivity.supportInvalidateOptionsMenu();
    }

    // A long press on a header marks or unmarks the whole day. An expanded day works through its
    // visible boxes; a collapsed day moves the total by whole-day counts.
    @Override
    public void onHeaderLongClick(AlertHeaderViewHolder holder, DayHeader day) {
        vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        // The header's index is where the box walks start.
        int adapterPos = data.indexOf(day);
        if (day.isExpanded()) {
            // Marks are summed only up to the next non-box item, so they cover just this day.
            int boxMarkedCount = 0;
            for (int i = adapterPos + 1; i < data.size(); i++) {
                NamedItem item = data.get(i);
                if (item instanceof AlertsGroup) {
                    boxMarkedCount += ((AlertsGroup) item).markedCount;
                } else {
                    break;
                }
            }
            // A partly marked day gets fully marked; only a day whose boxes hold all its alarms as
            // marks gets cleared.
            if (boxMarkedCount < day.getDayData().getCount()) {
                day.setMarked(true);
                markWholeDay(adapterPos);
            } else {
                day.setMarked(false);
                unmarkWholeDay(adapterPos);
            }
        } else {
            day.setMarked(!day.isMarked());
            if (day.isMarked()) {
                // Background marks are swapped for the full day. Example: 12 alarms with 3
                // background marks and a total of 3 give 3 − 3 + 12 = 12.
                markedCount -= day.getBckMarkedCount();
                day.cleanBckMarked();
                markedCount += day.getDayData().getCount();
                headersMarkedCollapsed++;
            } else {
                // Unmarking takes off the whole day's count, which is what marking it had added.
                markedCount -= day.getDayData().getCount();
                headersMarkedCollapsed--;
            }
            // Only the collapsed branch redraws the header holder directly.
            holder.updateStatus();
        }

        Log2.rootTree.d("Alerts mark changed %s", markedCount);

        mActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onImageAddedAnimationRequest(int position) {
    }

    // Any bound holder blinks, unlike tryAnimateBox, which limits this to image and video boxes.
    @Override
    public void onBoxAnimationRequest(int position) {
        AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            runBoxAnimation(holder.itemView);
        }
    }
    //endregion

    //region callback from mediaFileRequester
    public void onIncomingMediaFile(int mediaType, String mediaName) {
        // Only media type 3 is handled; its box is found by alarm name and the ready image goes to
        // the image panel if one is bound.
        if (mediaType == 3) {
            // The lookup can return the next item after the name, so the holder type is checked
            // before use.
            int boxPosition = findAdapterBoxPosForAlarm(mediaName);
            Log2.rootTree.d("+++ onIncomingMediaFile, found box=%d", boxPosition);
            if (boxPosition >= 0) {
                AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
                //noinspection IfCanBeSwitch
                if (holder instanceof AlertImagesPanel) {
                    AlertImagesPanel panel = (AlertImagesPanel) holder;
                    panel.notifyAlarmImageReady(mediaName);
                }
            }
        }
    }

    public void onMediaFileError(int mediaType, String mediaName) {
        // Type 3 errors go to the image panel, and type 2 errors rebind the row with the
        // video-error payload; other types are ignored.
        if (mediaType == 3) {
            int boxPosition = findAdapterBoxPosForAlarm(mediaName);
            Log2.rootTree.d("+++ onMediaFileError, found box=%d", boxPosition);
            if (boxPosition >= 0) {
                AlertViewHolder holder = (AlertViewHolder) mRecyclerView.findViewHolderForAdapterPosition(boxPosition);
                //noinspection IfCanBeSwitch
                if (holder instanceof AlertImagesPanel) {
                    AlertImagesPanel panel = (AlertImagesPanel) holder;
                    panel.notifyAlarmImageError(mediaName);
                }
            }
        } else if (mediaType == 2) {
            int boxPosition = findAdapterBoxPosForAlarm(mediaName);
            Log2.rootTree.d("+++ onMediaFileError, found box=%d", boxPosition);
            if (boxPosition >= 0) {
                verticalAdapter.notifyItemChanged(boxPosition, "adapterVideoError");
            }
        }
    }
    //endregion

    //region implementation of BoxEventListener
    @Override
    public void onNotifyBoxChanged(int position, @NonNull String changes) {
        // Payload updates let the adapter refresh only part of a row.
        if (verticalAdapter != null) verticalAdapter.notifyItemChanged(position, changes);
    }

    // Unlike the listener version, this has no null check for the adapter.
    public void notifyItemChanged(int position, @NonNull String changes) {
        verticalAdapter.notifyItemChanged(position, changes);
    }

    @Override
    public void onRemoveHeaderListenerRequest(String id) {
        fragmentEvents.onNormalRemoveHeaderListenerRequest(id);
    }
    //endregion

    public static final class MarkedMedia {
        /**
         * Result of getMarkedMedia: the export event plus the night-vision image count, kept apart
         * for saveMarkedResult's high-resolution check. Equality and hash use both fields.
         */
        private final int imagesNightCount;
        private final AlertsActivity.AlarmsEvent mediaToExport;

        private MarkedMedia(AlertsActivity.AlarmsEvent mediaToExport, int imagesNightCount) {
            this.mediaToExport = mediaToExport;
            this.imagesNightCount = imagesNightCount;
        }

        public int imagesNightCount() {
            return imagesNightCount;
        }

        public AlertsActivity.AlarmsEvent mediaToExport() {
            return mediaToExport;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof MarkedMedia)) return false;

            MarkedMedia that = (MarkedMedia) o;
            return imagesNightCount == that.imagesNightCount &&
                    Objects.equals(mediaToExport, that.mediaToExport);
        }

        @Override
        public final int hashCode() {
            // Multiplying by 31 before adding the event's hash makes different count and event
            // pairs less likely to collide.
            return 31 * imagesNightCount +
                    Objects.hashCode(mediaToExport);
        }

        @Override
        public final String toString() {
            return MarkedMedia.class.getSimpleName()
                    + "[mediaToExport=" + mediaToExport
                    + ", imagesNightCount=" + imagesNightCount
                    + "]";
        }
    }

    //region helper classes
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Inner class because it reads the shared list and the fragment's pixel sizes; the column
         * count is fixed when it is created.
         */
        private final int columns;

        public ItemSpacingDecoration(int columns) {
            super();
            this.columns = columns;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

            // Views being removed or not yet bound have no adapter position and get no offsets.
            int adapterPos = parent.getChildAdapterPosition(view);
            if (adapterPos < 0) {
                return;
            }

            NamedItem item = data.get(adapterPos);

            // Headers get no spacing so they touch the full row width.
            if (item instanceof DayHeader) {
                outRect.top = 0;
                outRect.right = 0;
                outRect.bottom = 0;
                outRect.left = 0;
                return;
            }

            // A single column puts space only under each box.
            if (columns == 1) {
                outRect.top = 0;
                outRect.right = 0;
                outRect.left = 0;
                outRect.bottom = pxMarginStandard;
            } else {
                // In grid mode each cell has pxInterGrid on all sides; neighbours therefore sit 2
                // × pxInterGrid apart, matching the list padding plus offset at the edges.
                outRect.top = pxInterGrid;
                outRect.left = pxInterGrid;
                outRect.right = pxInterGrid;
                outRect.bottom = pxInterGrid;
            }
        }

        /**
         * scrollToHeader adds this to each estimated box height, so it must stay equal to the
         * bottom offset set above.
         */
        public int getBottomMargin() {
            if (columns == 1) {
                return pxMarginStandard;
            } else {
                return pxInterGrid;
            }
        }
    }
    //endregion
}
