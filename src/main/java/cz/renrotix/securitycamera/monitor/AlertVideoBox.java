package cz.renrotix.securitycamera.monitor;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.math.MathUtils;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renrotix.securitycamera.utils.TouchRelativeLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import unnamed.AlarmDataCodec;
import unnamed.CameraUtils;
import unnamed.DrawableIds;
import unnamed.Log2;
import unnamed.ViewIds;

/**
 * Holds one video box in the Alarms list.
 *
 * View hierarchy:
 *
 *   Frame layout (screen container)
 *     TextureView/SurfaceView (the video player itself)
 *     ImageView (cover image)
 *     AlertGrid (grid for motion triggered boxes)
 *   ImageView (mark)
 *   controls bar
 *     ImageButton (play button)
 *     TextView (speed button)
 *     TextView (date label with time when the video was recorded)
 *     TextView (time & duration label with progress at the current video)
 *     View (slider with its progress)
 */
public class AlertVideoBox extends AlertViewHolder {

    // video backward/forward step/button in milliseconds
    private static final int BACKWARD_BUTTON_STEP = 5000;
    private static final int FORWARD_BUTTON_STEP = 10000;

    // displayed cover image type
    public enum CoverType {
        NONE, SNAPSHOT, ERROR
    }

    // player action
    public enum PlayerAction {
        PLAY, PAUSE, DETACH
    }

    // detect touch gestures on the player screen
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // threshold (0-100) of the screen width a swipe must cover to change the video
        private final static int PERCENT_TO_FULL = 30;//%
        private final static int BACKWARD_THRESHOLD_MS = 1000;// in ms
        private final static int FORWARD_THRESHOLD_MS = 1000;// in ms
        private boolean wasPlaying = false;

        // including animations for "rewind forward/backward"
        private ViewPropertyAnimator rewindAnimation;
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

        /**
         * Hides both rewind icons and cancels any running fade or pending fade-out first, so
         * repeated double taps restart the 500 ms show and fade cycle on just one icon.
         */
        private void showRewindIconAnimation(View button) {
            backward5View.setVisibility(View.INVISIBLE);
            forward10View.setVisibility(View.INVISIBLE);
            if (rewindAnimation != null) {
                rewindAnimation.cancel();
            }
            screenContainer.removeCallbacks(delayedFadeOut);


            // show icon
            button.setAlpha(1.0f);
            button.setVisibility(View.VISIBLE);
            // plan to hide icon
            screenContainer.postDelayed(delayedFadeOut, 500);
        }

        private void animateFadeOut(View view) {
            rewindAnimation = view.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // detect if tap was right/left
            int xDown = (int) e.getX();
            // The screen is split at its horizontal middle: the right half seeks forward by
            // FORWARD_BUTTON_STEP, the left half back by BACKWARD_BUTTON_STEP. The seek is skipped
            // when already at the end or the start.
            if (xDown > screenContainer.getWidth()/2) {
                // forward
                if (adapterBox.getTimelinePosition() < adapterBox.getClipDuration()) {
                    showRewindIconAnimation(forward10View);
                    events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, adapterBox.getTimelinePosition() + FORWARD_BUTTON_STEP, true, true);
                }
            } else {
                // backward
                if (adapterBox.getTimelinePosition() > 0) {
                    showRewindIconAnimation(backward5View);
                    events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, adapterBox.getTimelinePosition() - BACKWARD_BUTTON_STEP, true, true);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            Log2.rootTree.d("+++ onLongPress");
            // A long press is ignored while a swipe is in progress, and until the finger is lifted
            // after one.
            if (!canStartSwipe) {
                return;
            }
            events.onAlertMarkEvent(AlertVideoBox.this, adapterBox.alertPosition, showingMarkType == MarkType.MULTI);
        }

