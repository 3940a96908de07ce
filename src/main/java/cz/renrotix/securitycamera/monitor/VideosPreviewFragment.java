/*
 * Plays one alarm box's videos as a single HLS stream in ExoPlayer and lets the user scrub, change
 * speed, jump between alarms, delete with undo, and save or share the video or a single frame.
 * onCreate looks up the box by its id and builds the player; onViewCreated builds the video
 * surface, wires the controls and sets the media source. While playing, playerListener and the
 * timelineUpdate runnable copy the player position into the box and refresh the slider, texts,
 * cover and motion grid from it. Every seek goes through seekToPosition. Going back stores the
 * current frame as the box snapshot before the fragment closes itself.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.ViewIds;
import cz.renrotix.securitycamera.R;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.AlarmDataCodec;
import unnamed.AnimationFinishedCallback;
import unnamed.Log2;
import androidx.media3.common.AudioAttributes;
import unnamed.BasicListDialog;
import unnamed.BoxEventListener;
import androidx.media3.exoplayer.SeekParameters;
import unnamed.CameraUtils;
import androidx.media3.common.text.CueGroup;
import unnamed.DeviceInfo;
import unnamed.DrawableIds;
import androidx.media3.exoplayer.ExoPlayer;
import unnamed.InfoDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import unnamed.LayoutRes;
import androidx.core.math.MathUtils;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.common.Metadata;
import unnamed.PermissionUtils;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import unnamed.StringResources;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment shown for one AlarmTimeline box. It listens to list changes through BoxEventListener,
 * but only onNotifyBoxChanged(int) acts; the other callbacks are empty.
 */
@SuppressLint({"UnsafeOptInUsageError"})
public class VideosPreviewFragment extends BaseAlertPreviewFragment implements BoxEventListener {
    // Delay in milliseconds between timelineUpdate runs while the player is playing, passed
    // straight to handler.postDelayed.
    private static final int TIMELINE_UPDATE_INTERVAL = 10;
    // Scale of the seek bar: progress 0 maps to the start and SLIDER_MAX to the player duration,
    // so one step is 1/10000 of the clip.
    private static final int SLIDER_MAX = 10000;
    // Milliseconds jumped back by a double tap on the left half of the screen; the forward step
    // below is used for the right half.
    private static final int BACKWARD_BUTTON_STEP = 5000;
    private static final int FORWARD_BUTTON_STEP = 10000;

    // mode per export video action
    public enum ExportMode {
        /**
         * ALL covers every alarm in the box, CURRENT only the alarm being played, SNAP the frame
         * on screen. The names serve as dialog keys and are turned back into values with valueOf,
         * so renaming a constant changes the keys too.
         */
        ALL, CURRENT, SNAP
    }

    private CoordinatorLayout coordinator;
    private FrameLayout screenContainer;
    // A SurfaceView on API 24 and later, a TextureView below it; exportImage,
    // saveSnapshotAndFinish and screenFadeOut cast to the type chosen here, so both checks must
    // stay in step.
    private View screenView;
    // Covers the SurfaceView during the delete fade, because screenFadeOut animates this overlay
    // instead of the surface's own alpha.
    private View screenOverlay;

    // Created in onCreate and released in onDestroy, so it outlives view recreation; onDestroyView
    // only removes the listener.
    private ExoPlayer player;

    private AppCompatSeekBar slider;
    private TextView speedButton;
    private TextView toolbarTime;
    private TextView toolbarCounter;
    private TextView totalTimeText;
    private ImageView coverImage;

    private AlertGrid alertGrid;

    private ImageView forward10View;
    private ImageView backward5View;
    private ImageButton playButton;

    private GestureDetector gestureDetector;
    // swiping is true from the moment a horizontal scroll is accepted until its jump is made;
    // canStartSwipe turns false at that point and returns to true only on ACTION_UP or
    // ACTION_CANCEL, so one gesture makes at most one jump.
    private boolean swiping;
    private boolean canStartSwipe;

    // Box being played. Its timeline position is updated from the player and read back by the
    // slider, the panel texts and the motion grid.
    private AlarmTimeline previewedBox;
    // Last whole second written to toolbarTime, so the text is only reset when the second changes.
    private long currentTimeSec;
    private long currentRemainingSec;
    // True while the user drags the seek bar; sliderMove ignores progress changes when it is
    // false.
    private boolean isMovingSlider;

    // Last block passed to alertGrid, compared by identity in updateAlertGrid so the grid is
    // rebuilt only when the block changes.
    private AlarmTimeline.TimelineBlock alertBlocksItem;

    // Kept as fields so the same listener instances are attached in onViewCreated.
    private final View.OnClickListener onDeleteBtnClicked = v -> onDeleteClicked(v);
    private final View.OnClickListener onSaveBtnClicked = v -> onSaveClicked(v);
    private final View.OnClickListener onShareBtnClicked = v -> onShareClicked(v);

