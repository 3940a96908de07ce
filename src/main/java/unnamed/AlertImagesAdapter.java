/*
 * Feeds a RecyclerView pager from a snapshot list and a height that the owner sets with setAlarms
 * and setHeight. The adapter inflates one page per list entry and binds the snapshot at that
 * position. Each page holder gets the adapter itself as its AlertImageEvents callback. Height
 * requests are answered from the stored field, and grid, click, mark and small-image requests are
 * passed unchanged to the ImageActionListener given at construction. Neither setter notifies the
 * RecyclerView, so the caller must refresh it after changing the list or the height.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cz.renrotix.securitycamera.monitor.AlertImageViewHolder;
import cz.renrotix.securitycamera.monitor.MediaRecord;
import cz.renrotix.securitycamera.monitor.MotionSnapshot;

/**
 * Pages of the image pager inside an images box (AlertImagesPanel): one AlertImageViewHolder per
 * alarm image, all of the height the panel sets. Page events go to the panel.
 */
public class AlertImagesAdapter extends RecyclerView.Adapter<AlertImageViewHolder> implements AlertImageEvents {
    private final Context context;
    private final String cameraId;
    private final ImageActionListener panel;
    /**
     * Starts empty, so getItemCount returns 0 before setAlarms is called. setAlarms stores the
     * caller's list by reference, so later edits to that list show up on the next bind.
     */
    private List<MotionSnapshot> alarms = new ArrayList<>();
    /**
     * Handed to every page through onPagerHeightRequest; it is 0 until setHeight is called.
     */
    private int height;

    public AlertImagesAdapter(Context context, String cameraId, ImageActionListener panel) {
        this.context = context;
        this.cameraId = cameraId;
        this.panel = panel;
    }

    public void setAlarms(List<MotionSnapshot> alarms) {
        this.alarms = alarms;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @NonNull
    @Override
    public AlertImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the page view itself.
        View view = LayoutInflater.from(context).inflate(LayoutRes.box_alert_img_frame, parent, false);
        // The adapter is passed instead of the panel so the holder can also ask for the pager
        // height.
        return new AlertImageViewHolder(context, view, cameraId, this);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertImageViewHolder holder, int position) {
        holder.setData(alarms.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull AlertImageViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload, as after notifyItemChanged(position) without one, the page gets a full
        // rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Each payload is passed in its string form together with the same snapshot, so two queued
        // payloads cause two setData calls in arrival order.
        for (Object payload : payloads) {
            holder.setData(alarms.get(position), String.valueOf(payload));
        }
    }

    @Override
    public int getItemCount() {
        // A list set to null counts as no pages instead of throwing.
        return alarms == null ? 0 : alarms.size();
    }

    @Override
    public int onPagerHeightRequest() {
        return height;
    }

    /**
     * This method and those below it forward to the panel unchanged; the adapter's only own answer
     * is the height.
     */
    @Override
    public int onGridModeRequest() {
        return panel.onGridModeRequest();
    }

    @Override
    public int onGridWidthRequest() {
        return panel.onGridWidthRequest();
    }

    @Override
    public void onImageClick() {
        panel.onImageClick();
    }

    @Override
    public void onImageLongPress() {
        panel.onImageLongPress();
    }

    @Override
    public void onImageMarkClick() {
        panel.onImageMarkClick();
    }

    @Override
    public void onSmallImageRequest(MediaRecord alarm) {
        panel.onSmallImageRequest(alarm);
    }
}
