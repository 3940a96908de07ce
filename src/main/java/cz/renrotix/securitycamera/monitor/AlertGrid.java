/*
 * Custom view that draws an alarm grid: each entry of AlarmData.blockValues becomes one
 * rectangular cell, outlined when its value exceeds maxAlarmValue and optionally labelled with a
 * signed sensitivity difference. onSizeChanged records padding, drawable bounds and grid size,
 * then countBlockAndTextSize derives the cell size and text offsets that onDraw reuses. Public
 * setters replace the alarm data, colours or grid mode and trigger a redraw and relayout. Grid
 * mode 0 draws nothing, 1 outlines alerted cells, 2 also labels them, and 3 labels every cell.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.ResourceIds3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import unnamed.CameraUtils;
import unnamed.Styleables;
import androidx.core.content.ContextCompat;

public class AlertGrid extends View {

    /**
     * Default stroke width in pixels, used when the XML attribute is absent and by the code
     * constructor.
     */
    private static final float STROKE_WIDTH = 2;

    private float blockW;
    private float blockH;

    private float startX;
    private float startY;

    private float minX;
    private float minY;

    private float maxX;
    private float maxY;

    private float gridWidth;
    private float gridHeight;

    private float textShiftX;
    private float textShiftY;

    private Paint paint;

    private int gridMode;
    private int sensitivity;

    private int alertColor;
    private int normalColor;
    /**
     * Final, so each constructor assigns it before init copies it into the paint.
     */
    private final float strokeWidth;

    /**
     * XML constructor: colours and stroke width come from the AlertGrid styleable, with resource
     * colours as fallbacks. The view starts with no alarm data and grid mode 2 until
     * setAlarmAndGridMode is called.
     */
    public AlertGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                Styleables.AlertGrid,
                0, 0);

        try{
            alertColor = a.getColor(Styleables.AlertGrid_alertColor, ContextCompat.getColor(context, ResourceIds3.colorAlert));
            normalColor = a.getColor(Styleables.AlertGrid_normalColor, ContextCompat.getColor(context, ResourceIds3.alarmGridNormal));
            strokeWidth = a.getDimension(Styleables.AlertGrid_strokeWidth, STROKE_WIDTH);
        }finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        init(context, null, 2);
    }

    /**
     * Splits the drawable grid into blockCountX by blockCountY cells and caps the 12sp label size
     * at 40% of a cell height; for example, a 200 px tall grid with 10 rows gives 20 px cells and
     * text of at most 8 px.
     */
    private void countBlockAndTextSize() {
        if(alarm == null) {
            return;
        }
        blockW = gridWidth / (float)alarm.blockCountX;
        blockH = gridHeight / (float)alarm.blockCountY;

        float textSize = CameraUtils.spToPx(context, 12);
        if(textSize > blockH * 0.4f) {
            textSize = blockH * 0.4f;
        }

        paint.setTextSize(textSize);
        textShiftX = blockW / 2.0f;
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down by half the glyph height from the cell middle.
        textShiftY = blockH / 2.0f - (paint.descent() + paint.ascent()) / 2.0f; // center text vertically in the block
    }

    private Context context;
    private AlarmData alarm;

    public AlertGrid(Context context, AlarmData alarm, int gridMode) {
        super(context);
        alertColor = ContextCompat.getColor(context, ResourceIds3.colorAlert);
        normalColor = ContextCompat.getColor(context, ResourceIds3.alarmGridNormal);
        strokeWidth = STROKE_WIDTH;
        init(context, alarm, gridMode);
    }

    private void init(Context context, AlarmData alarm, int gridMode) {
        this.context = context;
        this.alarm = alarm;
        if(alarm != null) {
            // Sensitivity of the alarm threshold, which onDraw compares against each cell's own
            // sensitivity.
            this.sensitivity = CameraUtils.alarmValueToSensitivity(alarm.maxAlarmValue);
        }
        this.gridMode = gridMode;
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setTextAlign(Paint.Align.CENTER);
        if(alarm != null) {
            countBlockAndTextSize();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (alarm == null || gridMode == 0)
        {
            return;
        }
        for(int i=0; i < alarm.blockValues.length; i++) {

            // calculate block position
            int yBlock;
            int xBlock;
            // Blocks are stored row by row for landscape images and column by column for portrait
            // ones; for example, with blockCountX 4, index 6 is column 2, row 1, and with
            // blockCountY 3, index 7 is column 2, row 1.
            if (alarm.landscapeImage)
            {
                // landscape image
                xBlock = i % alarm.blockCountX;
                yBlock = i / alarm.blockCountX;
            }
            else
            {
                // portrait image
                xBlock = i / alarm.blockCountY;
                yBlock = i % alarm.blockCountY;
            }

            // calculate block coordinates
            float startBlockX = Math.max(blockW * xBlock + startX, minX);
            float startBlockY = Math.max(blockH * yBlock + startY, minY);
            float endBlockX = Math.min(blockW + startBlockX, maxX);
            float endBlockY = Math.min(blockH + startBlockY, maxY);

            // outline blocks over the alarm value
            if (alarm.blockValues[i] > alarm.maxAlarmValue && gridMode >= 1) {
                paint.setColor(alertColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(startBlockX, startBlockY, endBlockX, endBlockY, paint);
            }

            // draw sensitivity difference of the block
            if((alarm.blockValues[i] > alarm.maxAlarmValue && gridMode >= 2) || gridMode == 3)
            {
                // Positive when the cell's sensitivity is below the threshold's; the %+d format
                // prints a sign even for zero, for example +3, -2 or +0, and Locale.US keeps ASCII
                // digits.
                int sensitivityDiff = sensitivity - CameraUtils.alarmValueToSensitivity(alarm.blockValues[i]);
                String s = String.format(Locale.US, "%+d", sensitivityDiff);

                // In mode 2 only cells above the threshold reach here, so the alert colour set
                // above is used; in mode 3, cells below the threshold switch to the normal colour.
                if(alarm.blockValues[i] < alarm.maxAlarmValue) {
                    paint.setColor(normalColor);
                }

                // The text is centred horizontally on the cell midpoint by the CENTER alignment
                // set in init together with textShiftX.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(s, startBlockX + textShiftX, startBlockY + textShiftY, paint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 100 px per side when the parent does not fix the size, capped by any
        // AT_MOST limit; for example, AT_MOST 80 gives 80 and UNSPECIFIED gives 100.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(100, widthSize);
        } else {
            //Be whatever you want
            width = 100;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(100, heightSize);
        } else {
            //Be whatever you want
            height = 100;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The grid fills the view minus its padding, while the min and max bounds use the full
        // view size inset by half the stroke width.
        int xpad = (getPaddingLeft() + getPaddingRight());
        int ypad = (getPaddingTop() + getPaddingBottom());

        startX = getPaddingLeft();
        startY = getPaddingTop();

        gridWidth = width - xpad;
        gridHeight = height - ypad;

        minX = paint.getStrokeWidth()/2.0f;
        minY = paint.getStrokeWidth()/2.0f;

        maxX = width - paint.getStrokeWidth()/2.0f;
        maxY = height - paint.getStrokeWidth()/2.0f;

        if(alarm != null) {
            // Recomputed here because cell sizes depend on the gridWidth and gridHeight set just
            // above.
            countBlockAndTextSize();
        }
    }

    /**
     * Holder of one grid snapshot with final fields; onDraw draws one cell per blockValues entry,
     * using blockCountX or blockCountY only to place it.
     */
    public static class AlarmData {
        public final int blockCountX;
        public final int blockCountY;

        public final int[] blockValues;
        public final int maxAlarmValue;
        public final boolean landscapeImage;

        public AlarmData(int blockCountX, int blockCountY, int[] blockValues, int maxAlarmValue, boolean landscapeImage) {
            this.blockCountX = blockCountX;
            this.blockCountY = blockCountY;
            this.blockValues = blockValues;
            this.maxAlarmValue = maxAlarmValue;
            this.landscapeImage = landscapeImage;
        }
    }

    //
    // Public methods
    //

    /**
     * Set new alarm settings to view.
     * Use null alarm to make the view clean
     */
    public void setAlarmData(AlarmData alarm)
    {
        // Passing -1 leaves the current grid mode unchanged, since setAlarmAndGridMode applies
        // only non-negative modes.
        setAlarmAndGridMode(alarm, -1);
    }

    public void setAlarmAndGridMode(AlarmData alarm, int gridMode)
    {
        this.alarm = alarm;
        if(gridMode >= 0) {
            this.gridMode = gridMode;
        }
        // A null alarm keeps the old sensitivity and cell sizes; onDraw does not use them because
        // it returns early without alarm data.
        if(alarm != null) {
            sensitivity = CameraUtils.alarmValueToSensitivity(alarm.maxAlarmValue);
            countBlockAndTextSize();
        }
        // invalidate redraws with the new data, and requestLayout also re-runs measurement.
        invalidate();
        requestLayout();
    }

    /**
     * Each of these setters does nothing when the value is unchanged, and otherwise redraws and
     * requests a new layout.
     */
    public void setNormalColor(int newColor) {
        if(newColor != normalColor) {
            normalColor = newColor;
            invalidate();
            requestLayout();
        }
    }

    public void setAlertColor(int newColor) {
        if(newColor != alertColor) {
            alertColor = newColor;
            invalidate();
            requestLayout();
        }
    }

    public void setGridMode(int newMode) {
        if(newMode != gridMode) {
            gridMode = newMode;
            invalidate();
            requestLayout();
        }
    }
}