    /**
     * Create new videos preview fragment.
     * It should be created with camera id, box id and camera or owner/reader ids, used to request media.
     * @param cameraId camera id for display
     * @param ownerId owner id to identify owner of media
     * @param cameraIsShared true if camera is shared
     * @param boxId id of the box to display in preview
     * @return new instance
     */
    @NonNull
    public static VideosPreviewFragment create(@NonNull String cameraId, @NonNull String ownerId, boolean cameraIsShared, @NonNull String boxId) {
        // Packs the ids into the arguments bundle; onCreate reads the "boxId" entry back to find
        // the box in data.
        VideosPreviewFragment fragment = new VideosPreviewFragment();
        Bundle args = new Bundle();
        args.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        args.putString("cz.renrotix.securitycamera.ownerId", ownerId);
        args.putBoolean("cz.renrotix.securitycamera.cameraIsShared", cameraIsShared);
        args.putString("boxId", boxId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBoxAnimationRequest(int position) {

    }

    @Override
    public void onNotifyBoxChanged(int position, String payload) {

    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onNotifyBoxChanged(int position) {
        // Ignores positions outside data and entries that are not AlarmTimeline, so a change to
        // some other kind of list entry never replaces the previewed box.
        if (position >= 0 && position < data.size() && data.get(position) instanceof AlarmTimeline) {
            // update box
            onAdapterBoxChanged((AlarmTimeline) data.get(position));
        }
    }

    @Override
    public void onNotifyHeaderChanged(int position) {

    }

    @Override
    public void onNotifyHeaderInserted(int position) {

    }

    @Override
    public void onNotifyHeaderRemoved(int position) {

    }

    @Override
    public void onNotifyBoxInserted(int position) {

    }

    @Override
    public void onNotifyBoxRemoved(int position) {

    }

    @Override
    public void onNotifyBeforeBoxRemoved(int position) {

    }

    @Override
    public void onNotifyImageInserted(int position, int imagePosition) {

    }

    @Override
    public void onNotifyImageRemoved(int position, int imagePosition) {

    }

    @Override
    public void onIncomingMediaFile(int position, String filePath) {

    }

    @Override
    public void onMediaFileError(int position, String fileToRequest) {

    }

    @Override
    public void onImageAddedAnimationRequest(int position) {

    }


    /**
     * Callback when box changes - the new video box has to be played.
     * @param box new box changed in adapter list
     */
    public void onAdapterBoxChanged(AlarmTimeline box) {
        // Switches playback to the new box: it pauses and stops the player, clears the drag flag,
        // builds a fresh HLS source for that box and seeks to the box's stored timeline position.
        previewedBox = box;

        // pause video
        player.setPlayWhenReady(false);

        // stop player
        // The player is stopped before a new source is set, so the old stream does not keep
        // playing.
        player.stop();

        // reset slider state
        isMovingSlider = false;

        // create HLS media source for the new box and prepare player
        AlarmVideoDataSource.Factory dataSourceFactory =
                new AlarmVideoDataSource.Factory(getContext(), cameraId, previewedBox.getM3u8(), mActivity.getMediaFileRequester());
        // The playlist comes from the box's getM3u8 value handed to AlarmVideoDataSource.Factory;
        // the MediaItem below carries only Uri.EMPTY.
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        Uri uri = Uri.EMPTY;
        MediaSource mediaSource = factory.createMediaSource(MediaItem.fromUri(uri));
        player.setMediaSource(mediaSource);
        player.prepare(); // initiate new media source
        // prepare comes before the seek, so playback resumes where the box's timeline position
        // says and not at zero.
        seekToPosition(previewedBox.getTimelinePosition());
    }


    //======================================================================================================
    //============================================ L I F E C Y C L E =======================================
    //======================================================================================================

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        Log2.rootTree.d("onAttach");
        super.onAttach(context);
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate");
        // Without arguments there is no box id to look up, so the fragment closes itself at once.
        if (getArguments() == null) {
            Log2.rootTree.e("Cannot start preview, arguments are null");
            closeSelf();
            return;
        }
        super.onCreate(savedInstanceState);

        // finish if box not found or non-video box
        previewedBox = null;
        // data may be null here; then previewedBox stays null and the fragment closes below.
        if (data != null) {
            // Accepts the box only if the id is found and the entry is an AlarmTimeline; a found
            // entry of another type is treated like a missing one.
            int boxPosition = findAdapterBox(getArguments().getString("boxId"));
            if (boxPosition >= 0 && data.get(boxPosition) instanceof AlarmTimeline) {
                previewedBox = (AlarmTimeline) data.get(boxPosition);
            }
        }
        if (previewedBox == null) {
            Log2.rootTree.e("Preview box is not videos box");
            closeSelf();
            return;
        }

        // init state
        currentTimeSec = 0L;
        // -1 does not match any rounded second, so the first comparison in updatePanelText writes
        // the total time text.
        currentRemainingSec = -1L;
        swiping = false;
        // A swipe may start as soon as the fragment is created; onScroll clears this until the
        // finger is lifted.
        canStartSwipe = true;

        // Create a player instance.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(requireContext());
        // The builder can be used only once.
        player = builder.build();

        // reset options
        isMovingSlider = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log2.rootTree.d("onCreateView");
        return inflater.inflate(LayoutRes.fragment_videos_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // onCreate may have closed the fragment without a box or player, so none of the views are
        // wired up in that case.
        if (previewedBox == null) {
            return;
        }

        MaterialToolbar toolbar = view.findViewById(ViewIds.alerts_preview_videos_toolbar);

        // controlsLayout is also padded by applyWindowInsets, so it must be found before the inset
        // listener below can run.
        controlsLayout = view.findViewById(ViewIds.alert_video_preview_controls);

        // use toolbar as inset listener
        // fix padding
        // The toolbar receives the insets and pads both itself and the controls. The insets are
        // consumed so children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> applyWindowInsets(toolbar, v, windowInsets));

        // setup toolbar
        mActivity.setSupportActionBar(toolbar);
        // The navigation arrow goes through onBackPressed, so it also stores a snapshot before
        // closing.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // setup screen
        screenContainer = view.findViewById(ViewIds.alert_video_preview_screen);
        // create surface or texture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the SurfaceView branch is used with PixelCopy later; the TextureView branch
            // relies on TextureView.getBitmap.
            screenView = new SurfaceView(requireContext());
        } else {
            screenView = new TextureView(requireContext());
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Sizes the surface before the video size is known, using the box's minImageRatio;
        // updateScreenAspectRatio resizes it once the player reports the real video size.
        Point windowSize = CameraUtils.getWindowSize(requireActivity());
        // Example: a 1080x2340 window has ratio 0.46; with minImageRatio 1.78 the ratio is not
        // larger, so the width fills the window and the height is 1080 / 1.78 = 607 pixels.
        float ratio = 1.f * windowSize.x / windowSize.y;
        if (ratio > previewedBox.minImageRatio) {
            // expand to full height
            params.width = Math.round(windowSize.y * previewedBox.minImageRatio);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // expand to full width
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = Math.round(windowSize.x / previewedBox.minImageRatio);
        }
        params.gravity = Gravity.CENTER;
        screenView.setLayoutParams(params);
        // Index 0 puts the surface under the grid, overlay and cover already in the container.
        screenContainer.addView(screenView, 0);

        // set screen to player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Binds the player's output to the view chosen above; the cast must match the branch
            // that created screenView.
            player.setVideoSurfaceView((SurfaceView) screenView);
        } else {
            player.setVideoTextureView((TextureView) screenView);
        }

        // set grid to preview
        alertGrid = view.findViewById(ViewIds.alert_video_preview_grid);
        // The grid starts with no alarm data; updateAlertGrid fills it once playback reports a
        // block.
        alertGrid.setAlarmAndGridMode(null, gridMode);
        alertBlocksItem = null;

        screenOverlay = view.findViewById(ViewIds.alert_video_preview_screen_overlay);

        // add touch support
        gestureDetector = new GestureDetector(requireContext(), new PreviewGestureListener());
        // The whole screen container forwards touches to the gesture detector, which handles tap,
        // double tap and swipe.
        screenContainer.setOnTouchListener(this::onScreenTouch);

        // array top shadow
        topShadow = view.findViewById(ViewIds.alert_video_preview_topshadow);
        // array bottom shadow
        bottomShadow = view.findViewById(ViewIds.alert_video_preview_bottomshadow);

        // setup controls actions
        shareButton = view.findViewById(ViewIds.preview_video_btn_share);
        saveButton = view.findViewById(ViewIds.preview_video_btn_download);
        playButton = view.findViewById(ViewIds.preview_video_btn_play);
        deleteButton = view.findViewById(ViewIds.preview_video_btn_delete);
        speedButton = view.findViewById(ViewIds.preview_video_btn_speed);
        slider = view.findViewById(ViewIds.preview_video_slider);
        coordinator = view.findViewById(ViewIds.preview_video_coordinator);
        toolbarTime = view.findViewById(ViewIds.toolbar_preview_text1);
        toolbarCounter = view.findViewById(ViewIds.toolbar_preview_text2);
        totalTimeText = view.findViewById(ViewIds.preview_video_total_time);
        forward10View = view.findViewById(ViewIds.alert_preview_video_forward10);
        backward5View = view.findViewById(ViewIds.alert_preview_video_backward5);
        coverImage = view.findViewById(ViewIds.alert_video_preview_cover);

        // Both rewind icons start hidden; showRewindIconAnimation shows one of them for a double
        // tap.
        forward10View.setVisibility(View.INVISIBLE);
        backward5View.setVisibility(View.INVISIBLE);

        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener((v) -> {togglePlay();});

        deleteButton.setOnClickListener(onDeleteBtnClicked);
        enableDeleteButton(true);
        saveButton.setOnClickListener(onSaveBtnClicked);
        enableSaveButton(true);
        shareButton.setOnClickListener(onShareBtnClicked);
        enableShareButton(true);
        // Speed text and value both come from the activity, so the chosen speed is shared with
        // other previews that read it.
        speedButton.setText(mActivity.getPlaySpeedVideoText());
        speedButton.setOnClickListener((v) -> showSpeedDialog(v));
        enableButton(speedButton, true);

        // Progress is a fraction of SLIDER_MAX, not milliseconds; sliderMove and sliderStopMoving
        // convert it back.
        slider.setMax(SLIDER_MAX);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from updateSliderPosition also land here; only
                // user drags seek, so playback updates don't feed back into seeking.
                if (fromUser) {
                    sliderMove();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderStartMoving();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sliderStopMoving();
            }
        });

        // set defaults
        float speed = mActivity.getPlaySpeedVideoValue();
        // Applies the stored speed before the source is prepared, so the first frames already play
        // at that speed.
        player.setPlaybackSpeed(speed);
        // Added here and removed in onDestroyView, since the listener touches views of this
        // layout.
        player.addListener(playerListener);

        // Create a HLS media source for the box
        AlarmVideoDataSource.Factory dataSourceFactory =
                new AlarmVideoDataSource.Factory(getContext(), cameraId, previewedBox.getM3u8(), mActivity.getMediaFileRequester());
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        Uri uri = Uri.EMPTY;
        MediaSource mediaSource = factory.createMediaSource(MediaItem.fromUri(uri));

        // Same source setup as onAdapterBoxChanged, whose comments cover the empty URI and the
        // order of prepare and seek.
        player.setMediaSource(mediaSource); // initiate media source
        player.prepare(); // initiate a player
        seekToPosition(previewedBox.getTimelinePosition());

        // viewCreated is set only after every view and the player source are ready.
        viewCreated = true;
    }

