/*
 * Draws a connection-speed gauge: a 270-degree ring whose filled share and color follow a speed in
 * kbps, with a speed line and a second line of text in its middle. setProgress and setError set
 * the state fields and call invalidate, and onDraw paints from them. onMeasure and onSizeChanged
 * size the view to the ring's width-to-height ratio and compute radius and center. setBounds turns
 * those into the arc oval, stroke width and text sizes.
 */
package cz.renrotix.securitycamera.utils;

import androidx.core.content.ContextCompat;

import unnamed.ResourceIds3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import androidx.core.math.MathUtils;
import unnamed.StringResources;

public class ConnSpeedView extends View {
    
    /**
     * Speed at which the arc is full: 3276800 / 128 = 25600 kbps. Faster speeds clamp to 100
     * percent.
     */
    private static final int SPEED_GRAPH_MAX_KBPS = 3276800 / 128;
    /**
     * Thresholds in kbps that split speeds into four bands for arc color and quality label: below
     * 2048, below 5120, below 10240, and the rest.
     */
    private static final int[] SPEED_POINTS = new int[]{ 2048, 5120, 10240 };
    /**
     * Degrees left open in the ring, so every arc spans at most 360 - 90 = 270 degrees.
     */
    private static final int EMPTY_ANGLE = 90;
    /**
     * The stroke's half width is radius / 8, so the full stroke is a quarter of the radius.
     */
    private static final float HALF_STROKE_RATIO = 8;
    
    private final int colorBck;
    private final int colorWifi0;
    private final int colorWifi1;
    private final int colorWifi2;
    private final int colorWifi3;
    private final int textColor;
    private final Paint paintArc;
    private final Paint paintText;
    
    private int arcPercent;
    private int arcColor;
    private boolean isError;
    private String speedText;
    private String progressText;
    
    private float radius;
    private float centerX, centerY;
    private RectF bounds;
    /**
     * Width-to-height ratio of the drawn shape, which is 2r wide and r(1 + cos) tall, so 2 / (1 +
     * 0.707) is about 1.172.
     */
    private final float ratio;
    /**
     * cos 45 degrees, about 0.707, is how far below the center the arc ends reach, as a fraction
     * of the radius.
     */
    private final float cos;
    private float textTopSize;
    private float textBottomSize;
    
    public ConnSpeedView(Context context) {
        this(context, null);
    }
    
