/*
 * Draws one 24-hour bar in which the spans between the given time marks take turns between the
 * background and the active colour. Marks come in as HHMM integers and normalizeData turns them
 * into minutes of the day. onDraw then walks them as alternating boundaries, starting in the
 * background colour unless the first mark is at or before midnight. onSizeChanged sets the origin,
 * the size and the cell width from the padding, and onDraw relies on them. With the grid on, each
 * span is cut at cell boundaries and a small gap is left at each cut.
 */
package cz.renrotix.securitycamera.utils;

import androidx.core.content.ContextCompat;

import unnamed.ResourceIds3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.renrotix.securitycamera.common.SCException;

import unnamed.Styleables;

public class SchedulerGraphView extends View {

    /**
     * Minutes in a day, used as the x-axis scale.
     */
    private static final int NORMALIZED_WIDTH = 24 * 60;
    /**
     * One active span from 9:00 to 17:00, which becomes minutes 540 to 1020.
     */
    private static final int[] DEFAULT_DATA = { 900, 1700 };

    private Paint paint;
    private int startX, startY;
    private int drawWidth, drawHeight;
    private int[] data;
    private int[] normalizedData;
    private int activeColor;
    private final int bckColor;
    private final int cellsCount;
    private final float cellsSpacing;
    private boolean showGrid;
    private float cellWidth;

    public SchedulerGraphView(Context context) {
        this(context, null);
    }

    public SchedulerGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SchedulerGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each attribute has a fallback: colour resources for the two colours, grid on, 4 cells
        // and 1 px spacing. recycle runs in finally even if reading fails.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Styleables.SchedulerGraphView, 0, 0);
        try {
            activeColor = attributes.getColor(Styleables.SchedulerGraphView_activeColor, ContextCompat.getColor(context, ResourceIds3.schedulerRowActive));
            bckColor = attributes.getColor(Styleables.SchedulerGraphView_bckColor, ContextCompat.getColor(context, ResourceIds3.schedulerRowBackground));
            showGrid = attributes.getBoolean(Styleables.SchedulerGraphView_showGrid, true);
            cellsCount = attributes.getInt(Styleables.SchedulerGraphView_cellsCount, 4);
            cellsSpacing = attributes.getDimension(Styleables.SchedulerGraphView_cellSpacing, 1f);
        } finally {
            attributes.recycle();
        }

        init(DEFAULT_DATA);
    }

    private void init(int[] data) {
        // set data
        this.data = data;
        normalizeData();

        // create paint object
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    private void normalizeData() {
        normalizedData = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // HHMM to minutes: 1730 / 100 = 17, times 60 is 1020, plus 1730 % 100 = 30, which
            // gives 1050.
            normalizedData[i] = (data[i] / 100 * 60) + (data[i] % 100);
        }
    }

    public int getActiveColor() {
        return activeColor;
    }

    /**
     * A redraw is requested only when the colour really changes.
     */
    public void setActiveColor(int activeColor) {
        if (activeColor != this.activeColor) {
            this.activeColor = activeColor;
            invalidate();
            requestLayout();
        }
    }

    public int[] getData() {
        return data;
    }

    /**
     * An odd length is rejected with SCException, so each start mark has a matching end. The
     * default data set in the constructor does not pass through this check.
     */
    public void setData(int[] data) throws SCException {
        if (data.length % 2 != 0) {
            throw new SCException("Data length is " + data.length + " must be multiple of 2");
        }
        this.data = data;
        normalizeData();
        invalidate();
        requestLayout();
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        if (showGrid != this.showGrid) {
            this.showGrid = showGrid;
            invalidate();
            requestLayout();
        }
    }

    private void drawNormRect(Canvas canvas, int x1, int x2, int color) {
        paint.setColor(color);
        // transform to screen X system
        float rx1 = this.startX + ((float)drawWidth * x1 / NORMALIZED_WIDTH);
        float rx2 = this.startX + ((float)drawWidth * x2 / NORMALIZED_WIDTH);
        if (showGrid) {
            // draw grid
            float x_new = rx1 + cellWidth - (rx1 % cellWidth);
            // Each pass fills from rx1 up to the spacing before the boundary, then goes on from
            // the boundary. It stops once the next gap would begin at or past the span end.
            while (x_new - cellsSpacing < rx2) {
                // draw
                canvas.drawRect((int)rx1, startY, (int)(x_new - cellsSpacing), startY + drawHeight, paint);
                rx1 = x_new;
                // next
                x_new += cellWidth;
            }
            // Fills the piece between the last boundary and the span end.
            if (rx2 > rx1) {
                canvas.drawRect((int)rx1, startY, rx2, startY + drawHeight, paint);
            }
        } else {
            // no grid, draw single rect
            canvas.drawRect(rx1, startY, rx2, startY + drawHeight, paint);
        }
    }

    /**
     * Flips the colour; any colour other than bckColor turns into the background.
     */
    private int switchColor(int color) {
        if (color == bckColor) {
            return activeColor;
        } else {
            return bckColor;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // first color depends on first element if it is start or end
        int color;
        // A first mark after midnight means the span from 0 to it is background. A first mark of 0
        // means the day starts active.
        if (normalizedData.length == 0 || normalizedData[0] > 0) {
            color = bckColor;
        } else {
            color = activeColor;
        }
        // start point is default 0 or first element if it is end (i=0)
        int x1 = 0;
        // When the first mark is at or before 0 it is skipped, since x1 already starts at 0.
        for (int i = normalizedData.length != 0 && normalizedData[0] <= 0 ? 1 : 0; i < normalizedData.length; i++) {
            // draw rect from last coord to next coord
            drawNormRect(canvas, x1, normalizedData[i], color);
            x1 = normalizedData[i];
            color = switchColor(color);
        }

        // The tail up to 24:00 is drawn in the current colour unless the last mark already reaches
        // it. Empty data draws the whole bar as background.
        if (normalizedData.length == 0 || normalizedData[normalizedData.length - 1] < NORMALIZED_WIDTH) {
            // draw rect with last color
            drawNormRect(canvas, x1, NORMALIZED_WIDTH, color);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // calc width
        int width = 0;
        int height = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // When no exact size is set, both sides default to 100 px, capped by the size AT_MOST
        // allows.
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(100, widthSize);
        } else {
            //Used it if have no rules about view width, we can expand as we like
            width = 100;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(100, heightSize);
        } else {
            //Used it if have no rules about view height, we can expand as we like
            height = 100;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int xpad = (getPaddingLeft() + getPaddingRight());
        int ypad = (getPaddingTop() + getPaddingBottom());
        startX = getPaddingLeft();
        startY = getPaddingTop();
        drawWidth = w - xpad;
        drawHeight = h - ypad;
        // Example: a drawing width of 400 and 4 cells give cells 100 px wide.
        cellWidth = drawWidth / cellsCount;
    }
}