        @Override
        public boolean onScroll(MotionEvent ev0, MotionEvent ev, float distanceX, float distanceY) {
            long[] times = adapterBox.getTimelineListMs();
            if (times.length == 0) {
                return false;
            }

            float xDistance = Math.abs(ev0.getX() - ev.getX());
            float yDistance = Math.abs(ev0.getY() - ev.getY());
            // A swipe starts only once the movement is mostly horizontal (dy/dx under 0.3) and no
            // swipe has run since the last finger up. The parent is then kept from stealing the
            // gesture and the video is paused, remembering whether it was playing so it can
            // resume.
            if (canStartSwipe && !swiping && yDistance/xDistance < 0.3f) {
                // we started swiping horizontally, pause the video while swiping
                screenContainer.getParent().requestDisallowInterceptTouchEvent(true);
                canStartSwipe = false;
                swiping = true;
                wasPlaying = isPlaying;
                events.onPlayerActionRequest(AlertVideoBox.this, adapterBox, PlayerAction.PAUSE);
            }
            if (swiping) {
                // Swipe length as a whole percentage of the screen width; the alert changes once
                // it reaches PERCENT_TO_FULL. Example: 324 px on a 1080 px screen is 30 %.
                int screenPercentageX = (int)(xDistance * 100f / screenContainer.getWidth());
                // once the swipe is long enough, switch the video
                if (screenPercentageX >= PERCENT_TO_FULL) {
                    boolean allowScrollToNextVideo = (ev0.getX() - ev.getX() > 0);
                    if (allowScrollToNextVideo) {
                        // swipe to the left - next video
                        if (adapterBox.alertPosition >= times.length - 1) {
                            // at the last track, move all the way to the end
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, adapterBox.getClipDuration(), true, false);
                        } else if (adapterBox.getTimelinePosition() < times[adapterBox.alertPosition+1] - 1000) {
                            // well before the next track, move to its start
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, times[adapterBox.alertPosition + 1], false, false);
                        } else if (adapterBox.alertPosition >= times.length - 2) {
                            // next track is the last one, move all the way to the end
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, adapterBox.getClipDuration(), true, false);
                        } else {
                            // close to the next track already, move to the track after it
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, times[adapterBox.alertPosition+2], false, false);
                        }
                    } else {
                        // swipe to the right - previous video
                        if (adapterBox.alertPosition == 0) {
                            // on the first track, move to the beginning
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, 0, true, false);
                        } else if (adapterBox.getTimelinePosition() > times[adapterBox.alertPosition] + 1000) {
                            // well after the start of the current track, move to its start
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, times[adapterBox.alertPosition], false, false);
                        } else {
                            // close to the start of the current track, move to the previous track
                            events.onVideoButtonSeek(AlertVideoBox.this, adapterBox, times[adapterBox.alertPosition-1], false, false);
                        }
                    }
                    // Ends this swipe after one switch; canStartSwipe stays false until ACTION_UP
                    // or ACTION_CANCEL in handleScreenTouchEvent, so one gesture changes the alert
                    // at most once.
                    swiping = false;
                    if (wasPlaying)
                        events.onPlayerActionRequest(AlertVideoBox.this, adapterBox, PlayerAction.PLAY);
                }
                return true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            events.onPreviewClick(AlertVideoBox.this, adapterBox);
            return true;
        }
    }

    /**
     * Mark type shown in the box.
     * NONE - box current alert is not marked
     * SINGLE - box current alert is marked
     * MULTI - all alerts of the box are marked, shown for a while before changing back to SINGLE
     */
    public enum MarkType {NONE, SINGLE, MULTI};

    /**
     * Listener of the box events, provided by the outer level.
     */
    private final MonitorListener events;
    private final String cameraId;

    // video screen and container
    private final GestureDetector gestureDetector;
    private final GestureListener gestureListener;
    private final FrameLayout screenContainer;
    private final ImageView coverImage;
    private final View screenView;
    private CoverType coverImageType;

    // grid
    private final AlertGrid alertGrid;
    private AlarmTimeline.TimelineBlock alertBlocksItem;

    // mark box
    private final ImageView markView;
    private MarkType showingMarkType;

    // controls bar
    private final ImageButton playButton;
    private final TextView speedButton;
    private final ImageView forward10View, backward5View;
    private final TextView dateText, progressText;

    // slider
    private final View slider, sliderProgress;
    private boolean isMovingSlider;
    private final int sliderWidth;
    private boolean sliderCanMove;

    // to calculate in intercept touch when to disallow parent layout to intercept
    private float interceptDownX, interceptDownY;

    // player data
    private boolean isPlaying, isPlayerReady, swiping, canStartSwipe;
    /**
     * Reference to a box which is displayed in this box. This can change when recycler view is refreshing its content.
     */
    private AlarmTimeline adapterBox;
    /**
     * Name of the box set from #adapterBox.getName() the last time. Can be null in case no box was assigned to this view.
     */
    private String name;
    /**
     * Last shown absolute timestamp in seconds.
     */
    private long currentTimeSec;


    public AlertVideoBox(Context context, View view, String cameraId, MonitorListener events) {
        super(context, view);
        this.events = events;
        this.cameraId = cameraId;
        // video
        screenContainer = (FrameLayout) view.findViewById(ViewIds.alert_videos_screen_container);
        coverImage = (ImageView) view.findViewById(ViewIds.alert_videos_box_snapshot);

        // media player screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            screenView = new SurfaceView(context);
        } else {
            screenView = new TextureView(context);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        screenView.setLayoutParams(layoutParams);
        screenContainer.addView(screenView, 0);
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        screenContainer.setOnTouchListener(this::handleScreenTouchEvent);

        // grid
        alertGrid = (AlertGrid) view.findViewById(ViewIds.alert_videos_box_grid);
        alertGrid.setAlarmAndGridMode(null, events.onGridModeRequest());
        this.alertBlocksItem = null;

        // mark
        markView = (ImageView) view.findViewById(ViewIds.alert_videos_box_mark);
        markView.setOnClickListener(v -> notifyMarkClick(events, v));

        // controls bar
        playButton = (ImageButton) view.findViewById(ViewIds.alert_videos_box_play_btn);
        playButton.setOnClickListener(this::onPlayClickEvent);
        speedButton = (TextView) view.findViewById(ViewIds.alert_videos_box_speed_btn);
        speedButton.setText(events.onGetPlaySpeedVideoText());
        speedButton.setOnClickListener(this::showSpeedDialog);
        forward10View = (ImageView) view.findViewById(ViewIds.alert_videos_box_forward10);
        backward5View = (ImageView) view.findViewById(ViewIds.alert_videos_box_backward5);
        forward10View.setVisibility(View.INVISIBLE);
        backward5View.setVisibility(View.INVISIBLE);
        dateText = (TextView) view.findViewById(ViewIds.alert_videos_box_date);
        progressText = (TextView) view.findViewById(ViewIds.alert_videos_box_progress_text);

        // slider
        slider = view.findViewById(ViewIds.alert_videos_box_slider);
        sliderProgress = view.findViewById(ViewIds.alert_videos_box_slider_progress);
        sliderWidth = context.getResources().getDimensionPixelSize(R.dimen.alerts_img_slider);
        sliderCanMove = true;

        // signalizing variables
        showingMarkType = markView.getVisibility() == View.VISIBLE ? MarkType.SINGLE : MarkType.NONE;
        swiping = false;
        canStartSwipe = true;
        isPlaying = false;
        isPlayerReady = false;
        coverImageType = CoverType.NONE;

        // keep the touch once user started swiping horizontally, intercept touches in the slider region
        final TouchRelativeLayout root = (TouchRelativeLayout) view;
        root.setOnInterceptTouchListener(ev -> interceptTouchEvent(root, ev));

        // slider dragging
        root.setOnTouchListener((v, motionEvent) -> onSliderTouchEvent(view, v, motionEvent));
    }

    private boolean isInSliderRegion(float x, float y) {
        // slider region is a square around the slider view, enlarged by half of the slider width on each side
        final int delta = sliderWidth / 2;
        int left = ((int) slider.getX()) - delta;
        int right = (int) (slider.getX()) + sliderWidth + delta;
        int top = (int) (slider.getY()) - delta;
        int bottom = ((int) slider.getY()) + sliderWidth + delta;
        return (x >= left && x <= right && y >= top && y <= bottom);
    }

    private boolean sliderMoveOnTouch(MotionEvent motionEvent) {
        if (!isMovingSlider)
            return false;

        // stop moving once the touch leaves the slider's vertical region
        int top = (int) (slider.getY()) - sliderWidth;
        int bottom = ((int) slider.getY()) + 2 * sliderWidth;
        if (motionEvent.getY() < top || motionEvent.getY() > bottom) {
            Log2.rootTree.d("Slider moved out of its region");
            sliderStopMoving();
            updateProgress();
            return false;
        }

        // get draggable area
        int maxLeftPos = events.onGridWidthRequest();
        // center the slider to the touch; make sure slider stays inside the parent
        int left = (int)(motionEvent.getX()) - sliderWidth/2;
        // Keeps the slider within 0..(grid width - slider width), so it never leaves the track
        // even when the finger does horizontally.
        int moveToX = MathUtils.clamp(left, 0, maxLeftPos - sliderWidth);

        // set x to the position as needed
        slider.setX(moveToX);

        final ViewGroup.LayoutParams progress = sliderProgress.getLayoutParams();
        // The progress bar is 2 px wider than the slider's x so it reaches under the slider's
        // edge; updatePanelInfo uses the same offset.
        progress.width = moveToX + 2;
        sliderProgress.setLayoutParams(progress);

        // allow only one seek per 100ms
        if (sliderCanMove) {
            sliderCanMove = false;
            slider.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sliderCanMove = true;
                }
            }, 100);
            long clipDuration = (int) adapterBox.getClipDuration();
            // Maps the slider's left edge to a clip time: x over the usable track width
            // (maxLeftPos - sliderWidth + 1) times the clip duration. Example: track 500 px,
            // slider 20 px, x = 240, duration 60000 ms gives floor(240 * 60000 / 481) = 29937 ms.
            // The result is clamped to 0..clipDuration before seeking.
            long seekTo = (long)Math.floor( slider.getX() * adapterBox.getClipDuration() / (maxLeftPos - sliderWidth + 1) );
            if (seekTo < 0)
                seekTo = 0;
            else if (seekTo > clipDuration)
                seekTo = clipDuration;
            Log2.rootTree.d("+++ Moving slider to seekTo: %d", seekTo);
            events.onVideoButtonSeek(this, adapterBox, seekTo, true, false);
        }
        return true;
    }

    /**
     * Starts slider animation - scale up.
     */
    private void sliderStartMoving() {
        if (isMovingSlider)
            return;

        isMovingSlider = true;
        slider.setScaleX(2);
        slider.setScaleY(2);
    }

    /**
     * Ends slider animation - scale down.
     */
    private void sliderStopMoving() {
        if (!isMovingSlider)
            return;

        isMovingSlider = false;
        slider.setScaleX(1);
        slider.setScaleY(1);
    }

    /** =========================== HELPER AREA =========================== */

    private void setCoverSnapshot(File f) {
        // Scale and visibility are reset only when switching cover type, but the image file is
        // reloaded on every call.
        if (coverImageType != CoverType.SNAPSHOT) {
            coverImageType = CoverType.SNAPSHOT;
            coverImage.setScaleX(1);
            coverImage.setScaleY(1);
            coverImage.setVisibility(View.VISIBLE);
        }
        CameraUtils.loadImageFileIntoImageView(f, coverImage);
    }

    private void setCoverError() {
        if (coverImageType != CoverType.ERROR) {
            coverImageType = CoverType.ERROR;
            coverImage.setScaleX(0.5f);
            coverImage.setScaleY(0.5f);
            coverImage.setImageResource(DrawableIds.ic_cloud_off);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    private void setCoverNone() {
        if (coverImageType != CoverType.NONE) {
            coverImageType = CoverType.NONE;
            coverImage.setVisibility(View.INVISIBLE);
            coverImage.setImageDrawable(null);
        }
    }

    private void animateMark(MarkType newMark) {
        switch (newMark) {
            case NONE:
                // Cancels a pending MULTI-to-SINGLE reset so it cannot swap the icon back during
                // or after the fade-out.
                markView.removeCallbacks(resetMultimark);
                markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                markView.animate().setDuration(150).alpha(0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        hideMarkView();
                    }
                });
                break;
            case SINGLE:
                markView.setImageResource(DrawableIds.ic_mark);
                showingMarkType = MarkType.SINGLE;
                markView.setAlpha(0f);
                markView.setVisibility(View.VISIBLE);
                markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                markView.animate().setDuration(150).alpha(1f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        clearMarkLayerNow();
                    }
                });
                break;
            case MULTI:
                markView.setImageResource(DrawableIds.ic_multimark);
                showingMarkType = MarkType.MULTI;
                // The mark fades in only if it was hidden; from SINGLE it just swaps the icon.
                // Either way MULTI reverts to SINGLE after 2500 ms.
                if (markView.getVisibility() == View.INVISIBLE) {
                    markView.setAlpha(0f);
                    markView.setVisibility(View.VISIBLE);
                    markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    markView.animate().setDuration(150).alpha(1f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            clearMarkLayerAfterFadeOut();
                        }
                    });
                }
                // plan reset from multimark to single mark
                markView.postDelayed(resetMultimark, 2500);
                break;
        }
    }

    private final Runnable resetMultimark = new Runnable() {
        @Override
        public void run() {
            markView.setImageResource(DrawableIds.ic_mark);
            showingMarkType = MarkType.SINGLE;
        }
    };

    private void clearMarkLayerNow() {
        markView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void hideMarkView() {
        showingMarkType = MarkType.NONE;
        markView.setVisibility(View.INVISIBLE);
        markView.setAlpha(1f);
        markView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void clearMarkLayerAfterFadeOut() {
        markView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void showOrHideMark() {
        // Runs only when alertPosition indexes an existing alarm; otherwise the mark is left as it
        // is.
        if (adapterBox.alertPosition < adapterBox.getAlarmsData().size()) {
            VideoMedia media = (VideoMedia)adapterBox.getCurrentAlarm();
            boolean itemIsMarked = media.marked;
            if (itemIsMarked) {
                if (showingMarkType == MarkType.NONE) {
                    markView.setImageResource(DrawableIds.ic_mark);
                    markView.setAlpha(1f);
                    markView.setVisibility(View.VISIBLE);
                    showingMarkType = MarkType.SINGLE;
                }
            } else if (showingMarkType != MarkType.NONE){
                markView.setVisibility(View.INVISIBLE);
                showingMarkType = MarkType.NONE;
            }
        }
    }

    // calculate aspect ratio
    private void updateScreenAspectRatio(int x, int y) {
        // video aspect ratio
        float scr = (float)x/(float)y;
        Log2.rootTree.d("+++ updating screen aspect ratio to %.2f", scr);

        // 1) check width
        int gridWidth = events.onGridWidthRequest();
        int gridHeight = screenContainer.getLayoutParams().height;
        float fwidth = gridWidth;
        float fheight = gridHeight;
        // if the container is wider than the video, fit by height, otherwise fit by width
        if (fwidth/fheight > scr) {
            gridWidth = Math.round(scr * fheight);
        } else {
            gridHeight = Math.round(fwidth / scr);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gridWidth, gridHeight);
        params.gravity = Gravity.CENTER;
        screenView.setLayoutParams(params);
        // The cover image and grid get the same size as the video view so they line up with the
        // picture.
        coverImage.setLayoutParams(params);
        alertGrid.setLayoutParams(params);
    }

    private void updateCoverError() {
        if (((VideoMedia)adapterBox.getCurrentAlarm()).isMediaError()) {
            setCoverError();
        } else if (isPlayerReady) {
            // we started to play, disable snapshot
            setCoverNone();
        }
    }

    private void updateAlertGrid() {
        VideoMedia alert = (VideoMedia)adapterBox.getCurrentAlarm();
        if (alert.isMediaError()) {
            alertGrid.setAlarmData(null);
            return;
        }

        AlarmTimeline.TimelineBlock newBlocksData = adapterBox.getCurrentBlocksData();
        if (newBlocksData == alertBlocksItem) {
            return;
        }
        alertBlocksItem = newBlocksData;
        // The grid is cleared when the alert has no block data; the identity check above skips the
        // work when the data object is unchanged.
        if (newBlocksData == null || newBlocksData.blocksValueData() == null) {
            alertGrid.setAlarmData(null);
        } else {
            // provide blocks data to the grid
            AlarmDataCodec.VideoBlockData blocksData = alertBlocksItem.blocksValueData();
            alertGrid.setAlarmData(new AlertGrid.AlarmData(blocksData.blockCount.x, blocksData.blockCount.y, blocksData.blockValues, blocksData.maxAlarmValue, alertBlocksItem.landscapeImage()));
        }
    }

    private void togglePlay() {
        Log2.rootTree.d("Play button clicked");
        events.onVideoButtonPlay(AlertVideoBox.this, adapterBox);
    }

    private void updatePanelInfo() {
        int maxLeftPos = events.onGridWidthRequest();
        // set x to the position as needed
        int x = Math.round((float) (maxLeftPos - sliderWidth) * adapterBox.getTimelinePosition() / adapterBox.getClipDuration());
        slider.setX(x);
        final ViewGroup.LayoutParams progress = sliderProgress.getLayoutParams();
        progress.width = x + 2;
        sliderProgress.setLayoutParams(progress);

        // update timestamp once per second
        long timeMs = adapterBox.getTimelinePosition() - adapterBox.getTimelineListMs()[adapterBox.alertPosition];
        long videoTimeSec = (adapterBox.getTimeStartListMs()[adapterBox.alertPosition] + timeMs) / 1000;
        if (videoTimeSec != currentTimeSec) {
            currentTimeSec = videoTimeSec;
            String timestamp = CameraUtils.formatTimeHms(new Date(adapterBox.getTimeStartListMs()[adapterBox.alertPosition] + timeMs));
            dateText.setText(timestamp);
        }

        // progress info - must be updated every progress update
        if (adapterBox.getTimelineListMs().length > 1) {
            progressText.setText(CameraUtils.getTimeDurationFromMs(adapterBox.getTimelinePosition()) + " \u00b7 " + (adapterBox.alertPosition+1) + '/' + adapterBox.getTimelineListMs().length);
        } else {
            progressText.setText(CameraUtils.getTimeDurationFromMs(adapterBox.getTimelinePosition()));
        }
    }

    /**
     * Update current progress (block grid data, panel info, cover, mark).
     */
    private void updateProgress() {
        // grid
        updateAlertGrid();
        // progress
        updatePanelInfo();
        // cover, error
        updateCoverError();
        // mark
        showOrHideMark();
    }

    /**
     * Get name of the current adapterBox or "null" if no adapterBox is currently attached.
     */
    public String getName() {
        // Returns the text "null" when no box has been assigned, for use in log messages.
        return name == null ? "null" : name;
    }

    /**
     * Returns the view the player renders into.
     */
    public View getSurfaceView() {
        return screenView;
    }

    /**
     * Player detached from this box, update state accordingly.
     */
    public void onPlayerDetached() {
        Log2.rootTree.d("+++ for box %s player detached", getName());
        isPlayerReady = false;
    }

    /**
     * Player is ready, update state accordingly.
     */
    public void onPlayerReady() {
        Log2.rootTree.d("+++ for box %s player ready", getName());
        isPlayerReady = true;
        updateProgress();
    }

    /**
     * Player is playing/paused, update state accordingly.
     */
    public void onPlayingChanged(boolean isPlaying) {
        this.isPlaying = isPlaying;
        if (isPlaying) {
            playButton.setImageResource(DrawableIds.ic_pause_gray_svg);
        } else {
            playButton.setImageResource(DrawableIds.ic_play_gray_svg);
            updateProgress(); // update when pause
        }
    }

    /**
     * Update aspect ratio that is setup in the player.
     */
    public void onUpdateAspectRatio(int videoWidth, int videoHeight) {
        updateScreenAspectRatio(videoWidth, videoHeight);
    }

    /**
     * Update progress from adapterBox.
     */
    public void onUpdateProgress() {
        updateProgress();
    }

    /** =========================== END HELPERS AREA =========================== */

    public void setData(AlarmTimeline alert, String payload) {
        Log2.rootTree.d("+++ setData %1$s with payload %2$s", name, payload);
        if ("adapterUpdateGrid".equals(payload)) {
            alertGrid.setGridMode(events.onGridModeRequest());
        } else if ("adapterUpdateMark".equals(payload)) {
            VideoMedia media = (VideoMedia)alert.getCurrentAlarm();
            if (media.marked) {
                // MULTI is shown only when every alert of a box with more than one alert is
                // marked.
                if (adapterBox.markedCount == alert.getAlarmsData().size() && alert.getAlarmsData().size() > 1) {
                    // all alerts of the box are marked
                    animateMark(MarkType.MULTI);
                } else {
                    animateMark(MarkType.SINGLE);
                }
            } else {
                animateMark(MarkType.NONE);
            }
        } else if ("adapterVideoSnapshotReady".equals(payload)) {
            // don't display snapshot if player is ready
            if (!isPlayerReady) {
                // snapshot is available
                String id = ((VideoMedia) alert.getCurrentAlarm()).getId();
                File cacheDir = CameraUtils.getMonAlarmVideosCacheDir(context, cameraId, id);
                File imageFile = new File(cacheDir, CameraUtils.getAlarmVideoSnapshotFileName(id, alert.getPositionDiff() > 0));
                Log2.rootTree.d("+++ in box %1$s loading image %2$s", name, imageFile.getPath());
                setCoverSnapshot(imageFile);
            }
        } else if ("adapterVideoError".equals(payload)) {
            Log2.rootTree.d("+++ video error");
            updateCoverError();
        } else if ("adapterVideoSpeedChange".equals(payload)) {
            speedButton.setText(events.onGetPlaySpeedVideoText());
        }
    }

    public void setData(AlarmTimeline data) {
        boolean newBox = (adapterBox != data);
        Log2.rootTree.d("+++ setData %1$s <- %2$s %3$s", name, data.getName(), newBox ? "(new adapterBox)" : "(same adapterBox)");

        // set box and its name
        adapterBox = data;
        name = data.getName();

        // update screen container height according to the new video
        int gridWidth = events.onGridWidthRequest();
        float min_ratio = data.getMinImageRatio();
        // The container height is derived from the smallest image ratio of the box, so the
        // narrowest video fits at full width. Example: width 1080 and ratio 1.5 gives 720 px.
        int newHeight = (int) (gridWidth / min_ratio);
        if (screenContainer.getHeight() != newHeight) {
            screenContainer.getLayoutParams().height = newHeight;
            screenContainer.setLayoutParams(screenContainer.getLayoutParams());
        }

        // detach the player from the previous stream
        Log2.rootTree.d("+++ setData videos count %s", Arrays.toString(data.getTimelineListMs()));
        // The player is detached before the box shows its new data, even when the same box is set
        // again.
        events.onPlayerActionRequest(this, data, PlayerAction.DETACH);

        VideoMedia media = (VideoMedia)data.getCurrentAlarm();
        // preliminary screen aspect ratio from the alarm resolution
        updateScreenAspectRatio(media.getResolutionX(), media.getResolutionY());

        // load snapshot
        String id = media.getId();
        File cacheDir = CameraUtils.getMonAlarmVideosCacheDir(context, cameraId, id);
        File imageFile = new File(cacheDir, CameraUtils.getAlarmVideoSnapshotFileName(id, data.getPositionDiff() > 0));
        // A cached snapshot is shown at once; otherwise it is requested, and its arrival comes
        // back as the "adapterVideoSnapshotReady" payload.
        if (imageFile.exists()) {
            Log2.rootTree.d("+++ in box %1$s loading image %2$s", name, imageFile.getPath());
            setCoverSnapshot(imageFile);
        }
        else {
            // snapshot is not cached yet, request it
            Log2.rootTree.d("+++ in box %1$s request for snapshot %2$s", name, id);
            events.onVideoSnapshotRequest(media);
        }

        isMovingSlider = false;

        updateProgress();
    }

    /** =========================== LISTENER AREA =========================== */

    private void showSpeedDialog(View anchor) {
        // get speed strings
        String[] rates = context.getResources().getStringArray(R.array.mon_alarms_speed_video_items);

        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < rates.length; i++) {
            menu.getMenu().add(0, i, 0, rates[i]);
        }
        menu.setOnMenuItemClickListener(item -> onSpeedMenuItemSelectedEvent(item));

        // show the popup anchored to the speed button
        menu.show();
    }

    /**
     * Common gesture detection for the player screen.
     */
    private boolean handleScreenTouchEvent(View v, MotionEvent event) {
        // on ACTION_UP/ACTION_CANCEL the swipe ends, let the parent intercept again and allow a new swipe
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    screenContainer.getParent().requestDisallowInterceptTouchEvent(false);
                    swiping = false;
                    if (gestureListener.wasPlaying)
                        events.onPlayerActionRequest(AlertVideoBox.this, adapterBox, PlayerAction.PLAY);
                }
                canStartSwipe = true;
        }
        // gestures: double tap, long press, scroll, single tap
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void notifyMarkClick(MonitorListener events, View v) {
        events.onAlertMarkEvent(this, adapterBox.alertPosition, showingMarkType == AlertVideoBox.MarkType.MULTI);
    }

    private void onPlayClickEvent(View v) {
        togglePlay();
    }

    private boolean interceptTouchEvent(TouchRelativeLayout root, MotionEvent ev) {
        // touch starting in the slider region is intercepted, so the layout's own touch listener handles it
        int action = ev.getAction();
        // A touch that starts in the slider region is intercepted so the layout's own touch
        // listener, onSliderTouchEvent, gets the whole drag.
        if (action == MotionEvent.ACTION_DOWN && isInSliderRegion(ev.getX(), ev.getY())) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float deltaX = Math.abs(interceptDownX - ev.getX());
                float deltaY = Math.abs(interceptDownY - ev.getY());
                // Once a move exceeds 5 px and is more horizontal than vertical, the parent is
                // asked not to intercept, keeping horizontal gestures in this box.
                if (Math.max(deltaX, deltaY) > 5 && deltaX > deltaY) {
                        root.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                interceptDownX = ev.getX();
                interceptDownY = ev.getY();
                break;
        }
        return false;
    }

    /**
     * Handles touches on the slider within the layout.
     * Either starts the movement from the touched position or interrupts slider movement based on touched coordinates.
     */
    private boolean onSliderTouchEvent(View view, View touchedView, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                if (isInSliderRegion(x, y)) {
                    Log2.rootTree.d("DOWN event in slider region");
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    sliderStartMoving();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log2.rootTree.d("UP/CANCEL event");
                view.getParent().requestDisallowInterceptTouchEvent(false);
                sliderStopMoving();
                updateProgress();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMovingSlider) {
                    return sliderMoveOnTouch(motionEvent);
                }
                break;
        }
        return false;
    }

    private boolean onSpeedMenuItemSelectedEvent(MenuItem item) {
        events.onSetPlaySpeedVideo(item.getItemId());
        speedButton.setText(events.onGetPlaySpeedVideoText());
        return true;
    }
}
