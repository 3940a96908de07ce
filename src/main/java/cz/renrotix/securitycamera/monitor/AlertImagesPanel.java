/*
 * Shows one alert's images in a horizontal ViewPager2, with a draggable slider, a play/pause
 * auto-advance, a speed popup, a time label, an "n/total" counter and long-press marking. setData
 * binds an ImageBox, and its alertPosition, markedCount and readyToMarkAll are shared state that
 * this panel reads and changes. Mark changes are reported through events.onAlertMarkEvent as a
 * count difference. Navigation from any source goes through gotoHorizontalPagerPosition, then
 * updateSliderPosition, then updatePanelText. setData must run before any touch, playback or
 * navigation, because adapterBox and alarmsList are only assigned there.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cz.renrotix.securitycamera.utils.TouchRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlertImagesAdapter;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager2.widget.MarginPageTransformer;
import unnamed.AdapterListener;
import unnamed.CameraUtils;
import unnamed.DrawableIds;
import unnamed.ImageActionListener;
import cz.renrotix.securitycamera.monitor.ImageBox;
import unnamed.Log2;
import androidx.core.math.MathUtils;
import unnamed.ViewIds;


public class AlertImagesPanel extends AlertViewHolder implements ImageActionListener {
    /**
     * Listener that supplies grid width and play speed and receives mark, preview and media-file
     * requests.
     */
    private final AdapterListener events;

    private final ViewPager2 horizontalViewPager;
    private final ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Delay in milliseconds between auto-advance steps; it is read again from the listener
     * whenever a speed is picked.
     */
    private int playSpeedValue;
    private final ImageButton playButton;
    private final TextView speedButton;
    private final TextView dateText;
    private final TextView progressText;
    /**
     * Pixel size of the slider thumb, used for both its width and its height in the hit tests.
     */
    private final int sliderWidth;
    private final View slider;
    private final View sliderProgress;
    private final AlertImagesAdapter horizontalAdapter;
    private ImageBox adapterBox;
    private List<MotionSnapshot> alarmsList;
    private boolean playing;
    /**
     * True when the bound list has exactly one image; the slider, playback and gotoPosition are
     * then disabled.
     */
    private boolean singleMode;
    /**
     * Throttle flag for sliderMove; cleared after each page jump and set again 100 ms later.
     */
    private boolean sliderCanMove;
    private boolean isMovingSlider;
    /**
     * Touch-down coordinates recorded by the intercept listener, so that later moves can be
     * measured against them.
     */
    private float interceptDownX;
    private float interceptDownY;

    /**
     * Auto-advance step: it moves one image forward and reschedules itself while images remain. It
     * stops at the last image. Example: with 3 images at position 1, it goes to 2, the second
     * check (2 < 2) fails, and playback ends with the play icon restored.
     */
    private final Runnable gotoNextAlarm = new Runnable() {
        @Override
        public void run() {
            // The position is checked again after the jump because gotoPosition may not move it,
            // for example in single mode.
            if (adapterBox.alertPosition < alarmsList.size()-1)
                gotoPosition(adapterBox.alertPosition+1);
            if (adapterBox.alertPosition < alarmsList.size()-1) {
                horizontalViewPager.postDelayed(this, playSpeedValue);
            } else {
                playing = false;
                playButton.setImageResource(DrawableIds.ic_play_gray_svg);
                horizontalViewPager.removeCallbacks(this);
            }
        }
    };

    /**
     * Installs two listeners on the root layout. The intercept listener decides which gestures the
     * layout takes from its children, and the touch listener then drives slider drags.
     */
    private void moreTouchHandling(View parentView) {
        TouchRelativeLayout l = (TouchRelativeLayout) parentView;
        l.setOnInterceptTouchListener(ev -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = Math.abs(interceptDownX - ev.getX());
                    float deltaY = Math.abs(interceptDownY - ev.getY());
                    // Only a move larger than 5 px that is mostly horizontal counts. Example: dx
                    // 12, dy 4 claims the gesture; dx 3, dy 4 does not.
                    // requestDisallowInterceptTouchEvent then keeps ancestors from stealing the
                    // swipe from the pager.
                    if (Math.max(deltaX, deltaY) > 5 && deltaX > deltaY) {
                        Log2.rootTree.d("+++ requestDisallowInterceptTouchEvent");
                        l.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                    // Returning true for a down inside the slider area intercepts the gesture, so
                    // the rest of it reaches the touch listener below instead of the pager. The
                    // down position is not stored in that case.
                    if (isInSliderRegion(ev.getX(), ev.getY())) return true;
                    interceptDownX = ev.getX();
                    interceptDownY = ev.getY();
                    break;
            }
            return false;
        });

        l.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!isInSliderRegion(ev.getX(), ev.getY())) break;

                    Log2.rootTree.d("DOWN event in slider region");
                    // Stops the layout's parent from taking over the drag, for example a scrolling
                    // container, until UP or CANCEL releases it.
                    parentView.getParent().requestDisallowInterceptTouchEvent(true);
                    sliderStartMoving();
                    return true;
                }

                case MotionEvent.ACTION_MOVE:
                    // Moves are handled only during a multi-image slider drag; everything else
                    // falls through and returns false.
                    if (!singleMode && isMovingSlider) return sliderMove(ev);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Log2.rootTree.d("UP/CANCEL event");
                    // UP and CANCEL always release the parent and end any drag, so a cancelled
                    // gesture still snaps the slider to an image.
                    parentView.getParent().requestDisallowInterceptTouchEvent(false);
                    sliderStopMoving();
                    break;
            }
            return false;
        });
    }

    /**
     * Finds the views, reads the current speed, wires touch handling and attaches the adapter. The
     * page callback is only created here; registerPageChangeCallback attaches it.
     */
    public AlertImagesPanel(Context context, View parentView, String tag, AdapterListener eventsListener) {
        super(context, parentView);
        this.events = eventsListener;
        horizontalViewPager = parentView.findViewById(ViewIds.alert_images_viewpager);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            int scrollState;

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }

            @Override
            public void onPageSelected(int position) {
                // Selections are acted on only while the last reported scroll state is SETTLING,
                // which a user swipe reaches after the finger lifts; selections in any other state
                // are ignored.
                if (scrollState != ViewPager2.SCROLL_STATE_SETTLING) return;

                adapterBox.alertPosition = position;
                // Moving to another image cancels a pending mark-all step armed in
                // onImageLongPress.
                adapterBox.readyToMarkAll = false;
                updateSliderPosition();
                updatePanelText();
            }
        };

        playButton = parentView.findViewById(ViewIds.alert_images_box_play_btn);
        playButton.setOnClickListener(v -> togglePlay());

        playSpeedValue = eventsListener.onGetPlaySpeedImagesValue();
        speedButton = parentView.findViewById(ViewIds.alert_images_box_speed_btn);
        speedButton.setText(eventsListener.onGetPlaySpeedImagesText());
        speedButton.setOnClickListener(this::showSpeedDialog);

        dateText = parentView.findViewById(ViewIds.alert_images_box_date);
        progressText = parentView.findViewById(ViewIds.alert_images_box_progress_text);

        slider = parentView.findViewById(ViewIds.alert_images_box_slider);
        sliderProgress = parentView.findViewById(ViewIds.alert_images_box_slider_progress);
        sliderWidth = context.getResources().getDimensionPixelSize(R.dimen.alerts_img_slider);
        // Starts true so that the first slider step of a drag can jump straight away.
        sliderCanMove = true;

        moreTouchHandling(parentView);

        horizontalAdapter = new AlertImagesAdapter(context, tag, this);
        horizontalViewPager.setAdapter(horizontalAdapter);

        final int sideOffset =
                context.getResources().getDimensionPixelSize(R.dimen.activity_standard_05_margin);
        final MarginPageTransformer transformer = new MarginPageTransformer(sideOffset);
        horizontalViewPager.setPageTransformer(transformer);

        // Keeps two pages on each side bound, so neighbouring view holders can still be found by
        // adapter position.
        horizontalViewPager.setOffscreenPageLimit(2);
    }

    /**
     * ViewPager2 keeps its RecyclerView as child 0. The method returns null when that child is
     * missing or the holder for the position is not currently bound.
     */
    private AlertImageViewHolder findViewHolderInHorizontalViewPager(int position){
        final View view = horizontalViewPager.getChildAt(0);
        if (!(view instanceof RecyclerView)) return null;
        final RecyclerView recyclerView = (RecyclerView) view;
        final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder instanceof AlertImageViewHolder) return (AlertImageViewHolder) viewHolder;
        return null;
    }

    private void gotoHorizontalPagerPosition(int position) {
        // Clamps into the list range. Example: with 5 images, 7 becomes 4 and -1 becomes 0. The
        // clamped value is stored back as the shared position.
        adapterBox.alertPosition = MathUtils.clamp(position, 0, alarmsList.size()-1);
        horizontalViewPager.setCurrentItem(adapterBox.alertPosition, false);
        AlertImageViewHolder vh2 = findViewHolderInHorizontalViewPager(adapterBox.alertPosition);
        // The jump is not smooth, so the margin transformer may leave a horizontal offset on the
        // page; resetting translationX puts the target page in place.
        if (vh2 != null) vh2.itemView.setTranslationX(0);
    }

    /**
     * Hit box is the thumb square widened by half its size on each side. Example: size 20 at (100,
     * 50) accepts x 90..130 and y 40..80.
     */
    private boolean isInSliderRegion(float x, float y) {
        int pad = sliderWidth / 2;
        int left = (int) slider.getX() - pad;
        int right = (int) slider.getX() + sliderWidth + pad;
        int top = (int) slider.getY() - pad;
        int bottom = (int) slider.getY() + sliderWidth + pad;

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private void showSpeedDialog(View v) {
        String[] stringItems = context.getResources().getStringArray(
                                                R.array.mon_alarms_speed_image_items);
        PopupMenu menuBuilder = new PopupMenu(context, v);
        for (int i = 0; i < stringItems.length; i++) {
            // Each item id is its array index, and that index is what onSetPlaySpeedImages
            // receives.
            menuBuilder.getMenu().add(0, i, 0, stringItems[i]);
        }
        menuBuilder.setOnMenuItemClickListener(item -> {
            events.onSetPlaySpeedImages(item.getItemId());
            speedButton.setText(events.onGetPlaySpeedImagesText());
            // The delay is read again so that the next scheduled step uses the new speed, while a
            // step already posted keeps the old one.
            playSpeedValue = events.onGetPlaySpeedImagesValue();
            return true;
        });

        // Shows the popup anchored to the speed button
        menuBuilder.show();
    }

    private boolean sliderMove(MotionEvent event) {
        if (!isMovingSlider) return false;

        // The vertical tolerance here is wider than the start hit box: from one thumb size above
        // to two below. Leaving it ends the drag as if the finger lifted.
        int topBound = (int) slider.getY() - sliderWidth;
        int bottomBound = (int)slider.getY()+sliderWidth*2;
        if (event.getY() < topBound || event.getY() > bottomBound) {
            Log2.rootTree.d("Slider moved out of its region");
            sliderStopMoving();
            return false;
        }

        int currentHorizontalGridWidth = events.onGridWidthRequest();
        // Centres the thumb under the finger and keeps it inside the track. Example: grid 500 and
        // thumb 20 give a range of 0..480.
        int xPos = MathUtils.clamp((int)event.getX() - sliderWidth/2, 0, currentHorizontalGridWidth-sliderWidth);
        slider.setX(xPos);
        sliderProgress.getLayoutParams().width = xPos +2;
        sliderProgress.setLayoutParams(sliderProgress.getLayoutParams());

        // Maps x to an image index. Example: 10 images, track 480: x = 480 gives floor(4800 / 481)
        // = 9, and x = 0 gives 0. The clamp guards the range ends.
        int alarmPos = (int)Math.floor(slider.getX() * alarmsList.size() / (currentHorizontalGridWidth-sliderWidth +1));
        alarmPos = MathUtils.clamp(alarmPos, 0, alarmsList.size()-1);

        // At most one page jump per 100 ms; positions crossed in between are skipped, and
        // sliderStopMoving snaps to the final one.
        if (alarmPos != adapterBox.alertPosition && sliderCanMove) {
            sliderCanMove = false;
            slider.postDelayed(() -> sliderCanMove = true, 100);

            Log2.rootTree.d("Sliding position " + adapterBox.alertPosition + " -> " + alarmPos);
            gotoHorizontalPagerPosition(alarmPos);
            updatePanelText();
        }

        return true;
    }

    private void sliderStartMoving() {
        if (isMovingSlider) return;

        // The thumb is drawn at double size while it is being dragged.
        isMovingSlider = true;
        slider.setScaleX(2f);
        slider.setScaleY(2f);
    }

    private void sliderStopMoving() {
        if (!isMovingSlider) return;

        isMovingSlider = false;
        slider.setScaleX(1f);
        slider.setScaleY(1f);
        Log2.rootTree.d("Moving slider stopped at X: %s", this.slider.getX());

        int currentHorizontalGridWidth2 = events.onGridWidthRequest();
        // Recomputes the index from the final thumb x. gotoHorizontalPagerPosition clamps it, and
        // updateSliderPosition then snaps the thumb onto that index.
        int alarmPos = (int)Math.floor(slider.getX() * alarmsList.size() / (currentHorizontalGridWidth2 - sliderWidth+1));
        gotoHorizontalPagerPosition(alarmPos);
        updateSliderPosition();
        updatePanelText();
    }

    /**
     * Starting playback steps forward at once and then every playSpeedValue ms. Starting on the
     * last image wraps to the first. Pausing removes the pending step.
     */
    private void togglePlay() {
        if (singleMode) return;

        Log2.rootTree.d("Play button clicked");

        ImageView button = playButton;
        if (playing) {
            button.setImageResource(DrawableIds.ic_play_gray_svg);
            horizontalViewPager.removeCallbacks(gotoNextAlarm);
        } else {
            button.setImageResource(DrawableIds.ic_pause_gray_svg);
            if (adapterBox.alertPosition == alarmsList.size()-1) {
                gotoPosition(0);
            } else {
                gotoPosition(adapterBox.alertPosition+1);
            }
            horizontalViewPager.postDelayed(gotoNextAlarm, playSpeedValue);
        }
        playing = !playing;
    }

    private void updatePanelText() {
        // Returns for any position outside the list, which also covers an empty list.
        if (adapterBox.alertPosition < 0 || adapterBox.alertPosition >= alarmsList.size()) return;

        String dateTimeText = CameraUtils.formatTimeHms(
                        alarmsList.get(adapterBox.alertPosition).getDate());
        dateText.setText(dateTimeText);
        // The position is 0-based, so index 2 of 7 shows "3/7".
        progressText.setText(adapterBox.alertPosition +1 + "/" + alarmsList.size());
    }

    private void updateSliderPosition() {
        if (singleMode) return;

        // Posted so that it runs after pending layout, reading the grid width and the then-current
        // position at that time.
        horizontalViewPager.post(() -> {
            int currentHorizontalGridWidth = events.onGridWidthRequest();
            // Spreads the positions evenly along the track: (grid - thumb) / (n - 1) * position.
            // Example: grid 500, thumb 20, n 5, position 2 gives 480 / 4 * 2 = 240. Single mode
            // returned above, where n - 1 would be zero.
            int xpos = Math.round((float)(currentHorizontalGridWidth - sliderWidth)/(alarmsList.size()-1) * adapterBox.alertPosition);
            slider.setX(xpos);
            // The progress bar stays 2 px wider than the thumb's x so that it reaches under the
            // thumb.
            sliderProgress.getLayoutParams().width = xpos +2;
            sliderProgress.setLayoutParams(sliderProgress.getLayoutParams());
        });
    }

    /**
     * Rebinds every item except the current one with a payload. Example: position 3 of 6 refreshes
     * 0..2 and 4..5. The current item is animated through its holder instead.
     */
    private void updateNeighbourMarks(int position) {
        if (position > 0)
            horizontalAdapter.notifyItemRangeChanged(0, position, "adapterUpdateMark");
        if (position < alarmsList.size() - 1)
            horizontalAdapter.notifyItemRangeChanged(position + 1,
                                    alarmsList.size() - position - 1, "adapterUpdateMark");
    }


    @Override
    public void onSmallImageRequest(MediaRecord alarm) {
        Log2.rootTree.d("+++ onSmallImageRequest for %1$s, thread: %2$d", alarm.getId(), Thread.currentThread().getId());
        events.onMediaFileRequest(3, alarm);
    }

    /**
     * In single mode a long press toggles the mark. Otherwise it works in steps: it marks an
     * unmarked image, and the first mark arms readyToMarkAll. A second long press on the same
     * image then marks everything. Pressing a marked image otherwise clears all marks when the
     * holder shows the multimark icon, or just this one. Example: 10 unmarked, long press twice
     * gives 1, then 10 marked, reported as +1, then +9.
     */
    @Override
     public void onImageLongPress() {
        AlertImageViewHolder viewHolder =
                findViewHolderInHorizontalViewPager(adapterBox.alertPosition);
        // Does nothing when the current holder is not bound, so no mark state changes without a
        // visible image.
        if (viewHolder == null) return;

        MotionSnapshot alertData = alarmsList.get(adapterBox.alertPosition);
        int markBefore = adapterBox.markedCount;
        if (singleMode) {
            if (alertData.marked) {
                alertData.marked = false;
                adapterBox.markedCount = 0;
                viewHolder.animateShowMark(0);
            } else {
                alertData.marked = true;
                adapterBox.markedCount = 1;
                viewHolder.animateShowMark(1);
            }
        } else if (!alertData.marked) {
            alertData.marked = true;
            adapterBox.markedCount++;
            if (adapterBox.markedCount == 1) adapterBox.readyToMarkAll = true;
            viewHolder.animateShowMark(1);
        } else {
            if (adapterBox.readyToMarkAll) {
                adapterBox.readyToMarkAll = false;
                for (MotionSnapshot snap : alarmsList) snap.marked = true;
                adapterBox.markedCount = alarmsList.size();
                updateNeighbourMarks(adapterBox.alertPosition);
                viewHolder.animateShowMark(2);
            } else {
                if (viewHolder.hasMarkTag(DrawableIds.ic_multimark)) {
                    for (MotionSnapshot snap : alarmsList) snap.marked = false;
                    adapterBox.markedCount = 0;
                    updateNeighbourMarks(adapterBox.alertPosition);
                    viewHolder.animateShowMark(0);
                } else {
                    alertData.marked = false;
                    adapterBox.markedCount--;
                    viewHolder.animateShowMark(0);
                }
            }
        }
        // Reports the change in marked count, negative when marks were removed.
        events.onAlertMarkEvent(this, adapterBox, adapterBox.markedCount-markBefore);
    }

    @Override
     public void onImageMarkClick() {
        AlertImageViewHolder viewHolder =
                findViewHolderInHorizontalViewPager(adapterBox.alertPosition);
        if (viewHolder == null) return;

        MotionSnapshot alertData = alarmsList.get(adapterBox.alertPosition);
        int markBefore = adapterBox.markedCount;
        if (singleMode) {
            alertData.marked = false;
            adapterBox.markedCount = 0;
            viewHolder.animateShowMark(0);
        } else {
            if (viewHolder.hasMarkTag(DrawableIds.ic_multimark)) {
                for (MotionSnapshot snap : alarmsList) snap.marked = false;
                adapterBox.markedCount = 0;
                updateNeighbourMarks(adapterBox.alertPosition);
                viewHolder.animateShowMark(0);
            } else {
                alertData.marked = false;
                adapterBox.markedCount--;
                viewHolder.animateShowMark(0);
            }
        }
        events.onAlertMarkEvent(this, adapterBox, adapterBox.markedCount-markBefore);
    }

    @Override
     public void onImageClick(){
        // During playback a tap only pauses; the preview opens on a later tap.
        if (playing) {
            togglePlay();
            return;
        }
        events.onPreviewClick(this, adapterBox);
    }

    @Override
     public int onGridModeRequest() { return events.onGridModeRequest(); }

    @Override
     public int onGridWidthRequest() { return events.onGridWidthRequest(); }


    /**
     * The callback must be registered for user swipes to update the shared position, slider and
     * text.
     */
    public void registerPageChangeCallback(boolean register){
        ViewPager2 hz = horizontalViewPager;
        // Adds or removes the callback directly in the pager's callback list
        if (register) hz.registerOnPageChangeCallback(pageChangeCallback);
        else hz.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Detaching the adapter is undone by setData, which reattaches it when the pager has none.
     */
    public void unsetAdapter(){
        horizontalViewPager.setAdapter(null);
    }


    /**
     * Full rebind for a new ImageBox: it swaps the list into the adapter, stops playback, ends any
     * drag, sizes the pager, picks single or multi mode and jumps to the box's stored position.
     */
    public void setData(ImageBox imagesBox) {
        adapterBox = imagesBox;
        alarmsList = (List<MotionSnapshot>) (List) adapterBox.getAlarmsData();
        horizontalAdapter.setAlarms(alarmsList);
        if (horizontalViewPager.getAdapter() == null )
            horizontalViewPager.setAdapter(horizontalAdapter);
        horizontalAdapter.notifyDataSetChanged();

        playing = false;
        playButton.setImageResource(DrawableIds.ic_play_gray_svg);
        horizontalViewPager.removeCallbacks(gotoNextAlarm);
        isMovingSlider = false;

        // Pager height is grid width divided by the smallest image ratio. Example: 1080 / 1.5
        // gives 720 px.
        final int defaultHeight = (int)(events.onGridWidthRequest() / adapterBox.getMinImageRatio());
        if (horizontalViewPager.getHeight() != defaultHeight) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            horizontalViewPager.setLayoutParams(params);
        }
        horizontalAdapter.setHeight(defaultHeight);

        singleMode = alarmsList.size() == 1;
        slider.setVisibility(singleMode ? View.GONE : View.VISIBLE);
        sliderProgress.setVisibility(singleMode ? View.GONE : View.VISIBLE);
        playButton.setVisibility(singleMode ? View.INVISIBLE : View.VISIBLE);
        speedButton.setVisibility(singleMode ? View.INVISIBLE : View.VISIBLE);

        updateSliderPosition();
        updatePanelText();

        // The jump comes last; the slider update posted above runs after it and so uses the
        // clamped position.
        gotoHorizontalPagerPosition(imagesBox.alertPosition);
    }

    /**
     * Partial update selected by the type string. Any other string only rebinds adapterBox and
     * alarmsList.
     */
    public void setData(ImageBox imagesBox, String type) {

        adapterBox = imagesBox;
        alarmsList = (List<MotionSnapshot>) (List) adapterBox.getAlarmsData();

        if ("adapterUpdateGrid".equals(type)) {
            // A grid change rebinds every item with the payload and leaves paging state as it is.
            horizontalAdapter.notifyItemRangeChanged(0, alarmsList.size(), type);
            return;
        }
        if ("adapterImagesInserted".equals(type)) {
            final int defaultHeight = (int)(events.onGridWidthRequest() / adapterBox.getMinImageRatio());
            if (horizontalViewPager.getHeight() != defaultHeight) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight);
                horizontalViewPager.setLayoutParams(params);
            }
            horizontalAdapter.setHeight(defaultHeight);

            // After an insert the panel always switches to multi mode without checking the list
            // size.
            singleMode = false;
            slider.setVisibility(View.VISIBLE);
            sliderProgress.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            speedButton.setVisibility(View.VISIBLE);
            updateSliderPosition();
            updatePanelText();

            gotoHorizontalPagerPosition(imagesBox.alertPosition);
        } else if ("adapterImagesRemoved".equals(type)) {
            singleMode = alarmsList.size() == 1;
            slider.setVisibility(singleMode ? View.GONE : View.VISIBLE);
            sliderProgress.setVisibility(singleMode ? View.GONE : View.VISIBLE);
            playButton.setVisibility(singleMode ? View.INVISIBLE : View.VISIBLE);
            speedButton.setVisibility(singleMode ? View.INVISIBLE : View.VISIBLE);
            updateSliderPosition();
            updatePanelText();

            gotoHorizontalPagerPosition(imagesBox.alertPosition);
        } else if ("adapterImagesSpeedChange".equals(type)) {
            // Only the label is refreshed here; playSpeedValue keeps its earlier value.
            speedButton.setText(events.onGetPlaySpeedImagesText());
        }
     }

    public void notifyImageInserted(int pos) {
        // Height is recomputed as in setData, because a new image may change the smallest ratio.
        final int defaultHeight = (int)(events.onGridWidthRequest() / adapterBox.getMinImageRatio());
        if (horizontalViewPager.getHeight() != defaultHeight) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            horizontalViewPager.setLayoutParams(params);
        }
        horizontalAdapter.setHeight(defaultHeight);
        horizontalAdapter.notifyItemInserted(pos);
    }

    public void notifyImageRemoved(int pos) {
        horizontalAdapter.notifyItemRemoved(pos);
    }

    /**
     * Refreshes the other items and shows the mark-all animation on the current holder. No mark
     * flags are changed here.
     */
    public void markAll() {
        AlertImageViewHolder viewHolder =
                findViewHolderInHorizontalViewPager(adapterBox.alertPosition);
        if (viewHolder == null) return;

        updateNeighbourMarks(adapterBox.alertPosition);
        viewHolder.animateShowMark(2);
    }

    /**
     * Same refresh as markAll, with the cleared-mark animation.
     */
    public void unmarkAll() {
        AlertImageViewHolder viewHolder =
                findViewHolderInHorizontalViewPager(adapterBox.alertPosition);
        if (viewHolder == null) return;

        updateNeighbourMarks(adapterBox.alertPosition);
        viewHolder.animateShowMark(0);
    }

    public void notifyAlarmImageReady(String alarmId) {
        // Finds the item by binary search of alarmsList against the id, so the list must be in the
        // order that search expects.
        int poz = Collections.binarySearch(alarmsList, alarmId);
        Log2.rootTree.d("+++ notifyAlarmImageReady, alarmId=%1$s, position=%2$d", alarmId, poz);
        horizontalAdapter.notifyItemChanged(poz, "adapterImageReady");
    }

    public void notifyAlarmImageError(String alarmId) {
        int poz = Collections.binarySearch(alarmsList, alarmId);
        Log2.rootTree.d("+++ notifyAlarmImageError, alarmId=%1$s, position=%2$d", alarmId, poz);
        horizontalAdapter.notifyItemChanged(poz, "adapterImageError");
    }

    /**
     * Public navigation that is ignored in single mode and otherwise moves the pager, slider and
     * text together.
     */
    public void gotoPosition(int pos) {
        if (singleMode) return;

        gotoHorizontalPagerPosition(pos);
        updateSliderPosition();
        updatePanelText();
    }
}
