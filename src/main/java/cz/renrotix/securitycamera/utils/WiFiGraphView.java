/*
 * Draws a row of 24 coloured circles, each showing a small state code. The codes come from an int
 * array passed to setData, or from 12 characters of the wifiData attribute or a default string,
 * with each character split into two 3-bit codes. onMeasure and onSizeChanged size the circles so
 * all 24 fit the padded width with cellsSpacing between them. onDraw maps each code to one of the
 * theme colours.
 */
package cz.renrotix.securitycamera.utils;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import unnamed.CameraUtils;
import unnamed.Styleables;
import unnamed.ResourceIds3;

public class WiFiGraphView extends View {


    private final Paint paint;
    /**
     * Gap between circles in pixels, taken from wifiCellSpacing with a default of 2.
     */
    private final float cellsSpacing;
    private final int colorWifi0;
    private final int colorWifi1;
    private final int colorWifi2;
    private final int colorWifi3;
    private final int colorNoInfo;
    private final int colorNotWifi;
    private final int colorNoInet;
    /**
     * Fixed at 24 codes, and onDraw draws one circle for each entry.
     */
    private final int[] data;
    /**
     * Circle diameter, computed in onSizeChanged; it stays zero until the first size change.
     */
    private float cellWidth;
    private int startX;
    private int startY;
    private int drawWidth;
    private int drawHeight;
    private String dataString;
    private static final String DEFAULT_DATA_STRING = "aAbBcCdDeEfF";

    public WiFiGraphView(Context context) {
        this(context, null);
    }

    public WiFiGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WiFiGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.WiFiGraphView, 0, 0);
        try {
            cellsSpacing = a.getDimension(Styleables.WiFiGraphView_wifiCellSpacing, 2);
            dataString = a.getString(Styleables.WiFiGraphView_wifiData);
            // Without the attribute, the bar shows DEFAULT_DATA_STRING.
            if (dataString == null) dataString = DEFAULT_DATA_STRING;
        } finally {
            // The TypedArray is recycled even if reading throws, hence the finally block.
            a.recycle();
        }

        colorWifi0 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi0);// 0
        colorWifi1 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi1);// 1
        colorWifi2 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi2);// 2
        colorWifi3 = ContextCompat.getColor(context, ResourceIds3.wifiGraphWifi3);// 3
        colorNoInfo = ContextCompat.getColor(context, ResourceIds3.wifiGraphNoInfo);// 5 - UNSPECIFIED
        colorNotWifi = ContextCompat.getColor(context, ResourceIds3.wifiGraphNotWifi); // 6 - MOBILE_DATA
        colorNoInet = ContextCompat.getColor(context, ResourceIds3.wifiGraphNoInet);// 7 - NO_INTERNET

        // Two codes for each of 12 characters.
        data = new int[12 * 2];
        setDataString(dataString);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

    }

    private void setDataString(String dataString){
        for (int i = 0; i < 12 ; i++) {
            if (dataString.length() > i) {
                char c = dataString.charAt(i);
                // The character's position in CameraUtils.BASE_64_STRING is split: the bits above
                // the low three give the first code and the low three bits the second, so position
                // 13 gives 1 and 5. A character not in that string gives -1, which yields -1 and
                // 7.
                int p = CameraUtils.BASE_64_STRING.indexOf(c);
                data[i * 2] = p >> 3;
                data[(i * 2) + 1] = p & 7;
            } else {
                // Characters missing from a short string set both codes to 5, the no-information
                // colour.
                data[i * 2] = 5;
                data[(i * 2) + 1] = 5;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float startCenterX = startX;
        for (int d = 0; d < data.length; d++) {
            switch (data[d]) {
                case 0:
                    paint.setColor(colorWifi0);
                    break;
                case 1:
                    paint.setColor(colorWifi1);
                    break;
                case 2:
                    paint.setColor(colorWifi2);
                    break;
                case 3:
                    paint.setColor(colorWifi3);
                    break;
                case 5:
                    paint.setColor(colorNoInfo);
                    break;
                case 6:
                    paint.setColor(colorNotWifi);
                    break;
                case 7:
                    paint.setColor(colorNoInet);
                    break;
            }
            // Each circle is centred vertically in the padded area and placed cellWidth plus
            // cellsSpacing to the right of the previous one.
            float centerX = (cellWidth / 2) + startCenterX;
            float centerY = startY + (drawHeight / 2f);
            canvas.drawCircle(centerX, centerY, cellWidth / 2, paint);
            startCenterX += (cellWidth + cellsSpacing);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int widthS = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int heightS = MeasureSpec.getSize(heightMeasureSpec);

        // The height target is the width divided among 24 cells; for example, 480 px gives 20.
        int minSize = widthS / data.length;

        int w;
        int h;

        if (widthSpec == MeasureSpec.EXACTLY) {
            w = widthS;
        } else if (widthSpec == MeasureSpec.AT_MOST) {
            // Without an exact width, the view asks for at most 100 px.
            w = Math.min(100, widthS);
        } else {
            w = 100;
        }

        if (heightSpec == MeasureSpec.EXACTLY) {
            h = heightS;
        } else if (heightSpec == MeasureSpec.AT_MOST) {
            h = Math.min(minSize, heightS);
        } else {
            h = minSize;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int xpad = (getPaddingLeft() + getPaddingRight());
        int ypad = (getPaddingTop() + getPaddingBottom());

        startX = getPaddingLeft();
        startY = getPaddingTop();

        drawWidth = w - xpad;
        drawHeight = h - ypad;

        // Example: a drawable width of 480 px and 2 px spacing give (480 - 23 * 2) / 24 ≈ 18.08 px
        // per circle.
        cellWidth = (drawWidth - (data.length - 1) * cellsSpacing) / data.length;
    }

    public void setData(int[] data){
        // Codes not supplied reset to 5, entries beyond 24 are ignored, and the view then redraws.
        Arrays.fill(this.data, 5);
        System.arraycopy(data, 0, this.data, 0, Math.min(data.length, this.data.length));
        invalidate();
    }
}
