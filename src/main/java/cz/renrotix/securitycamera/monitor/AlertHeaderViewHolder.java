/*
 * Binds one day group of an alerts list to a header row. setData stores the DayHeader, shows the
 * formatted day title and the alert count, refreshes the visual state through updateStatus, then
 * attaches click listeners. updateStatus chooses the arrow icon and background from the header's
 * expanded and mark state, and shows the progress bar while loading. Clicks and long clicks go to
 * the AdapterListener with the current header, so setData must run before any click arrives.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.ResourceIds3;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;

import unnamed.AdapterListener;
import unnamed.CameraUtils;
import androidx.core.content.ContextCompat;
import cz.renrotix.securitycamera.monitor.DayHeader;
import unnamed.DrawableIds;
import unnamed.ViewIds;

/**
 * Viewholder implementation for alerts day header.
 * It contains the day title, the alert count, an expanded/collapsed arrow and a loading progress.
 */
public class AlertHeaderViewHolder extends AlertViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private final View parentView;
    private final AdapterListener events;

    private final TextView title;
    private final TextView count;
    private final ImageView arrow;
    private final ProgressBar progress;
    /**
     * Set by setData and null until then, so updateStatus and both click handlers need setData to
     * have run first.
     */
    private DayHeader adapterHeader;

    public AlertHeaderViewHolder(Context context, final View parentView, final AdapterListener events) {
        super(context, parentView);
        this.parentView = parentView;
        this.events = events;

        this.title = parentView.findViewById(ViewIds.alert_subtitle);
        this.count = parentView.findViewById(ViewIds.alert_subtitle_count);
        this.arrow = parentView.findViewById(ViewIds.alert_subtitle_arrow);
        this.progress = parentView.findViewById(ViewIds.alert_subtitle_progress);
    }

    @Override
    public void onClick(View view) {
        this.events.onHeaderClick(this, this.adapterHeader);
    }

    @Override
    public boolean onLongClick(View view) {
        this.events.onHeaderLongClick(this, this.adapterHeader);
        // Returning true consumes the long click, so releasing the press does not also fire
        // onClick.
        return true;
    }

    public void setData(DayHeader adapterHeader) {
        this.adapterHeader = adapterHeader;
        // Set data to viewholder fields
        String date = adapterHeader.getDayData().getId();
        // The day id is parsed as a timestamp; if parsing fails, the title shows "?" while the
        // count and status are still filled in.
        try {
            this.title.setText(CameraUtils.getDateTitleWithSimplification(this.context, CameraUtils.timeStampToDate(date)));
        } catch (ParseException e) {
            this.title.setText("?");
        }
        this.count.setText(String.valueOf(adapterHeader.getDayData().getCount()));
        this.updateStatus();

        // Listeners are set again on every bind, replacing those left on a recycled item view.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void updateStatus() {
        // Expanded wins: an expanded day always shows the down arrow and the plain background,
        // whatever its marks.
        if (this.adapterHeader.isExpanded()) {
            // Set arrow
            this.arrow.setImageResource(DrawableIds.ic_arrow_down_svg);
            // Set bckground
            this.parentView.setBackgroundColor(ContextCompat.getColor(this.context, ResourceIds3.alertsDayTitle));
        } else {
            // When collapsed, a fully marked day shows the multi-mark icon even if its background
            // mark count is also above zero.
            if (this.adapterHeader.isMarked()) {
                this.arrow.setImageResource(DrawableIds.ic_multimark);
                this.parentView.setBackgroundColor(ContextCompat.getColor(this.context, ResourceIds3.alertsDayTitleSelected));
            } else if (this.adapterHeader.getBckMarkedCount() > 0) {
                this.arrow.setImageResource(DrawableIds.ic_mark);
                this.parentView.setBackgroundColor(ContextCompat.getColor(this.context, ResourceIds3.alertsDayTitleSelected));
            } else {
                this.arrow.setImageResource(DrawableIds.ic_arrow_right_svg);
                this.parentView.setBackgroundColor(ContextCompat.getColor(this.context, ResourceIds3.alertsDayTitle));
            }
        }
        // Progress
        this.progress.setVisibility(this.adapterHeader.isLoading() ? View.VISIBLE : View.GONE);
    }
}
