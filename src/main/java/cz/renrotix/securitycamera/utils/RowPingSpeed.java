/*
 * A status row that shows an icon and a text line for a connection speed measurement. setState
 * picks the icon, tint and text for each state. The measuring state also starts a Runnable that
 * reposts itself every 500 ms and rewrites the text with a percentage worked out from
 * measureEndTime and timeoutMillis. setMeasuringProgress can move measureEndTime so the percentage
 * carries on from a given value. Every state other than measuring cancels the tick and sets
 * measureEndTime back to 0, which marks that no measurement is running.
 */
package cz.renrotix.securitycamera.utils;

import unnamed.ResourceIds3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.CameraUtils;
import unnamed.DrawableIds;
import unnamed.LayoutRes;
import androidx.core.math.MathUtils;
import unnamed.StringResources;
import unnamed.ViewIds;

public class RowPingSpeed extends ConstraintLayout {

    private ImageView iconView;
    private TextView textView;
    /**
     * Length of the measuring window in milliseconds; over it the shown percentage climbs from 0
     * to 100.
     */
    private int timeoutMillis = 8 * 1000;
    /**
     * Wall-clock time in milliseconds at which the current window reaches 100%; 0 means no window
     * is active.
     */
    private long measureEndTime;
    private static final int TICK = 500;

    public enum PingSpeedState {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_MEASURING,
        STATE_TIMEOUT,
        STATE_ERROR,
        STATE_GOOD,
        STATE_SLOW
    }

    private final Runnable measuringEvent = new Runnable() {
        public void run() {
            // Dropping pending copies first means that if setState(STATE_MEASURING) posted the
            // Runnable twice, the first run removes the second, so only one tick chain stays
            // alive.
            RowPingSpeed.this.removeCallbacks(measuringEvent);
            updateMeasuring();
            // Once the end time has passed, the last update shows 100% and the chain stops,
            // leaving that text until the next setState.
            if (System.currentTimeMillis() < measureEndTime) {
                RowPingSpeed.this.postDelayed(measuringEvent, TICK);
            } else
                measureEndTime = 0;
        }
    };

    public RowPingSpeed(Context context) {
        super(context);
        initView();
    }

    public RowPingSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RowPingSpeed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflates row_ping_speed into this layout; every constructor runs this, so the icon and
        // text references exist before any setState.
        View view = inflate(getContext(), LayoutRes.row_ping_speed, this);
        iconView = view.findViewById(ViewIds.pingSpeedIcon);
        textView = view.findViewById(ViewIds.pingSpeedText);
    }

    private void updateMeasuring() {
        // Example: timeout 8000 ms with the end 6000 ms away gives elapsed 2000 and 25%; an end
        // already past gives elapsed >= timeout and is capped at 100.
        long timeElapsed = timeoutMillis - (measureEndTime - System.currentTimeMillis());
        long perc;
        if (timeElapsed >= timeoutMillis) {
            perc = 100;
        } else {
            perc = Math.round((timeElapsed * 100f) / timeoutMillis);
        }
        textView.setText(getContext().getString(StringResources.pref_cam_ping_speed_measuring, (int) perc));
    }

    public long getMeasureEndTime() {
        return measureEndTime;
    }

    public int getMeasureTimeout() {
        return timeoutMillis;
    }

    /**
     * Negative values are ignored and zero is accepted. measureEndTime is not recomputed, so a
     * change during a running window alters the percentages of that window.
     */
    public void setMeasureTimeout(int timeoutMillis) {
        if (timeoutMillis >= 0) {
            this.timeoutMillis = timeoutMillis;
        }
    }

    /**
     * Example: timeout 8000 and progress 25 put the end 6000 ms ahead, so the next update shows
     * 25%. This neither posts a tick nor changes the text, and because the end is then nonzero, a
     * later setState(STATE_MEASURING) keeps it.
     */
    public void setMeasuringProgress(int progress) {
        progress = MathUtils.clamp(progress, 0, 100);
        measureEndTime = System.currentTimeMillis() + (int)(((100 - progress) / 100f) * timeoutMillis);
    }

    public void setState(PingSpeedState state) {
        switch (state) {
            case STATE_IDLE: {
                iconView.setImageResource(DrawableIds.ic_circle_filled);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.connSpeedProgress);
                textView.setText(StringResources.pref_cam_ping_speed_idle);
                break;
            }
            case STATE_PREPARING: {
                iconView.setImageResource(DrawableIds.ic_circle_filled);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.connSpeedProgress);
                textView.setText(StringResources.pref_cam_ping_speed_preparing);
                break;
            }
            case STATE_MEASURING: {
                iconView.setImageResource(DrawableIds.ic_circle_filled);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.connSpeedProgress);
                // An existing end time is reused, so a repeated measuring call or an earlier
                // setMeasuringProgress keeps its progress instead of starting over.
                if (measureEndTime == 0) {
                    measureEndTime = System.currentTimeMillis() + timeoutMillis;
                }
                updateMeasuring();
                postDelayed(measuringEvent, TICK);
                break;
            }
            case STATE_TIMEOUT: {
                iconView.setImageResource(DrawableIds.ic_error_cross_circle);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.wifiGraphWifi0);
                textView.setText(StringResources.pref_cam_ping_speed_timeout);
                break;
            }
            case STATE_ERROR: {
                iconView.setImageResource(DrawableIds.ic_error_cross_circle);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.wifiGraphWifi0);
                textView.setText(StringResources.pref_cam_ping_speed_error);
                break;
            }
            case STATE_GOOD: {
                iconView.setImageResource(DrawableIds.ic_check_circle);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.wifiGraphWifi3);
                textView.setText(StringResources.pref_cam_ping_speed_good);
                break;
            }
            case STATE_SLOW: {
                iconView.setImageResource(DrawableIds.ic_check_circle);
                CameraUtils.setDrawableTint(getContext(), iconView, ResourceIds3.wifiGraphWifi1);
                textView.setText(StringResources.pref_cam_ping_speed_slow);
                break;
            }
        }
        // Leaving the measuring state stops the ticks and clears the end time, so the next
        // measuring call opens a fresh window.
        if (state != PingSpeedState.STATE_MEASURING) {
            removeCallbacks(measuringEvent);
            measureEndTime = 0;
        }
    }
}