    public ConnSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ConnSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        colorBck = ContextCompat.getColor(context, ResourceIds3.connSpeedProgress);
        textColor = ContextCompat.getColor(context, ResourceIds3.connSpeedProgText);
        colorWifi0 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi0);
        colorWifi1 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi1);
        colorWifi2 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi2);
        colorWifi3 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi3);
        
        paintArc = new Paint();
        paintArc.setColor(colorBck);
        paintArc.setStyle(Paint.Style.STROKE);
        
        paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        
        cos = (float) Math.cos(45 / 180f * Math.PI);
        ratio = 2 / (1 + cos);
        
        // Starts with a sample state. 16000 kbps gives arcPercent round(62.5) = 63, the top color
        // band, and speed text 15 with the Mbps unit over 48 percent.
        setProgress(48, 16000);
    }
    
    /**
     * Insets the oval by half the stroke width so the stroke's outer edge touches the circle of
     * the given radius. Before onSizeChanged sets radius, this yields a zero-size oval.
     */
    private void setBounds() {
        float strokeWidth = radius / HALF_STROKE_RATIO;
        bounds = new RectF(centerX - radius + strokeWidth, centerY - radius + strokeWidth,
                           centerX + radius - strokeWidth, centerY + radius - strokeWidth);
        paintArc.setStrokeWidth(strokeWidth * 2);
        textTopSize = radius / 3.6f;
        textBottomSize = radius / 4.2f;
    }
    
    private void drawArc(Canvas canvas, int arcPercent, Paint paint) {
        // The gap of EMPTY_ANGLE is centered at the bottom
        float startAngle = EMPTY_ANGLE / 2 + 90;
        float sweepAngle = (360 - EMPTY_ANGLE) * arcPercent / 100f;
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // In the error state only a full ring in the lowest band color is drawn, with no progress
        // arc.
        if (isError) {
            // Error
            paintArc.setColor(colorWifi0);
            drawArc(canvas, 100, paintArc);
        } else {
            // Background
            paintArc.setColor(colorBck);
            // The full background track is drawn first so the colored arc paints over it.
            drawArc(canvas, 100, paintArc);
            
            // Arc
            paintArc.setColor(arcColor);
            drawArc(canvas, arcPercent, paintArc);
        }
        
        // Speed text
        paintText.setColor(textColor);
        paintText.setTextSize(textTopSize);
        // The center is the text baseline, so the speed line sits just above the ring's center.
        canvas.drawText(speedText, centerX, centerY, paintText);
        
        // Progress text
        paintText.setColor(textColor);
        paintText.setTextSize(textBottomSize);
        // This baseline is 1.15 text sizes below the center, placing the second line under the
        // speed line.
        canvas.drawText(progressText, centerX, centerY + textBottomSize * 1.15f, paintText);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // If either dimension is exact, the smaller size is kept and the other is derived from the
        // ratio. 300 x 200 gives 234 x 200, and 200 x 300 gives 200 x 170.
        if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.EXACTLY) {
            if (widthSize > heightSize) {
                setMeasuredDimension((int) (heightSize * ratio), heightSize);
            } else {
                setMeasuredDimension(widthSize, (int) (widthSize / ratio));
            }
        } else {
            // Otherwise a default of 300 wide and 300 / 1.172 = 256 tall is used.
            setMeasuredDimension(300, (int) (300 / ratio));
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        int realWidth = w - getPaddingLeft() - getPaddingRight();
        int realHeight = h - getPaddingTop() - getPaddingBottom();
        
        // If the padded area is wider than the shape, height limits the radius, and the ring is
        // centered horizontally and pinned to the top padding. Otherwise width limits it and the
        // shape, r(1 + cos) tall, is centered vertically. That puts the circle center r(1 - cos) /
        // 2 below the middle of the area.
        if (realWidth / (float) realHeight > ratio) {
            radius = realHeight / (1 + cos);
            centerX = realWidth / 2f + getPaddingLeft();
            centerY = getPaddingTop() + radius;
        } else {
            radius = realWidth / 2f;
            centerX = radius + getPaddingLeft();
            centerY = (realHeight / 2f + getPaddingTop()) + (radius * (1 - cos)) / 2f;
        }
        
        // Must follow the radius and center update, since setBounds reads them.
        setBounds();
    }
    
    private String getSpeedDataText(int speedKbps) {
        Context context = getContext();
        // Rounds to the nearest 10 below 500 kbps: 437 gives 440.
        if (speedKbps < 500) {
            return String.valueOf(Math.round(speedKbps / 10f) * 10) +
                        context.getString(StringResources.unit_kbps);
        } else if (speedKbps < 1000) {
            // Rounds to the nearest 50 up to 999 kbps: 730 gives 750.
            return String.valueOf(Math.round(speedKbps / 50f) * 50) +
                        context.getString(StringResources.unit_kbps);
        } else {
            // Uses 1024 kbps per unit. 2048 gives 2.0 with one decimal, and 16000 gives 15.625,
            // truncated to 15 because it is at least 5.
            float MBps = speedKbps / 1024f;
            
            if (MBps < 5f) {
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
                return String.format(Locale.ROOT, "%.1f", MBps) +
                            context.getString(StringResources.unit_Mbps);
            } else {
                return String.valueOf((int) MBps) +
                            context.getString(StringResources.unit_Mbps);
            }
        }
    }
    
    /**
     * statsSpeed in kbps drives the arc share, color and quality label. uiProgress, clamped to
     * 0..100, picks what the two text lines show.
     */
    public void setProgress(int uiProgress, int statsSpeed) {
        // On leaving the error state, setBounds runs again with the current radius.
        if (isError) {
            setBounds();
        }
        isError = false;
        
        // Clamps to 0..25600, then scales to a percentage: 12800 kbps gives 50. Negative speeds
        // give 0 and the lowest band.
        arcPercent = Math.round(MathUtils.clamp(statsSpeed, 0, SPEED_GRAPH_MAX_KBPS) * 100 / (float) SPEED_GRAPH_MAX_KBPS);
        
        // Arc color and data text
        Context context = getContext();
        String wifiQualityText;
        if (statsSpeed < SPEED_POINTS[0]) {
            arcColor = colorWifi0;
            wifiQualityText = context.getString(StringResources.pref_cam_wifi_very_poor);
        } else if (statsSpeed < SPEED_POINTS[1]) {
            arcColor = colorWifi1;
            wifiQualityText = context.getString(StringResources.pref_cam_wifi_poor);
        } else if (statsSpeed < SPEED_POINTS[2]) {
            arcColor = colorWifi2;
            wifiQualityText = context.getString(StringResources.pref_cam_wifi_good);
        } else {
            arcColor = colorWifi3;
            wifiQualityText = context.getString(StringResources.pref_cam_wifi_very_good);
        }
        
        uiProgress = MathUtils.clamp(uiProgress, 0, 100);
        // 0 shows a placeholder and an empty second line. 1 to 99 show the speed and the
        // percentage. 100 shows the speed and the band's quality label.
        if (uiProgress == 0) {
            speedText = "---";
            progressText = "";
        } else if (uiProgress < 100) {
            speedText = getSpeedDataText(statsSpeed);
            progressText = context.getString(StringResources.number_percent,
                                             MathUtils.clamp(uiProgress, 0, 100));
        } else {
            speedText = getSpeedDataText(statsSpeed);
            progressText = wifiQualityText;
        }
        
        // Schedules onDraw so the new state gets painted.
        invalidate();
    }
    
    public void setError(String message) {
        // Entering the error state runs setBounds. The message given here becomes the second text
        // line under the error title.
        if (!isError) {
            setBounds();
        }
        isError = true;
        speedText = getContext().getString(StringResources.pref_cam_conn_speed_error);
        progressText = message;
        invalidate();
    }
    
}
