/*
 * Fills a row with hour marks at 6, 12 and 18 that follow the device's 12 or 24 hour setting. In
 * 24-hour mode each mark is the plain hour. In 12-hour mode each mark pairs an hour with the AM/PM
 * marker that the locale gives when fixed times of 6:00 and 18:00 are formatted with the "aa"
 * pattern.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import unnamed.LayoutRes;
import unnamed.StringResources;
import unnamed.ViewIds;

public class RowTimeMarks extends LinearLayout {

    /**
     * This is the only constructor, so the view needs an AttributeSet, as when it is inflated from
     * XML.
     */
    public RowTimeMarks(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // inflate
        View.inflate(context, LayoutRes.row_time_marks, this);

        // format numbers
        boolean format24 = DateFormat.is24HourFormat(context);
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, so 4 is May; only the hour affects the "aa" output.
        calendar.set(1974, 4, 14, 6, 0, 0);
        CharSequence format6 = DateFormat.format("aa", calendar);
        calendar.set(1974, 4, 14, 18, 0, 0);
        CharSequence format18 = DateFormat.format("aa", calendar);

        // In 12-hour mode this mark reads as 6 with the morning marker.
        TextView textView = findViewById(ViewIds.time_marks_6);
        textView.setText(format24
                ? context.getString(StringResources.pref_cam_sched_hrs_24, 6)
                : context.getString(StringResources.pref_cam_sched_hrs_12, 6, format6));
        textView = findViewById(ViewIds.time_marks_12);
        textView.setText(format24
                ? context.getString(StringResources.pref_cam_sched_hrs_24, 12)
                : context.getString(StringResources.pref_cam_sched_hrs_12, 12, format18));
        // In 12-hour format the 18 mark is shown as 6 with the PM marker; the 12 mark uses the PM
        // marker from format18.
        textView = findViewById(ViewIds.time_marks_18);
        textView.setText(format24
                ? context.getString(StringResources.pref_cam_sched_hrs_24, 18)
                : context.getString(StringResources.pref_cam_sched_hrs_12, 6, format18));
    }
}
