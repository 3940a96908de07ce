/*
 * Shows one weekday row of the scheduler: the short localized day name, a graph of the day's time
 * ranges and a text list of those ranges. Each constructor inflates the row's own layout, and
 * callers then supply the day and ranges through setValues. Marking switches to a highlighted
 * background and accent name color, and clearing the mark restores the color captured at
 * inflation.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.utils.SchedulerGraphView;

import java.text.DateFormatSymbols;

/**
 * Row view for scheduler screen
 */

public class SchedulerDayView extends ConstraintLayout {

    private View mainLayout;

    private String[] shortWeekDays;
    private TextView nameView;
    private SchedulerGraphView dataView;
    private TextView descView;

    /**
     * Flat list of start and end values read two at a time, so its length must be even.
     */
    private int[] data;

    private int dayNoInCalendar;

    private boolean marked;

    private int nameColor;

    public SchedulerDayView(Context context) {
        super(context);
        initView();
    }

    public SchedulerDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SchedulerDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        mainLayout = View.inflate(getContext(), LayoutRes.row_scheduler_day, null);
        nameView = (TextView) mainLayout.findViewById(ViewIds.scheduler_row_name);
        dataView = (SchedulerGraphView) mainLayout.findViewById(ViewIds.scheduler_row_data);
        descView = (TextView) mainLayout.findViewById(ViewIds.scheduler_row_desc);

        addView(mainLayout);

        marked = false;

        // Saved before any marking so that setMarked(false) can restore the layout's original name
        // color.
        nameColor = nameView.getCurrentTextColor();

        DateFormatSymbols dfs = new DateFormatSymbols();
        // getShortWeekdays is indexed by Calendar day constants, 1 for Sunday through 7 for
        // Saturday, with an unused entry at 0, so dayNoInCalendar must lie in 1 to 7.
        shortWeekDays = dfs.getShortWeekdays();
    }

    public int[] getData() {
        return data;
    }

    public int getDayNoInCalendar() {
        return dayNoInCalendar;
    }

    private void setName(int dayNoInCalendar) {
        this.dayNoInCalendar = dayNoInCalendar;
        nameView.setText(shortWeekDays[dayNoInCalendar]);
    }

    public void setData(int[] data) throws SCException {
        this.data = data;
        dataView.setData(data);

        StringBuilder sb = new StringBuilder();
        // A four-element array yields two "start - end" ranges separated by ", ", each time
        // formatted by CameraUtils.formatTimeShortHm.
        for (int j = 0; j < data.length; j+=2) {
            if (j > 0) {
                sb.append(", ");
            }
            sb.append(CameraUtils.formatTimeShortHm(data[j]));
            sb.append(" - ");
            sb.append(CameraUtils.formatTimeShortHm(data[j+1]));
        }
        // An empty array leaves the builder empty, so a single dash is shown instead.
        if (sb.toString().isEmpty()) {
            sb.append('-');
        }
        descView.setText(sb.toString());
    }

    public void setValues(int[] data, int dayNoInCalendar) throws SCException {
        setName(dayNoInCalendar);
        setData(data);
    }

    public void setMarked(boolean marked) {
        this.marked = marked;

        mainLayout.setBackgroundColor(marked ?
                ContextCompat.getColor(getContext(), ResourceIds3.schedulerRowSelected) : Color.TRANSPARENT);
        nameView.setTextColor(this.marked ? ContextCompat.getColor(getContext(), ResourceIds3.colorAccent) : nameColor);
    }

    public boolean toggleMarked() {
        setMarked(!marked);
        return marked;
    }

    public boolean isMarked() {
        return marked;
    }
}
