/*
 * Feeds a RecyclerView list of day headers, video alarm timelines and image boxes, choosing a
 * holder per item kind and rebinding rows either fully or by string payloads. Most holder
 * callbacks are forwarded to the interaction listener. Video actions go through one shared
 * VideoPlayer, which owns a single ExoPlayer and moves it between video holders on demand. The
 * player and the snapshot maker are created in onAttachedToRecyclerView and released in
 * onDetachedFromRecyclerView, so the video callbacks and onScroll need the adapter attached first.
 * When a holder loses the player a snapshot is requested, and the finished snapshot is mapped back
 * to a list position and rebound with a snapshot payload.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AdapterInteractionListener;
import unnamed.AdapterListener;
import unnamed.NamedItem;
import cz.renrotix.securitycamera.monitor.DayHeader;
import androidx.media3.exoplayer.ExoPlayer;
import cz.renrotix.securitycamera.monitor.ImageBox;
import unnamed.LayoutRes;
import unnamed.Log2;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.SeekParameters;
import unnamed.SnapshotListener;
import unnamed.StringUtils;
import unnamed.MediaFileRequester;
import androidx.media3.common.VideoSize;
import unnamed.VideoSnapshoter;

public class AlertBoxAdapter extends RecyclerView.Adapter<AlertViewHolder> implements AdapterListener, MonitorListener, SnapshotListener {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any code
     * other than header or videos gets the images layout.
     */
    private static final int VIEW_TYPE_IMAGES_BOX = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_VIDEOS_BOX = 2;

    /**
     * Payload keys sent with notifyItemChanged; the partial onBindViewHolder passes a key on to a
     * holder only if it is in that holder kind's accepted set.
     */
    static final String ADAPTER_UPDATE_GRID = "adapterUpdateGrid";
    static final String ADAPTER_UPDATE_MARK = "adapterUpdateMark";
    static final String ADAPTER_IMAGES_INSERTED = "adapterImagesInserted";
    static final String ADAPTER_IMAGES_REMOVED = "adapterImagesRemoved";
    static final String ADAPTER_IMAGES_SPEED_CHANGE = "adapterImagesSpeedChange";
    static final String ADAPTER_IMAGE_ERROR = "adapterImageError";
    static final String ADAPTER_VIDEO_ERROR = "adapterVideoError";
    static final String ADAPTER_VIDEO_SNAPSHOT_READY = "adapterVideoSnapshotReady";
    static final String ADAPTER_VIDEO_SPEED_CHANGE = "adapterVideoSpeedChange";
    static final String ADAPTER_IMAGE_READY = "adapterImageReady";

    private final AdapterInteractionListener adapterEvents;
    private final String cameraId;
    private final Context context;
    /**
     * The caller's list, kept by reference; positions index it directly, and onSnapshotReady
     * binary-searches it by alarm id, so it must stay in the order that comparison expects.
     */
    private final List<NamedItem> data;

    /**
     * Holders added on each full bind and removed on recycle; being a set, rebinding the same
     * holder does not add it twice.
     */
    private final Set<AlertViewHolder> cacheBoundViewHolders = new HashSet<>();

    /**
     * Null until onAttachedToRecyclerView runs.
     */
    private VideoPlayer videoPlayer;
    private VideoSnapshoter alertsVideoSnapshoter;

    /**
     * Only stores references; the player and snapshot maker are built later, on attach to the
     * RecyclerView.
     */
    public AlertBoxAdapter(Context context, @NonNull List<NamedItem> data, String profileName,
                           String cameraId, boolean layoutMirrored, @NonNull AdapterInteractionListener adapterEvents) {
        this.context = context;
        this.data = data;
        this.cameraId = cameraId;
        this.adapterEvents = adapterEvents;
    }

    @Override
    public int getItemViewType(int position) {
        // DayHeader is tested before AlarmTimeline; any other item kind is treated as an image
        // box.
        NamedItem alertsListItem = data.get(position);
        if (alertsListItem instanceof DayHeader) {
            return VIEW_TYPE_HEADER;
        } else if (alertsListItem instanceof AlarmTimeline) {
            return VIEW_TYPE_VIDEOS_BOX;
        } else {
            return VIEW_TYPE_IMAGES_BOX;
        }
    }
    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isHeader(int position) {
        // Same test as the header branch of getItemViewType; a position outside the list throws
        // from List.get.
        return data.get(position) instanceof DayHeader;
    }

    /**
     * One ExoPlayer shared by all video boxes. At most one holder and its timeline are attached at
     * a time, and while playing, a main-thread handler copies the playback position into that
     * timeline.
     */
    public static class  VideoPlayer {
        /**
         * Created lazily on the first attach; pause, play and togglePlay do nothing while it is
         * still null.
         */
        private ExoPlayer exoPlayer;

        private AlertVideoBox attachedViewHolder;

        private static final int TIMELINE_UPDATE_INTERVAL_MS = 50;

        /**
         * Always set and cleared together with attachedViewHolder.
         */
        private AlarmTimeline attachedAdapterBox;

        private final String cameraId;
        private final MediaFileRequester videoFileRequester;
        private final VideoSnapshoter snapshoter;

        private final Handler handler;

        /**
         * Kept so that a player created after a speed change starts at that speed.
         */
        private float playSpeed;

        public VideoPlayer(String cameraId, VideoSnapshoter snapshoter, MediaFileRequester videoFileRequester, float playSpeed) {
            this.cameraId = cameraId;
            this.snapshoter = snapshoter;
            this.videoFileRequester = videoFileRequester;
            // Position updates are posted to the main looper because they touch holder views.
            this.handler = new Handler(Looper.getMainLooper());
            this.playSpeed = playSpeed;
            }

        /**
         * A holder that is already attached returns early without reloading, so repeated play or
         * seek calls keep their media and position. For a different holder, the previous one is
         * detached first (paused, snapshotted, stopped). Then the surface is switched, a new HLS
         * source is built for this timeline, and the player is prepared and seeked exactly to the
         * timeline's stored position.
         */
        public void attachToViewHolder(@NonNull Context context, AlertVideoBox viewHolder,
                                       AlarmTimeline snap) {
            if (exoPlayer == null) {
                // Create player for the first time!
                exoPlayer = new ExoPlayer.Builder(context).build();
                exoPlayer.setPlaybackSpeed(playSpeed);
                exoPlayer.addListener(exoListener);
            }

            // equals(null) is false, so this also runs when nothing is attached;
            // detachFromViewHolder then returns at once.
            if (viewHolder.equals(attachedViewHolder) == false) {
                //If other viewHolder attached, detach it
                detachFromViewHolder();
            }

            // Only the already-attached holder gets here non-null, because a different one was
            // cleared by the detach above.
            if (attachedViewHolder != null) {
                if (attachedViewHolder.equals(viewHolder)) {
                    return;
                }
            }

            attachedViewHolder = viewHolder;
            attachedAdapterBox = snap;
            View vHSurfaceView = viewHolder.getSurfaceView();

            // A holder may supply either view kind; anything that is not a SurfaceView is cast to
            // TextureView.
            if (vHSurfaceView instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) vHSurfaceView;
                exoPlayer.setVideoSurfaceView(surfaceView);
            } else {
                TextureView textureView = (TextureView) vHSurfaceView;
                exoPlayer.setVideoTextureView(textureView);
            }

            AlarmVideoDataSource.Factory dataSourceFactory =
                    new AlarmVideoDataSource.Factory(context, cameraId, snap.getM3u8(),
                            videoFileRequester);
            // The media item carries only Uri.EMPTY; what is loaded depends on the data source
            // factory, which is given the timeline's m3u8 value.
            MediaSource videoSource =
                    new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.EMPTY));

            exoPlayer.setMediaSource(videoSource);

            exoPlayer.prepare();
            // ready to play / replay

            seekToPosition(snap.getTimelinePosition(), true, false);
        }

        /**
         * Order matters: playback is paused, then the snapshot is requested while the holder and
         * timeline are still referenced, and only then is the player stopped and the references
         * cleared.
         */
        public void detachFromViewHolder() {
            Log2.rootTree.d("+++ detachFromViewHolder");
            if (attachedViewHolder == null) {
                return;
            }

            exoPlayer.setPlayWhenReady(false);
            snapshoter.makeSnapshot(attachedViewHolder, attachedAdapterBox);
            exoPlayer.stop();

            attachedViewHolder.onPlayerDetached();
            attachedViewHolder = null;
            attachedAdapterBox = null;
        }

        /**
         * Leaves the player alone when a different holder is attached, so a holder going
         * off-screen cannot stop another box's playback.
         */
        public void detachFromViewHolderIfEqual(AlertVideoBox viewHolder) {
            if (attachedViewHolder != null) {
                if (attachedViewHolder.equals(viewHolder)) {
                    detachFromViewHolder();
                }
            }
        }

        public void pause() {
            if (exoPlayer == null) {
                return;
            }
            exoPlayer.setPlayWhenReady(false);
        }

        public void play() {
            if (exoPlayer == null) {
                return;
            }
            exoPlayer.setPlayWhenReady(true);
        }

        /**
         * The speed is stored even with no player yet; attachToViewHolder applies it on creation.
         */
        public void setPlaySpeed(float speed) {
            this.playSpeed = speed;
            if (exoPlayer != null) {
                exoPlayer.setPlaybackSpeed(playSpeed);
            }
        }

        public void release() {
            if (exoPlayer != null) {
                exoPlayer.release();
            }
        }

        /**
         * Needs an attached timeline for its duration. Example: with a 10000 ms clip, a position
         * of 9600 is at least 9500, so playback restarts from 0; at 9400 it resumes in place.
         */
        public void togglePlay() {
            if (exoPlayer == null) {
                return;
            }

            if (exoPlayer.isPlaying()) {
                exoPlayer.setPlayWhenReady(false);
            } else {
                Log2.rootTree.d("+++ checking position, current=%1$d, duration=%2$d", exoPlayer.getCurrentPosition(), attachedAdapterBox.getClipDuration());
                if (exoPlayer.getCurrentPosition() >= attachedAdapterBox.getClipDuration() - 500) {
                    // clip is at its end => seek to start and start video immediately after
                    seekToPosition(0, true, false);
                }
                exoPlayer.setPlayWhenReady(true);
            }
        }

        /**
         * clean selects EXACT seeking, otherwise the player may land on the nearest sync frame.
         * Seek parameters are changed only when they differ from the current ones. The playing
         * state is read before seeking so keepPlay can re-assert play afterwards.
         */
        private void seekToPosition(long timelineMs, boolean clean, boolean keepPlay) {
            boolean playing = exoPlayer.isPlaying();
            SeekParameters seekParams;
            if (clean) {
                seekParams = SeekParameters.EXACT;
            } else {
                seekParams = SeekParameters.CLOSEST_SYNC;
            }
            if (!exoPlayer.getSeekParameters().equals(seekParams)) {
                exoPlayer.setSeekParameters(seekParams);
            }

            long current = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            // Example: current 2000 ms, duration 10000 ms, target 5000 ms seeks to 5050 and then
            // to 5000. A target of 9960 is not below 9950, and a backward target is not above
            // current, so both get a single seek.
            if (timelineMs > current && timelineMs < (duration - 50)) {
                // fix for exo bug - if we are going "forward" and the time is less than duration,
                // first quickly jump to +50ms to "wake up" the exoplayer and then jump quickly back to correct position
                exoPlayer.seekTo(timelineMs + 50);
            }
            exoPlayer.seekTo(timelineMs);
            // keepPlay only keeps a player that was already playing; it never starts a paused one.
            if (keepPlay && playing) {
                exoPlayer.setPlayWhenReady(true);
            }
        }

        private final Player.Listener exoListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Events arriving while no holder is attached, for example after a stop, are
                // dropped.
                if (attachedViewHolder == null) {
                    return;
                }

                switch (state) {
                    case Player.STATE_BUFFERING:
                        break;
                    case Player.STATE_ENDED:
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        Log2.rootTree.d("+++ onPlaybackStateChanged %s READY", attachedViewHolder.getName());

                        // take over the player position into the timeline
                        Log2.rootTree.d("+++ settings adapterBox position from %1$d to %2$d", attachedAdapterBox.getTimelinePosition(), exoPlayer.getCurrentPosition());
                        // On READY the player's real position, which may differ from the requested
                        // seek, is copied into the timeline before the holder redraws.
                        attachedAdapterBox.setPositionMs(exoPlayer.getCurrentPosition());
                        attachedViewHolder.onPlayerReady();
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (attachedViewHolder == null) {
                    return;
                }
                // Polling starts on play and stops on any non-playing state. Because playWhenReady
                // is also cleared, the player stays paused after it stops, including after
                // buffering, until play is requested again.
                if (isPlaying) {
                    // Active playback.
                    handler.postDelayed(timelineUpdate, TIMELINE_UPDATE_INTERVAL_MS);
                } else {
                    // Not playing because playback is paused, ended, suppressed, or the player
                    // is buffering, stopped or failed.
                    handler.removeCallbacks(timelineUpdate);
                    exoPlayer.setPlayWhenReady(false);
                }
                attachedViewHolder.onPlayingChanged(isPlaying);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Ignore for now
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Integer videoWidth = videoSize.width;
                int videoHeight = videoSize.height;
                Log2.rootTree.d("+++ onVideoSizeChanged to %1$dx%2$d", videoWidth, videoHeight);
                int width = videoSize.width;
                int height = videoSize.height;

                // A zero dimension gives no usable ratio, so the holder is updated only when both
                // sides are non-zero.
                if (width != 0 && height != 0 && attachedViewHolder != null) {
                    attachedViewHolder.onUpdateAspectRatio(width, height);
                }
            }
        };

        /**
         * Copies the position into the timeline and lets the holder redraw progress. It reposts
         * itself every 50 ms only while the player reports playing, so the loop ends on its own
         * when playback stops.
         */
        private final Runnable timelineUpdate = new Runnable() {
            @Override
            public void run() {
                if (attachedViewHolder != null && exoPlayer != null) {
                    attachedAdapterBox.setPositionMs(exoPlayer.getCurrentPosition());
                    attachedViewHolder.onUpdateProgress();
                    if (exoPlayer.isPlaying()) {
                        handler.postDelayed(this, TIMELINE_UPDATE_INTERVAL_MS);
                    }
                }
            }
        };
    }

    @Override
    public void onAlertMarkEvent(@NonNull AlertViewHolder holder, int alarmId, boolean isChecked) {
        // The binding position is negative while the holder is unbound or pending a layout change;
        // such events and items other than AlertsGroup are ignored.
        int alarmPos = holder.getBindingAdapterPosition();
        if (alarmPos < 0 || alarmPos >= data.size()) {
            return;
        }
        NamedItem alertsListItem = data.get(alarmPos);
        if (alertsListItem instanceof AlertsGroup) {
            AlertsGroup alertsGroup = (AlertsGroup) alertsListItem;
            adapterEvents.onAlertMarkEvent(alertsGroup, alarmId, isChecked);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The snapshot maker gets this adapter as its listener, so finished snapshots come back to
        // onSnapshotReady. The player starts with the listener's current video speed.
        MediaFileRequester videoFileRequester = adapterEvents.getVideoFileRequester();
        alertsVideoSnapshoter = new VideoSnapshoter(context, cameraId,
                videoFileRequester, this);
        videoPlayer = new VideoPlayer(cameraId, alertsVideoSnapshoter, videoFileRequester,
                adapterEvents.onGetPlaySpeedVideoValue());
    }

    @Override
    public void onAlertMarkEvent(AlertImagesPanel alertImagesPanel, ImageBox alertsImagesBox, int position) {
        adapterEvents.onAlertMarkEvent(alertImagesPanel, alertsImagesBox, position);
    }

    @Override
    public void onViewAttachedToWindow(AlertViewHolder viewHolder) {
        // An images panel listens to page changes only while it is on screen; the detach callback
        // unregisters it.
        if (viewHolder instanceof AlertImagesPanel) {
            AlertImagesPanel alertImagesPanel =(AlertImagesPanel) viewHolder;
            alertImagesPanel.registerPageChangeCallback(true);
        } else if (viewHolder instanceof AlertVideoBox) {
            AlertVideoBox alertVideoBox = (AlertVideoBox) viewHolder;
            Log2.rootTree.d("+++ onViewAttachedToWindow %s", alertVideoBox.getName());
        }
    }

    @Override
    public void onViewDetachedFromWindow(AlertViewHolder viewHolder) {
        if (viewHolder instanceof AlertImagesPanel) {
            AlertImagesPanel alertImagesPanel =(AlertImagesPanel) viewHolder;
            alertImagesPanel.registerPageChangeCallback(false);
        } else if (viewHolder instanceof AlertVideoBox) {
            AlertVideoBox alertVideoBox = (AlertVideoBox) viewHolder;
            Log2.rootTree.d("+++ onViewDetachedFromWindow %s", alertVideoBox.getName());
            // A video box leaving the window takes the player with it only if it holds the player,
            // which triggers the snapshot and stop in detachFromViewHolder.
            if (videoPlayer != null) {
                videoPlayer.detachFromViewHolderIfEqual(alertVideoBox);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position, @NonNull List<Object> payloads) {
        Log2.rootTree.d("+++ onBindViewHolder with payload size: %1$d, at position %2$d", payloads.size(), position);
        // No payloads means a full rebind, which the base class routes to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        NamedItem alertsListItem = data.get(position);
        // Each payload is applied only if holder and item kinds match. A payload that is not one
        // of the listed strings fails every equals check, so the String cast is reached only for
        // those keys.
        for (Object payload : payloads) {
            if (holder instanceof AlertImagesPanel && alertsListItem instanceof ImageBox) {
                ImageBox imageBox = (ImageBox) alertsListItem;
                if (ADAPTER_UPDATE_GRID.equals(payload) || ADAPTER_IMAGES_INSERTED.equals(payload) || ADAPTER_IMAGES_REMOVED.equals(payload) || ADAPTER_UPDATE_MARK.equals(payload) || ADAPTER_IMAGES_SPEED_CHANGE.equals(payload)) {
                    ((AlertImagesPanel) holder).setData(imageBox, (String) payload);
                }
            } else if (holder instanceof AlertVideoBox && alertsListItem instanceof AlarmTimeline) {
                AlarmTimeline alarmTimeline = (AlarmTimeline) alertsListItem;
                if (ADAPTER_UPDATE_GRID.equals(payload) || ADAPTER_UPDATE_MARK.equals(payload) || ADAPTER_VIDEO_SNAPSHOT_READY.equals(payload) || ADAPTER_VIDEO_ERROR.equals(payload) || ADAPTER_VIDEO_SPEED_CHANGE.equals(payload)) {
                    ((AlertVideoBox) holder).setData(alarmTimeline, (String) payload);
                }
            }
        }
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(context).inflate(LayoutRes.box_alert_day_title, parent, false);
                return new AlertHeaderViewHolder(context, view, this);
            case VIEW_TYPE_VIDEOS_BOX:
                view = LayoutInflater.from(context).inflate(LayoutRes.box_alert_videos, parent, false);
                Log2.rootTree.d("+++ onCreateViewHolder");
                return new AlertVideoBox(context, view, this.cameraId, this);
            default:
                view = LayoutInflater.from(context).inflate(LayoutRes.box_alert_images, parent, false);
                return new AlertImagesPanel(context, view, cameraId, this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Releases the player and the snapshot maker created on attach.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (alertsVideoSnapshoter != null) {
            alertsVideoSnapshoter.release();
        }
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        // The casts rely on getItemViewType having given this holder the layout for the item's
        // kind. An item that matches none of the three kinds binds nothing, but its holder is
        // still added to the set.
        NamedItem alertsListItem = data.get(position);

        if (alertsListItem instanceof DayHeader) {
            DayHeader section = (DayHeader) alertsListItem;
            ((AlertHeaderViewHolder) holder).setData(section);
        } else if (alertsListItem instanceof AlarmTimeline) {
            AlarmTimeline alarmTimeline = (AlarmTimeline) alertsListItem;
            AlertVideoBox alertVideoBox = (AlertVideoBox) holder;
            Log2.rootTree.d("+++ onBindViewHolder (box) %1$s <- %2$s (data)", alertVideoBox.getName(), alarmTimeline.getName());
            alertVideoBox.setData(alarmTimeline);
        } else if (alertsListItem instanceof ImageBox) {
            ImageBox imageBox = (ImageBox) alertsListItem;
            AlertImagesPanel alertImagesPanel = (AlertImagesPanel) holder;
            alertImagesPanel.setData(imageBox);
        }
        cacheBoundViewHolders.add(holder);
    }

    @Override
    public void onViewRecycled(AlertViewHolder holder) {
        cacheBoundViewHolders.remove(holder);

        if (holder instanceof AlertVideoBox) {
            AlertVideoBox alertVideoBox = (AlertVideoBox) holder;
            Log2.rootTree.d("+++ onViewRecycled box name %s", alertVideoBox.getName());
        }
    }

    /**
     * Needs videoPlayer, which exists only after attach. Example: an item 400 px high at Y = -210
     * is past -200, so it is detached. At Y = 900 in a 1200 px list with no bottom padding, 200 +
     * 900 = 1100 is not past 1200, so it keeps playing.
     */
    public void onScroll(RecyclerView recyclerView) {
        //Detach active video if it is half out of view
        if (videoPlayer.attachedViewHolder != null) {
            View itemView = videoPlayer.attachedViewHolder.itemView;

            if (itemView.getY() < itemView.getHeight() / -2.0F
                    || itemView.getHeight() / 2.0F + itemView.getY() > recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                Log2.rootTree.d("+++ rect OUT OF VIEW");
                videoPlayer.detachFromViewHolder();
            }
        }
    }

    @Override
    public void onVideoButtonPlay(@NonNull AlertVideoBox alertVideoBox, AlarmTimeline alarmTimeline) {
        // Attaching first makes the toggle act on this box's media. Attaching the same holder
        // again is a no-op, so a second tap pauses instead of reloading.
        videoPlayer.attachToViewHolder(context, alertVideoBox, alarmTimeline);
        alarmTimeline.readyToMarkAll = false;
        videoPlayer.togglePlay();
    }

    @Override
    public void onVideoButtonSeek(@NonNull AlertVideoBox alertVideoBox, AlarmTimeline alarmTimeline, long positionMs, boolean isLargeJump, boolean keepFinger) {
        videoPlayer.attachToViewHolder(context, alertVideoBox, alarmTimeline);
        alarmTimeline.readyToMarkAll = false;
        // isLargeJump selects an exact seek, and keepFinger keeps an already-playing player
        // playing after the seek.
        videoPlayer.seekToPosition(positionMs, isLargeJump, keepFinger);
    }

    @Override
    public void onHeaderClick(AlertHeaderViewHolder holder, DayHeader section) {
        adapterEvents.onHeaderClick(holder, section);
    }

    @Override
    public void onHeaderLongClick(AlertHeaderViewHolder alertHeaderViewHolder, DayHeader section) {
        adapterEvents.onHeaderLongClick(alertHeaderViewHolder, section);
    }

    @Override
    public void onPreviewClick(AlertViewHolder holder, AlertsGroup group) {
        adapterEvents.onPreviewClick(holder, group);
    }

    @Override
    public int onGridModeRequest() {
        return adapterEvents.onGridModeRequest();
    }

    @Override
    public void onMediaFileRequest(int cols, MediaRecord mediaRecord) {
        adapterEvents.onMediaFileRequest(cols, mediaRecord);
    }

    @Override
    public void onVideoSnapshotRequest(@NonNull VideoMedia snapshotMedia) {
        alertsVideoSnapshoter.addSnapshotRequest(snapshotMedia);
    }

    @Override
    public String onGetPlaySpeedImagesText() {
        return this.adapterEvents.onGetPlaySpeedImagesText();
    }

    @Override
    public int onGetPlaySpeedImagesValue() {
        return this.adapterEvents.onGetPlaySpeedImagesValue();
    }

    @Override
    public String onGetPlaySpeedVideoText() {
        return this.adapterEvents.onGetPlaySpeedVideoText();
    }

    @Override
    public void onSetPlaySpeedImages(int value) {
        this.adapterEvents.onSetPlaySpeedImages(value);
    }

    @Override
    public void onSetPlaySpeedVideo(int value) {
        this.adapterEvents.onSetPlaySpeedVideo(value);
        // The new speed is read back from the listener, so the player uses whatever value the
        // listener derived from the chosen setting.
        this.videoPlayer.setPlaySpeed(this.adapterEvents.onGetPlaySpeedVideoValue());
    }

    @Override
    public void onPlayerActionRequest(AlertVideoBox holder, AlarmTimeline alertsVideoItem, AlertVideoBox.PlayerAction action) {
        switch (action) {
            case PLAY:
                // Attaching the same holder again is a no-op, so play and pause only change
                // playWhenReady on that holder's current media.
                videoPlayer.attachToViewHolder(context, holder, alertsVideoItem);
                videoPlayer.play();
                break;
            case PAUSE:
                videoPlayer.attachToViewHolder(context, holder, alertsVideoItem);
                videoPlayer.pause();
                break;
            case DETACH:
                videoPlayer.detachFromViewHolderIfEqual(holder);
                break;
        }
    }

    @Override
    public int onGridWidthRequest() {
        return this.adapterEvents.onGridWidthRequest();
    }

    @Override
    public void onSnapshotReady(String alarmId) {
        // Binary search in the sorted list; a miss yields -(insertionPoint) - 1. Example: -4
        // becomes 4 - 1 = 3, and the item at that position is refreshed. An insertion point equal
        // to the list size refreshes nothing.
        if (data != null) {
            // find the box of the alarm in the sorted data
            int searchIndex = Collections.binarySearch(data, alarmId);
            if (searchIndex < 0) {
                // negative index means not found, but it contains "insertion point" for item that should be there,
                // so convert it to positive value
                searchIndex = searchIndex * -1 - 1;
            }
            if (searchIndex < data.size()) {
                Log2.rootTree.d("+++ we have onShapshot result event for alarm %1$s, found box %2$s at pos: %3$d, thread: %4$d", alarmId, data.get(searchIndex).getId(), searchIndex, Thread.currentThread().getId());
                notifyItemChanged(searchIndex, ADAPTER_VIDEO_SNAPSHOT_READY);
            }
        }
    }
}