    // Seeks while the user drags, at most once per 100 ms, and only between sliderStartMoving and
    // sliderStopMoving.
    private void sliderMove() {
        if (!sliderCanMove) {
            return;
        }
        if (!isMovingSlider) {
            return;
        }
        // Throttle: the flag blocks further seeks until the posted runnable sets it back after 100
        // ms.
        sliderCanMove = false;
        slider.postDelayed(() -> sliderCanMove = true, 100);

        long progress = slider.getProgress();
        // Example: duration 60000 ms and progress 2500 give 60000 * 2500 / 10000 = 15000 ms.
        long position = player.getDuration() * progress / SLIDER_MAX;
        // Clamps to the clip, working in int, before seeking.
        position = MathUtils.clamp((int) position, 0, (int) player.getDuration());
        seekToPosition(position);
        updatePanelText();
    }

    // Pauses playback when a drag starts; the second call of a drag returns early because of the
    // flag.
    private void sliderStartMoving() {
        if (isMovingSlider) {
            return;
        }
        isMovingSlider = true;
        player.setPlayWhenReady(false);
    }

    // Does a final seek to the released slider spot. Playback stays paused because
    // sliderStartMoving cleared playWhenReady, and seekToPosition only resumes when the player was
    // playing.
    private void sliderStopMoving() {
        if (!isMovingSlider) {
            return;
        }
        isMovingSlider = false;
        // Same progress-to-milliseconds conversion as sliderMove, without the throttle, so the
        // last slider position is always applied.
        long progress = slider.getProgress();
        long position = player.getDuration() * progress / SLIDER_MAX;
        position = MathUtils.clamp((int) position, 0, (int) player.getDuration());
        seekToPosition(position);
        updatePanelText();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("onResume");
        previewEvents.onPreviewResumed();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("onPause");
        // The player is paused only if it is actually playing; the view state is otherwise left as
        // is.
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
        }
        previewEvents.onPreviewPaused();
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        Log2.rootTree.d("onDestroyView");
        // The player may be null when onCreate closed the fragment early.
        if (player != null) {
            // remove player listener
            player.removeListener(playerListener);
        }
        super.onDestroyView();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        Log2.rootTree.d("onDestroy");
        // Frees the player's decoders and buffers; the instance is not used after this.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    // Back takes a frame snapshot first; saveSnapshotAndFinish always ends by calling closeSelf.
    @Override
    public void onBackPressed() {
        // close activity
        saveSnapshotAndFinish();
    }

    @Override
    public void onRemoveHeaderListenerRequest(String headerId) {
        previewEvents.onPreviewRemoveHeaderListenerRequest(headerId);
    }


    //======================================================================================================
    //============================================ V I E W =================================================
    //======================================================================================================

    private void togglePlay() {
        // toggle play/pause
        Log2.rootTree.d("Play button clicked");
        // Pauses when playing; otherwise resumes, first rewinding to the start if the position is
        // within 500 ms of the end.
        boolean isPlaying = player.isPlaying();
        if (isPlaying) {
            player.setPlayWhenReady(false);
        } else {
            Log2.rootTree.d("+++ checking position, current=%1$d, duration=%2$d",
                    player.getCurrentPosition(), player.getDuration());
            // Example: duration 30000 ms and position 29600 ms meet 29600 >= 29500, so play starts
            // again from 0.
            if (player.getCurrentPosition() >= player.getDuration() - 500) {
                // at the end - seek position 0
                seekToPosition(0);
            }
            player.setPlayWhenReady(true);
        }
    }

    // Returns true so the container keeps getting the whole gesture stream, which the detector
    // needs to tell taps from scrolls.
    private boolean onScreenTouch(View view, MotionEvent event) {
        final int action = event.getAction();
        // Detect touch is up
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // reset swiping lock
            canStartSwipe = true;
        }

        // The detector sees the event after the swipe lock is reset, so a new gesture starts with
        // canStartSwipe true.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void showSpeedDialog(View anchor) {
        // Each menu item id is the option's index in this array; onSpeedSelected hands that index
        // to the activity.
        String[] options = getResources().getStringArray(R.array.mon_alarms_speed_video_items);

        // Make a popup menu to state speed
        PopupMenu popup = new PopupMenu(requireContext(), anchor);

        for (int i = 0; i < options.length; i++) {
            popup.getMenu().add(0, i, 0, options[i]);
        }

        popup.setOnMenuItemClickListener(item -> {
            onSpeedSelected(item);
            return true;
        });

        popup.show();
    }

    // Stores the chosen index in the activity, then reads back the text for the button and the
    // factor for the player, so both stay in step.
    private void onSpeedSelected(MenuItem item) {
        int id = item.getItemId();
        mActivity.setPlaySpeedVideo(id);
        speedButton.setText(mActivity.getPlaySpeedVideoText());
        float speed = mActivity.getPlaySpeedVideoValue();
        player.setPlaybackSpeed(speed);
    }

    // Demo mode only shows a toast. A box with a single alarm is deleted at once as CURRENT;
    // otherwise a dialog lets the user pick all or current.
    private void onDeleteClicked(View v) {
        // delete current or all videos of this box
        Log2.rootTree.d("Clicked delete in preview");

        // Pauses before any branch, so playback also stops in demo mode.
        player.setPlayWhenReady(false);

        if (mActivity.isDemo()) {
            Toast.makeText(requireContext(), StringResources.mon_cam_demo_alerts_delete, Toast.LENGTH_LONG).show();
            return;
        }

        if (previewedBox.getAlarmsData().size() == 1) {
            deleteVideos(ExportMode.CURRENT);
            return;
        }

        // Cancels any visible export toast so it doesn't stay over the dialog.
        if (exportToast != null) { exportToast.cancel(); }
        BasicListDialog dialog;
        // Total length comes from the player duration; the current length comes from the alarm's
        // duration in seconds, multiplied by 1000 to get milliseconds.
        String[] items = new String[]{
                getString(StringResources.mon_alarms_video_item_all,
                        CameraUtils.getTimeDurationFromMs(player.getDuration())),
                getString(StringResources.mon_alarms_video_item_curr,
                        CameraUtils.getTimeDurationFromMs((int) (((VideoMedia)previewedBox.getCurrentAlarm()).getDuration() * 1000)))};
        // Keys line up with items by index; the picked key returns as the tag of
        // onBasicListDialogAction with id 75.
        String[] keys = new String[]{ExportMode.ALL.name(), ExportMode.CURRENT.name()};
        dialog = BasicListDialog.newInstance(75, getString(StringResources.mon_alarms_preview_delete_title), items, keys, 80);
        dialog.show(requireActivity().getSupportFragmentManager(), "MON_DIALOG_DELETE_VIDEO");
    }

    // Save and share both pause the player and open the same option dialog, which differs only in
    // its id and title.
    private void onSaveClicked(View v) {
        player.setPlayWhenReady(false);
        showDownloadDialog("exportMediaSave");
    }

    private void onShareClicked(View v) {
        player.setPlayWhenReady(false);
        showDownloadDialog("exportMediaShare");
    }

    // list dialog for export/snapshots: 73 save, 74 share, 75 delete
    @Override
    public void onBasicListDialogAction(int id, int button, int which, @Nullable String tag) {
        // Acts only when button is nonzero. Save first goes through the storage permission check,
        // share exports at once, and delete starts the removal animation.
        if (id == 73 && button != 0) {
            // save file to gallery/downloads
            saveMediaPermission("exportMediaSave", tag);
        } else if (id == 74 && button != 0) {
            exportMedia("exportMediaShare", ExportMode.valueOf(tag));
        } else if (id == 75 && button != 0) {
            deleteVideos(ExportMode.valueOf(tag));
        }
    }

    // Exports at once if storage can be written; otherwise the chosen key is kept in
    // saveMediaSelectedKey and a permission request or an info dialog follows.
    private void saveMediaPermission(@NonNull String exportMode, @Nullable String saveMediaSelectedKey_) {
        if (PermissionUtils.checkWriteExternalStoragePermission(requireContext())) {
            // permission is ok, continue with operation
            exportMedia(exportMode, ExportMode.valueOf(saveMediaSelectedKey_));
            return;
        }

        // Without a rationale to show, asks directly with request code 37, which
        // onPermissionsResult checks.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // permission not granted, request it
            saveMediaSelectedKey = saveMediaSelectedKey_;
            PermissionUtils.askForPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 37);
        } else {
            // we should explain to user why we need this permission
            saveMediaSelectedKey = saveMediaSelectedKey_;
            // Dialog 39 explains why storage is needed; its OK result reaches onDialogOkResult,
            // which then asks for the permission.
            InfoDialog d = InfoDialog.newInstance(39, null, getString(StringResources.store_file_info));
            d.show(requireActivity().getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");
        }
    }

    // SNAP saves or shares a bitmap of the current frame; ALL and CURRENT are handed to the
    // activity as a video export.
    private void exportMedia(@NonNull String exportMode, @NonNull ExportMode option) {
        if (option == ExportMode.SNAP) {
            exportImage(exportMode);
        } else {
            // video all/video current
            boolean isCurrent = option == ExportMode.CURRENT;
            exportVideo(exportMode, isCurrent);
        }
    }

    private void exportImage(@NonNull final String exportMode) {
        // The bitmap is sized to the current alarm's resolution, so the copied frame matches the
        // video and not the on-screen view.
        final VideoMedia previewedVideo = (VideoMedia) previewedBox.getCurrentAlarm();
        try {
            final Bitmap sourceBitmap = Bitmap.createBitmap(previewedVideo.getResolutionX(), previewedVideo.getResolutionY(), Bitmap.Config.ARGB_8888);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // PixelCopy is asynchronous; the callback runs on the main thread through the
                // Handler and checks the context, because the fragment may be detached by then.
                PixelCopy.request((SurfaceView) screenView, sourceBitmap, copyResult -> {
                    final Context c = getContext();
                    if (c == null) {
                        return;
                    }
                    // Only a successful copy is exported; any other result shows the saving error
                    // toast.
                    if (copyResult == PixelCopy.SUCCESS) {
                        if ("exportMediaSave".equals(exportMode)) {
                            downloadImageSaveBitmap(c, sourceBitmap, previewedVideo.getId());
                        } else {
                            downloadImageShareBitmap(c, sourceBitmap, previewedVideo.getId());
                        }
                    } else {
                        exportToast = Toast.makeText(c, c.getString(StringResources.mon_alarms_export_error_saving), Toast.LENGTH_LONG);
                        exportToast.show();
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                // from API24, PixelCopy should be used
                TextureView tv = (TextureView) screenView;
                // TextureView.getBitmap fills the bitmap synchronously, so export follows straight
                // away.
                tv.getBitmap(sourceBitmap);
                if ("exportMediaSave".equals(exportMode)) {
                    downloadImageSaveBitmap(requireContext(), sourceBitmap, previewedVideo.getId());
                } else {
                    downloadImageShareBitmap(requireContext(), sourceBitmap, previewedVideo.getId());
                }
            }
        } catch (Throwable e) {
            Log2.rootTree.d("Error while storing image: %s", e.getMessage());
        }
    }

    // Writes the frame as a JPEG into public pictures through a content URI and reports success or
    // failure with a toast.
    private void downloadImageSaveBitmap(final Context context, final Bitmap image, final String imageId) {
        OutputStream out = null;
        try {
            // save image to public pictures
            String fileName = "img_" + imageId + ".jpg";
            // The file timestamp comes from the image id through CameraUtils.timeStampToDate; an
            // id that can't be parsed lands in the catch below.
            long timestamp = CameraUtils.timeStampToDate(imageId).getTime();
            CameraUtils.OutputUriPaths pf = CameraUtils.createPublicImageFile(context, fileName, timestamp);
            // openOutputStream may return null, which is turned into an SCException so the error
            // toast is shown.
            out = context.getContentResolver().openOutputStream(pf.uri);

            if (out == null) throw new SCException("Cannot create local file stream");

            // JPEG at quality 90; the same setting is used for sharing and for the cached
            // snapshot.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Below Android 10 the file still has to be added to the media gallery by hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // on old Androids we have to add file to gallery manually
                CameraUtils.addMediaToGallery(context, pf.file);
            }

            // success - show message
            exportToast = Toast.makeText(context, context.getString(StringResources.mon_alarms_saved_toast, Environment.DIRECTORY_PICTURES), Toast.LENGTH_LONG);
            exportToast.show();

        } catch (Exception e) {
            Log2.rootTree.e("Error downloading image: %s", e.getMessage());

            exportToast = Toast.makeText(context, context.getString(StringResources.mon_alarms_export_error_saving), Toast.LENGTH_LONG);
            exportToast.show();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    // Writes the frame to a temporary file, exposes it through a content URI and opens the system
    // share chooser.
    private void downloadImageShareBitmap(final Context context, final Bitmap image, final String imageId) {
        FileOutputStream out = null;
        try {
            // store image to temporary file
            String fileName = "img_" + imageId + ".jpg";
            // The file name uses the alarm id, so sharing the same alarm again writes to the same
            // temporary file.
            File file = CameraUtils.getMonitorTempAlarmFile(context, fileName);
            out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            // get uri provide through fileProvider
            Uri uri = CameraUtils.getContentUriForFile(context, file);
            // ACTION_SEND with an image/jpeg stream; the read grant lets the receiving app open
            // the content URI.
            Intent shareIntent = new Intent();
            shareIntent.setType("image/jpeg");
            // update flags for Android N preventing FileUriExposedException
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The ClipData carries the URI as well, so the read grant also applies to it.
            shareIntent.setClipData(ClipData.newRawUri("", uri));
            Log2.rootTree.d("Sharing 1 video snapshot: %s", uri);

            // The stream is still open while the chooser starts; it is flushed above and closed in
            // the finally block.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(StringResources.mon_share)));

        } catch (Exception e) {
            Log2.rootTree.e("Error downloading image: %s", e.getMessage());

            exportToast = Toast.makeText(context, context.getString(StringResources.mon_alarms_export_error_saving), Toast.LENGTH_LONG);
            exportToast.show();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Request export of the current or all videos of the previewed box.
     * @param option - true for current video, false for all videos
     */
    private void exportVideo(@NonNull final String exportMode, boolean option) {
        // option true sends the current alarm only; false sends the whole alarm list with its size
        // as the count.
        AlertsActivity.AlarmsEvent event;
        if (option) {
            // export current
            event = new AlertsActivity.AlarmsEvent(0, 1, Collections.singletonList(previewedBox.getCurrentAlarm()));
        } else {
            // export all
            event = new AlertsActivity.AlarmsEvent(0, previewedBox.getAlarmsData().size(), previewedBox.getAlarmsData());
        }
        // Video exports always ask for LOW_RES images.
        AlertsExportMedia.ImageExportMode exportIm = AlertsExportMedia.ImageExportMode.LOW_RES;
        // The activity carries out the export; this fragment only builds the request.
        mActivity.onExportMediaRequest(exportMode, event, exportIm);
    }

    private void onRestoreAlarmsClicked(@NonNull AlarmBackupManager deleteBack, View v) {
        // Undo puts back the alarms soft-deleted by removePreviewAlarms, then the options menu is
        // rebuilt.
        deleteBack.restoreAlarms();
        // reset menu
        requireActivity().invalidateOptionsMenu();
    }

    // Disables delete until the soft delete has finished. CURRENT passes the current alert
    // position and ALL passes -1, and the removal runs after the fade.
    private void deleteVideos(@NonNull ExportMode which) {
        enableDeleteButton(false);

        // One AlarmBackupManager per delete; the snackbar callbacks keep it to either restore or
        // finally delete the same alarms.
        AlarmBackupManager deleteBack = new AlarmBackupManager(requireContext(), data, cameraId, this);

        // play exit animation
        int posToDelete = -1;
        if (which == ExportMode.CURRENT) {
            posToDelete = previewedBox.alertPosition;
        }
        final int finalPosToDelete = posToDelete;
        // The final copy of the position lets the lambda capture it, since posToDelete is
        // reassigned above.
        alarmRemoveAnimate(posToDelete, () -> deleteAlarmsAfterAnimation(deleteBack, finalPosToDelete));
    }

    // Soft-deletes first. If the box is now empty the activity moves on to the next event;
    // otherwise an undo snackbar is shown and the deletion is made final when it closes without
    // undo.
    private void deleteAlarmsAfterAnimation(@NonNull AlarmBackupManager deleteBack, int posToDelete) {
        try {
            // -1 removes all of the box's alarms, any other value the alarm at that position.
            deleteBack.removePreviewAlarms(previewedBox, posToDelete);

            Log2.rootTree.d("Alarms softly deleted");

            // No snackbar is shown for an emptied box; handing deleteBack to onDeletedLastAlarm
            // passes on the decision about restoring or deleting.
            if (previewedBox.getAlarmsData().isEmpty()) {
                // last box deleted - next event (regardless of undo)
                previewEvents.onDeletedLastAlarm(deleteBack);
                return;
            }

            // show undo snackbar
            int imageIds = 1;
            // Shows for 4000 ms, and the quantity string is always built for one item.
            Snackbar snackbar = Snackbar.make(coordinator, getResources().getQuantityString(R.plurals.mon_alarms_deleted, imageIds, imageIds), 4000);
            // Undo restores through the same backup manager.
            snackbar.setAction(StringResources.mon_alarms_deleted_back, v -> onRestoreAlarmsClicked(deleteBack, v));
            // delete alarms when snackbar is dismissed without undo
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(@NonNull Snackbar transientBottomBar, int event) {
                    // Event 1 is dismissal by the action button, that is undo, so only other
                    // dismissals (timeout, swipe, replacement) delete the alarms for good.
                    if (event != 1) {
                        deleteBack.deleteAlarms();
                    }
                }
            });
            snackbar.show();

            // Delete is re-enabled only on this path; an SCException or an emptied box leaves the
            // button disabled.
            enableDeleteButton(true);

        } catch (SCException e) {
            Log2.rootTree.e(e, "Error deleting marked alarms: %s", e.getMessage());
        }
    }

    /**
     * Play removal animation for given position
     * @param position of the removed alarm, negative when all alarms are removed
     * @param callbackRunnable - will be called when animation finishes
     */
    private void alarmRemoveAnimate(int position, @NonNull AnimationFinishedCallback callbackRunnable) {
        // all alarms removed - fade out
        if (position < 0) {
            // A negative position, or the alert now playing, fades the screen out before the
            // callback; any other position runs the callback at once. The screen alpha comes back
            // in onPlaybackStateChanged when the player is ready again.
            screenFadeOut(callbackRunnable::onAnimationFinished);
        } else {
            // current video removed - fade out, otherwise finish at once
            if (position == previewedBox.alertPosition) {
                screenFadeOut(callbackRunnable::onAnimationFinished);
            } else {
                callbackRunnable.onAnimationFinished();
            }
        }
    }
    /**
     * Show dialog with export options for save or share.
     */
    private void showDownloadDialog(@NonNull String exportMode) {
        // Builds only the options that make sense for the current box and shows a toast when none
        // are left.
        if (exportToast != null) { exportToast.cancel(); }
        BasicListDialog dialog;
        List<String> itemsArr = new ArrayList<>();
        List<String> keysArr = new ArrayList<>();
        // ALL is offered for a single alarm without a media error, or for any box with more than
        // one alarm.
        if ((previewedBox.getAlarmsData().size() == 1 && !((VideoMedia) previewedBox.getCurrentAlarm()).isMediaError())
                || (previewedBox.getAlarmsData().size() > 1)) {
            itemsArr.add(getString(StringResources.mon_alarms_video_item_all, CameraUtils.getTimeDurationFromMs(player.getDuration())));
            keysArr.add(ExportMode.ALL.name());
        }
        // CURRENT is offered only with more than one alarm and no media error, since for one alarm
        // it would match ALL.
        if (!((VideoMedia) previewedBox.getCurrentAlarm()).isMediaError() && previewedBox.getAlarmsData().size() > 1) {
            itemsArr.add(getString(StringResources.mon_alarms_video_item_curr, CameraUtils.getTimeDurationFromMs((int) (((VideoMedia)previewedBox.getCurrentAlarm()).getDuration() * 1000))));
            keysArr.add(ExportMode.CURRENT.name());
        }
        // SNAP needs a playable frame, so it is hidden on a media error. Example: a single alarm
        // with an error gives no options and the nothing-to-save or nothing-to-share toast.
        if (!((VideoMedia) previewedBox.getCurrentAlarm()).isMediaError()) {
            itemsArr.add(getString(StringResources.mon_alarms_video_item_snap));
            keysArr.add(ExportMode.SNAP.name());
        }

        // The dialog id (73 save, 74 share) decides the branch in onBasicListDialogAction, and the
        // keys come back as its tag.
        if (!keysArr.isEmpty()) {
            if ("exportMediaSave".equals(exportMode)) {
                // export downloads
                dialog = BasicListDialog.newInstance(73,
                        getString(StringResources.mon_alarms_preview_save_title), itemsArr.toArray(new String[0]), keysArr.toArray(new String[0]),
                        80);
            } else {
                dialog = BasicListDialog.newInstance(74,
                        getString(StringResources.mon_alarms_preview_share_title), itemsArr.toArray(new String[0]), keysArr.toArray(new String[0]),
                        80);
            }
            dialog.show(requireActivity().getSupportFragmentManager(), "CAM_DIALOG_SAVE_VIDEO");
        } else {
            if ("exportMediaSave".equals(exportMode)) {
                Toast.makeText(requireContext(), StringResources.mon_alarms_nothing_to_save, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), StringResources.mon_alarms_nothing_to_share, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After checking result and dialogs, continue with save media snapshot
     * @param requestCode of dialog
     */
    @Override
    public void onDialogOkResult(int requestCode) {
        // 39 is the storage info dialog from saveMediaPermission; confirming it asks for the
        // permission with code 37.
        if (requestCode == 39) {
            PermissionUtils.askForPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 37);
        }
    }

    /**
     * After checking result of all permissions, continue with media snapshot
     * @param requestCode of permission
     * @param permissions requested
     * @param results of permissions check
     */
    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Continues the save saved in saveMediaSelectedKey only if the permission is now granted;
        // a denial does nothing.
        if (requestCode == 37) {
            if (PermissionUtils.checkWriteExternalStoragePermission(requireContext())) {
                exportMedia("exportMediaSave", ExportMode.valueOf(saveMediaSelectedKey));
            }
        }
    }

    /**
     * Fragment will close itself and call back to activity.
     */
    private void saveSnapshotAndFinish() {
        // get current snapshot of image and close
        final VideoMedia previewedVideo = (VideoMedia) previewedBox.getCurrentAlarm();
        // With a media error there is no frame to keep, so it closes at once.
        if (previewedVideo.isMediaError()) {
            closeSelf();
            return;
        }
        try {
            // Every path below ends in closeSelf: in the PixelCopy callback, after the synchronous
            // copy, or in the catch.
            final Bitmap sourceBitmap = Bitmap.createBitmap(previewedVideo.getResolutionX(), previewedVideo.getResolutionY(), Bitmap.Config.ARGB_8888);
            // After Build.VERSION_CODES.N (24), PixelCopy is the approved way
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // closeSelf runs inside the callback even when the copy fails, so the fragment
                // closes only after the copy has finished.
                PixelCopy.request((SurfaceView)screenView, sourceBitmap, copyResult -> {
                    final Context c = getContext();
                    if (c != null && copyResult == PixelCopy.SUCCESS) {
                        storeSnapshot(c, sourceBitmap, previewedVideo.getId());
                    }
                    closeSelf();
                }, new Handler(Looper.getMainLooper()));
            } else {
                TextureView tv = (TextureView) screenView;
                tv.getBitmap(sourceBitmap);
                // Synchronous on the TextureView path, so the snapshot is written before closing.
                storeSnapshot(requireContext(), sourceBitmap, previewedVideo.getId());
                closeSelf();
            }
        } catch (Throwable e) {
            Log2.rootTree.e("Error saving snapshot: %s", e.getMessage());
            closeSelf();
        }
    }

    @SuppressLint("RestrictedApi")
    private WindowInsetsCompat applyWindowInsets(MaterialToolbar toolbar, View view, WindowInsetsCompat windowInsets) {
          // Takes the combined system bar and display cutout insets; the toolbar gets top and
          // sides, the controls get bottom and sides.
          Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        toolbar.setPadding(insets.left, insets.top, insets.right, 0);
        controlsLayout.setPadding(insets.left, 0, insets.right, insets.bottom);
        // Returning CONSUMED stops child views from applying the same insets a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    // Fades the picture to black over 400 ms and then runs runnable. For a SurfaceView an overlay
    // fades in from transparent; for a TextureView the view itself fades out.
    private void screenFadeOut(@NonNull final Runnable runnable)
    {
        if (screenView instanceof SurfaceView) {
            // use special overlay for SurfaceView
            screenOverlay.setAlpha(0f);
            screenOverlay.setVisibility(View.VISIBLE);
            screenOverlay.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // A hardware layer is set for the alpha animation; runnable runs at its end.
            screenOverlay.animate().setDuration(400).alpha(1.f).withEndAction(runnable);
        } else {
            // and normal animation for TextureView
            screenView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            screenView.animate().setDuration(400).alpha(0f).withEndAction(runnable);
        }
    }

    // Undoes screenFadeOut: it hides the overlay, or sets the TextureView back to full alpha.
    private void resetScreenAlpha() {
        if (screenView instanceof SurfaceView) {
            // use special overlay for SurfaceView
            screenOverlay.setVisibility(View.INVISIBLE);
        } else {
            screenView.setAlpha(1.f);
        }
    }

    /**
     * Store the given frame as snapshot of the alarm video in preview cache.
     * @param context to get current cache directory
     * @param image used for frame
     * @param imageId what frame to use
     */
    private void storeSnapshot(@NonNull final Context context, final Bitmap image, final String imageId) {
        // Writes the frame as a JPEG into the camera's video cache directory; errors are only
        // logged, so closing is never blocked.
        FileOutputStream out = null;
        try {
            File snapshotFile = CameraUtils.getMonAlarmVideosCacheDir(context, cameraId, imageId);
            // The file name depends on the alarm id and on whether the box's position diff is
            // positive.
            File foundFile = new File(snapshotFile, CameraUtils.getAlarmVideoSnapshotFileName(imageId, previewedBox.getPositionDiff() > 0));
            // Creates the directory before opening the stream; the return value is not checked,
            // and a failure shows up as an exception on open.
            snapshotFile.mkdirs();
            out = new FileOutputStream(foundFile);
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);

            Log2.rootTree.d("Current snapshot stored to %s", foundFile.getPath());
        } catch (Exception e) {
            Log2.rootTree.e("Error extracting snapshot: %s", e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }


    //======================================================================================================
    //============================================= P L A Y E R ============================================
    //======================================================================================================
    /**
     * Listener of player state changes
     */
    private final Player.Listener playerListener = new Player.Listener() {

        // Only onIsPlayingChanged, onPlaybackStateChanged and onVideoSizeChanged do work; the
        // other callbacks are empty.
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        }

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        }

        @Override
        public void onCues(CueGroup cueGroup) {
        }

        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        public void onDeviceVolumeChanged(int volume, boolean muted) {
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // toggle play/pause icon
            if (isPlaying) {
                // Starting playback begins the timelineUpdate loop, which reposts itself while the
                // player plays.
                playButton.setImageResource(DrawableIds.ic_pause_gray_svg);
                handler.postDelayed(timelineUpdate, TIMELINE_UPDATE_INTERVAL);
            } else {
                // Removing the pending update stops the loop right away instead of waiting for its
                // isPlaying check.
                handler.removeCallbacks(timelineUpdate);
                // At the end of the stream playWhenReady is cleared, so a later togglePlay starts
                // from a paused state and rewinds through its near-end check.
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.setPlayWhenReady(false);
                }
                playButton.setImageResource(DrawableIds.ic_play_gray_svg);
                // A final refresh puts the slider and texts on the stop position, and the system
                // bars are shown again while paused.
                updateProgress();
                // show system bars in non-playing mode
                previewEvents.onImmersiveSystemBarsRequest(false);
            }
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
        }

        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        @Override
        public void onMetadata(Metadata metadata) {
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // READY comes after prepare and after each seek; it brings the screen back from a
            // delete fade and syncs the box position with the player.
            if (playbackState == Player.STATE_READY) {
                Log2.rootTree.d("+++ onPlaybackStateChanged READY");
                // restore screen visibility
                resetScreenAlpha();
                previewedBox.setPositionMs(player.getCurrentPosition());
                updateProgress();
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        }

        @Override
        @Deprecated
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }

        public void onRepeatModeChanged(int repeatMode) {
        }

        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        }

        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
        }

        // Each new video size resizes the surface and grid to the real aspect ratio.
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // update screen aspect ratio
            updateScreenAspectRatio();
        }

        public void onVolumeChanged(float volume) {
        }

        @Override
        @Deprecated
        public void onCues(List cues) {
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        }
    };

    /**
     * Move timeline including current box position and current grid position for this position
     */
    private final Runnable timelineUpdate = new Runnable() {
        // Copies the player position into the box and refreshes the controls; it reposts itself
        // every TIMELINE_UPDATE_INTERVAL ms only while the player plays.
        @Override
        public void run() {
            previewedBox.setPositionMs(player.getCurrentPosition());
            updateProgress();

            if (player.isPlaying()) {
                handler.postDelayed(timelineUpdate, TIMELINE_UPDATE_INTERVAL);
            }
        }
    };

    // Derives the wall-clock time of the current frame from the box's timeline arrays and sets the
    // toolbar time, total time and the alarm counter.
    private void updatePanelText() {
        // update current time when its second changes
        final long[] item = previewedBox.getTimelineListMs();
        final long[] startListMs = previewedBox.getTimeStartListMs();
        final long timelinePosMs = previewedBox.getTimelinePosition();
        // Offset inside the current alarm: timeline position minus that alarm's start on the
        // timeline. Example: starts [0, 20000, 45000], alertPosition 1 and position 26000 give
        // 6000 ms.
        long sum = timelinePosMs - item[previewedBox.alertPosition];
        // Adds the offset to the alarm's own start time, so 6000 ms into an alarm that started at
        // T shows T + 6 s.
        long timeMs = sum + startListMs[previewedBox.alertPosition];
        long newSec = timeMs / 1000;
        // Rewrites the toolbar time only when the whole second changes.
        if (newSec != currentTimeSec) {
            currentTimeSec = newSec;
            toolbarTime.setText(CameraUtils.formatTimeHms(new Date(timeMs)));
        }

        final long positionMs = previewedBox.getTimelinePosition();
        // Shows the timeline position as a duration text; the field it is compared with is set
        // only in onCreate.
        if (Math.round(positionMs / 1000.f) != currentRemainingSec) {
            totalTimeText.setText(CameraUtils.getTimeDurationFromMs(positionMs));
        }

        // alertPosition is zero-based, so the counter shows 2/3 for the second of three alarms.
        toolbarCounter.setText(previewedBox.alertPosition + 1 + "/" + item.length);
    }

    // Shared refresh used by the timeline loop and the player listener: slider, texts, error
    // cover, then motion grid.
    private void updateProgress() {
        // updates slider
        updateSliderPosition();
        // update panels text
        updatePanelText();
        // show init cover only when there is error
        updateCoverError();
        updateAlertGrid();
    }

    // Clears the grid on a media error or when the block has no values; otherwise builds AlarmData
    // from the block's counts, values, maximum and orientation.
    private void updateAlertGrid() {
        if (((VideoMedia) previewedBox.getCurrentAlarm()).isMediaError()) {
            alertGrid.setAlarmData(null);
            return;
        }
        AlarmTimeline.TimelineBlock currentBlock = previewedBox.getCurrentBlocksData();
        // The same block instance means the grid already shows it, so it is skipped on the 10 ms
        // ticks.
        if (currentBlock == alertBlocksItem) {
            return;
        }
        alertBlocksItem = currentBlock;
        if (alertBlocksItem == null || alertBlocksItem.blocksValueData() == null) {
            alertGrid.setAlarmData(null);
            return;
        }
        AlarmDataCodec.VideoBlockData alarmData = alertBlocksItem.blocksValueData();
        // blockCount gives the grid columns (x) and rows (y); the landscape flag comes from the
        // block.
        AlertGrid.AlarmData data = new AlertGrid.AlarmData(alarmData.blockCount.x, alarmData.blockCount.y, alarmData.blockValues, alarmData.maxAlarmValue, alertBlocksItem.landscapeImage());
        alertGrid.setAlarmData(data);
    }

    // The cover image is shown only when the current alarm has a media error.
    private void updateCoverError() {
        if (((VideoMedia) previewedBox.getCurrentAlarm()).isMediaError()) {
            coverImage.setVisibility(View.VISIBLE);
        } else {
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    // Fits the surface to the decoded video inside the container, letterboxed and centered.
    private void updateScreenAspectRatio() {
        VideoSize videoSize = player.getVideoSize();
        // Example: 1280x720 gives 1.78; in a 1080x1920 container (0.56) the width fills and the
        // height becomes 1080 / 1.78 = 607.
        float ratio = videoSize.width / (float) videoSize.height;
        Log2.rootTree.d("+++ updating screen aspect ratio to %.2f", ratio);

        // change size according to type (portrait, landscape)
        float containerRatio = screenContainer.getWidth() / (float)screenContainer.getHeight();
        FrameLayout.LayoutParams params;
        // A container wider than the video is fitted by height; otherwise by width.
        if (containerRatio > ratio) {
            // expand to full height
            int width = Math.round(screenContainer.getHeight() * ratio);
            params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // expand to full width
            int height = Math.round(screenContainer.getWidth() / ratio);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.gravity = Gravity.CENTER;
        screenView.setLayoutParams(params);
        // The grid gets the same size and gravity as the video, so its cells line up with the
        // picture.
        alertGrid.setLayoutParams(params);
    }

    private void updateSliderPosition() {
        // Example: position 30000 ms in a 120000 ms clip gives 30000 * 10000 / 120000 = 2500.
        long sliderVal = previewedBox.getTimelinePosition() * SLIDER_MAX / previewedBox.getClipDuration();
        slider.setProgress((int)sliderVal);
    }

    // Turns gestures on the screen into actions: a single tap toggles immersive mode, a double tap
    // jumps in time, and a horizontal swipe jumps between alarms.
    public final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Share of the container's shorter side, in percent, a swipe must cover before it jumps.
         */
        private static final int PERCENT_TO_FULL = 30;
        /**
         * Tolerance in ms around alarm starts; both thresholds are explained in onScroll.
         */
        private static final int FORWARD_THRESHOLD_MS = 1000;
        private static final int BACKWARD_THRESHOLD_MS = 1000;
        /**
         * Kept so a running fade can be cancelled when a new double tap shows an icon.
         */
        private ViewPropertyAnimator rewindAnimation;
        /**
         * Play state from before the swipe, restored after the jump.
         */
        private boolean wasPlaying = false;

        /**
         * Confirmed only after the double tap timeout, so a double tap does not also toggle
         * immersive mode.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // toggle immersive mode
            immersive = !immersive;
            previewEvents.onImmersiveSystemBarsRequest(immersive);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int eventX = (int)e.getX();
            int width = screenContainer.getWidth();
            // The right half seeks forward by FORWARD_BUTTON_STEP, the left half back by
            // BACKWARD_BUTTON_STEP.
            if(eventX > (width/2)) {
                // The icon and seek happen only before the end or after the start, so a tap at a
                // boundary shows nothing.
                if (player.getCurrentPosition() < player.getDuration()) {
                    showRewindIconAnimation(forward10View);
                    // +10 sec
                    seekToPosition(player.getCurrentPosition() + FORWARD_BUTTON_STEP);
                }
            } else {
                if (player.getCurrentPosition() > 0) {
                    showRewindIconAnimation(backward5View);
                    // -5 sec
                    seekToPosition(player.getCurrentPosition() - BACKWARD_BUTTON_STEP);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Alarm start positions on the timeline; with none there is nothing to jump to and the
            // event is not consumed.
            final long[] item = previewedBox.getTimelineListMs();
            if (item.length == 0) {
                return false;
            }
            // calculate swipe distance
            float dx = Math.abs(e1.getX() - e2.getX());
            // Distances are taken from the gesture start, not from the last scroll step.
            float dy = Math.abs(e1.getY() - e2.getY());
            // dy / dx below 0.3 means mostly horizontal: dx 100 and dy 20 give 0.2 and start a
            // swipe, while dy 40 gives 0.4 and does not.
            float ratio = dy / dx;
            // Starting a swipe stops the parent from taking the touch, pauses playback and
            // remembers whether it was playing.
            if (canStartSwipe && !swiping && ratio < 0.3f) {
                // lock layout until swipe is finished
                screenContainer.getParent().requestDisallowInterceptTouchEvent(true);
                canStartSwipe = false;
                swiping = true;
                wasPlaying = player.isPlaying();
                player.setPlayWhenReady(false);
            }
            // Once swiping, every scroll is consumed until the distance threshold is reached.
            if (swiping) {
                // wait until PERCENT_TO_FULL % of screen is swiped
                float crtSwipePercent = dx * 100 / Math.min(screenContainer.getWidth(), screenContainer.getHeight());
                // Example: a 1080x607 container has 607 as its shorter side, so the jump happens
                // after about 182 px of travel.
                if (crtSwipePercent >= PERCENT_TO_FULL) {
                    // seek next/previous alert
                    if (e1.getX() - e2.getX() > 0) {
                        // seeking forward
                        if (previewedBox.alertPosition >= item.length - 1) {
                            // limit to duration
                            seekToPosition(player.getDuration());
                        } else {
                            // Finger moved left means forward. The last alarm seeks to the end;
                            // otherwise the target depends on how close playback already is to the
                            // next start.
                            final long currentMs = player.getCurrentPosition();
                            // allow 1 sec before next start
                            final long asyncAllowedOffsetMs = FORWARD_THRESHOLD_MS;
                            // If playback is more than 1000 ms before the next start, it jumps
                            // there. Example: starts [0, 20000, 45000, 70000], alertPosition 1 and
                            // current 44500 miss this check, so it goes on to the start after
                            // next.
                            if (currentMs < item[previewedBox.alertPosition + 1] - asyncAllowedOffsetMs) {
                                // jump to next position
                                seekToPosition(item[previewedBox.alertPosition + 1], SeekParameters.CLOSEST_SYNC);
                            } else {
                                // skip 2 positions forward
                                if (previewedBox.alertPosition >= item.length - 2) {
                                    seekToPosition(player.getDuration());
                                } else {
                                    // Skipping two starts covers the case where playback is
                                    // already at the next alarm but alertPosition has not moved
                                    // yet.
                                    seekToPosition(item[previewedBox.alertPosition + 2], SeekParameters.CLOSEST_SYNC);
                                }
                            }
                        }
                    } else {
                        // seeking backwards
                        if (previewedBox.alertPosition == 0) {
                            // limit to zero
                            seekToPosition(0);
                        } else {
                            // Backward: more than 1000 ms into the current alarm jumps to its
                            // start; otherwise to the previous alarm's start.
                            final long currentMs = player.getCurrentPosition();
                            // allow 1 sec after current start
                            final long asyncAllowedOffsetMs = BACKWARD_THRESHOLD_MS;
                            // Example: starts [0, 20000] with alertPosition 1 and current 20500
                            // fail 20500 > 21000, so it jumps back to 0.
                            if (currentMs > item[previewedBox.alertPosition] + asyncAllowedOffsetMs) {
                                // jump to the beginning of current position
                                seekToPosition(item[previewedBox.alertPosition], SeekParameters.CLOSEST_SYNC);
                            } else {
                                // CLOSEST_SYNC lets the player land on the nearest key frame,
                                // unlike the exact seeks elsewhere.
                                seekToPosition(item[previewedBox.alertPosition - 1], SeekParameters.CLOSEST_SYNC);
                            }
                        }
                    }
                    // The swipe ends after one jump; canStartSwipe stays false until the finger
                    // lifts, so further movement does nothing.
                    swiping = false;

                    // Resumes only if playback was running when the swipe began.
                    if (wasPlaying) {
                        player.setPlayWhenReady(true);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Shows v and hides the other icon, cancels any fade in progress, and schedules a new fade
         * 500 ms later.
         */
        private void showRewindIconAnimation(View v) {
            backward5View.setVisibility(View.INVISIBLE);
            forward10View.setVisibility(View.INVISIBLE);
            if (rewindAnimation != null) { rewindAnimation.cancel(); }
            // Removing the pending runnable means repeated taps keep the icon up for 500 ms after
            // the last tap.
            handler.removeCallbacks(delayedFadeOut);
            v.setAlpha(1.0f);
            v.setVisibility(View.VISIBLE);
            handler.postDelayed(delayedFadeOut, 500);
        }

        /**
         * Fades v to transparent over 500 ms, then hides it; the animator is kept for cancelling.
         */
        private void animateFadeOut(View v) {
            rewindAnimation = v.animate()
                    .alpha(0.f)
                    .setDuration(500)
                    .withEndAction(() -> v.setVisibility(View.INVISIBLE));
        }

        /**
         * Fades whichever icon is visible, checking the forward icon first;
         * showRewindIconAnimation makes sure only one is visible.
         */
        private final Runnable delayedFadeOut = new Runnable() {
            @Override
            public void run() {
                if (forward10View.getVisibility() == View.VISIBLE) {
                    animateFadeOut(forward10View);
                } else if (backward5View.getVisibility() == View.VISIBLE) {
                    animateFadeOut(backward5View);
                }
            }
        };
    }

    // ------------------- change time -------------------

    private void seekToPosition(long pos) {
        // Plain seeks are always EXACT, and playWhenReady is set again if the player was playing.
        boolean wasPlaying = player.isPlaying();
        seekToPosition(pos, SeekParameters.EXACT);
        if (wasPlaying) {
            player.setPlayWhenReady(true);
        }
    }

    // All seeks pass through here; the second parameter is the SeekParameters to use.
    private void seekToPosition(final long pos, @NonNull SeekParameters timeInChunkListMs) {
        ExoPlayer exoPlayer = player;
        // update seek parameters only when changed
        if (!exoPlayer.getSeekParameters().equals(timeInChunkListMs)) {
            // setSeekParameters is called only when the requested mode differs from the current
            // one.
            exoPlayer.setSeekParameters(timeInChunkListMs);
        }

        // check current position in video and seek
        final long currentPos = exoPlayer.getCurrentPosition();
        final long totalDuration = exoPlayer.getDuration();

        // The two-step seek happens only for a forward move that lands more than 50 ms before the
        // end; backward seeks and seeks near the end go straight to pos.
        if (pos > currentPos && pos < totalDuration - 50) {
            // forward seek: go 50ms past the target first, then to the target
            exoPlayer.seekTo(pos+50);
            exoPlayer.seekTo(pos);
        } else {
            // only seek in current video
            exoPlayer.seekTo(pos);
        }
    }

}
