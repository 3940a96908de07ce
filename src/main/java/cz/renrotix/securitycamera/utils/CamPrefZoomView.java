/*
 * Draws a camera image in a view whose height follows the bitmap's aspect ratio, then outlines the
 * zoomed region with a square stroked in the alert colour. ImageMode decides what is painted: the
 * wide bitmap, the hot bitmap placed by its own zoom and centre, or both with the hot one on top.
 * In preview-zoom mode with WIDE_ONLY, the view instead shows only the cropped zoom region of the
 * wide bitmap. Zoom values are percentages, where 100 shows the whole frame, and centre
 * coordinates are percentages of width and height. onSizeChanged fills the view size and the
 * destination rectangles that onDraw uses, so drawing before it covers an empty area.
 */
package cz.renrotix.securitycamera.utils;

import unnamed.Log2;

import unnamed.ResourceIds3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
  Zoom preview: draws the wide and/or hot bitmap and a red square marking the zoomed area.
 */

public class CamPrefZoomView extends View {

    /**
     * Half of this width, 1.5, is the inset used for redSquareBounds, so the whole stroke lies
     * inside the view.
     */
    private final static float STROKE_WIDTH = 3F;
    /**
     * A higher zoom gives a smaller region: 200 marks half the width and half the height around
     * zoomX and zoomY.
     */
    private int zoom = 100;
    private float zoomX = 50;
    private float zoomY = 50;

    private int hotImgZoom = 100;
    private float hotImgZoomX = 50;
    private float hotImgZoomY = 50;
    private boolean previewZoom = false;
    private final Rect hotImgOutRect = new Rect(0, 0, 0, 0);
    private final Rect fullOutRect = new Rect(0, 0, 0, 0);

    private final Rect previewRect;
    private ImageMode imageMode;
    /**
     * Width-to-height ratio used by onMeasure; it stays 1.778 until a bitmap is set.
     */
    private float bitmapRatio = 1.778F;
    private Bitmap wideBitmap;
    private Bitmap hotBitmap;
    private int viewWidth;
    private int viewHeight;
    private final RectF redSquareBounds;
    private final Paint paintSquare = new Paint();
    private final RectF redSquare;

    public enum ImageMode {
        WIDE_ONLY,
        HOT_TOP,
        HOT_ONLY
    }

    public CamPrefZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintSquare.setStrokeWidth(STROKE_WIDTH);
        paintSquare.setColor(ContextCompat.getColor(context, ResourceIds3.colorAlert));
        paintSquare.setStyle(Paint.Style.STROKE);
        imageMode = ImageMode.HOT_ONLY;
        redSquareBounds = new RectF();
        redSquare = new RectF();
        previewRect = new Rect(-1, -1, -1, -1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: a 1920x1080 bitmap at zoom 200 with centre 50,50 gives outWidth 960 and
        // outHeight 540, so l=480, t=270, r=1440 and b=810. The middle quarter of the frame is
        // then stretched over the whole view.
        if (previewZoom && (imageMode == ImageMode.WIDE_ONLY)) {
            // zoom preview mode
            if (wideBitmap != null) {
                float outWidth = 100f * wideBitmap.getWidth() / zoom;
                float outHeight = 100f * wideBitmap.getHeight() / zoom;
                int l = Math.round(wideBitmap.getWidth()*zoomX/100f - outWidth/2);
                int t = Math.round(wideBitmap.getHeight()*zoomY/100f - outHeight/2);
                int r = Math.round(l + outWidth);
                int b = Math.round(t + outHeight);
                if ((previewRect.left != l && previewRect.right != r) || (previewRect.top != t && previewRect.bottom != b)) {
                    previewRect.set(l, t, r, b);
                }
                canvas.drawBitmap(wideBitmap, previewRect, fullOutRect, null);
                // Returning here skips the hot bitmap and the red square, because the view already
                // shows only the zoomed area.
                return;
            }
        }

        // not preview zoom mode
        // draw bitmaps & line box
        if(imageMode == ImageMode.WIDE_ONLY || imageMode == ImageMode.HOT_TOP) {
            if (wideBitmap != null) {
                canvas.drawBitmap(wideBitmap, null, fullOutRect, null);
            }
        }

        if(imageMode == ImageMode.HOT_TOP || imageMode == ImageMode.HOT_ONLY) {
            if (hotBitmap != null) {
                // Integer division, so hotImgZoom must not be 0. Example: an 800x450 view with
                // hotImgZoom 200 and centre 50,50 gives a 400x225 image with margins 200 and 113
                // (Math.round of 112.5).
                int outWidth = 100*viewWidth/ hotImgZoom;
                int outHeight = 100*viewHeight/ hotImgZoom;
                int marginLeft = Math.round(viewWidth*hotImgZoomX/100f - outWidth/2f);
                int marginTop = Math.round(viewHeight*hotImgZoomY/100f - outHeight/2f);
                hotImgOutRect.set(marginLeft, marginTop, outWidth + marginLeft, outHeight + marginTop);
                canvas.drawBitmap(hotBitmap, null, hotImgOutRect, null);
            }
        }

        // red square
        float w = 100f * viewWidth / zoom;
        // Example: an 800x450 view with zoom 200 and centre 50,50 gives w=400, h=225, l=200 and
        // t=112.5, which marks the central quarter of the view.
        float h = 100f * viewHeight / zoom;
        float l = viewWidth*zoomX/100f - w/2;
        float t = viewHeight*zoomY/100f - h/2;
        redSquare.set(l, t, l+w, t+h);
        // Clips the square to the stroke-inset bounds, so a square that reaches past the view
        // keeps its visible edges drawn.
        redSquare.intersect(redSquareBounds);
        canvas.drawRect(redSquare, paintSquare);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // maximal available width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;

        // change height so image contains bars
        if(bitmapRatio < 1.333F) {
            // 4:3 (ratio 1.333) is reference value
            height = width * 3/4;
            width = Math.round(height*bitmapRatio);
        } else {
            height = Math.round(width / bitmapRatio);
        }

        Log2.rootTree.d("+++     changed to %1$dx%2$d, ratio %3$.2f", width, height, bitmapRatio);
        // Store the measurements
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log2.rootTree.d("+++ onSizeChanged: %1$d x %2$d", w, h);

        // Padding is subtracted, so viewWidth and viewHeight describe the content area.
        viewWidth = w - (getPaddingLeft() + getPaddingRight());
        viewHeight = h - (getPaddingTop() + getPaddingBottom());

        redSquareBounds.set(1.5F, 1.5F, viewWidth - 1.5F, viewHeight - 1.5F);
        fullOutRect.set(0, 0, viewWidth, viewHeight);
    }

    public void setHotBitmap(Bitmap bitmap, int zoom, float x, float y) {
        this.hotImgZoom = zoom;
        this.hotImgZoomX = x;
        this.hotImgZoomY = y;
        // The bitmap must be non-null. The new ratio is used at the next measure pass; this method
        // itself requests neither layout nor redraw.
        this.bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        this.hotBitmap = bitmap;
    }

    public void setPreviewZoomMode(boolean previewZoomMode) {
        this.previewZoom = previewZoomMode;
        invalidate();
    }

    public void setWideBitmap(Bitmap bitmap, ImageMode imageMode, boolean previewZoomMode) {
        this.imageMode = imageMode;
        this.previewZoom = previewZoomMode;
        wideBitmap = bitmap;
        if (imageMode == ImageMode.WIDE_ONLY) {
            // WIDE_ONLY drops the hot bitmap reference, so a later switch to another mode does not
            // draw an old hot image.
            hotBitmap = null;
        }
        float aspectRatio = (float)(wideBitmap.getWidth()) / wideBitmap.getHeight();
        // Ratios are compared to two decimals, so 1.7777 and 1.78 both round to 178 and do not
        // trigger a relayout; a redraw is always requested.
        if(Math.round(aspectRatio*100) != Math.round(bitmapRatio*100)) {
            bitmapRatio = aspectRatio;
            requestLayout();
        }
        invalidate();
    }

    public void setZoom(int zoom, float x, float y) {
        this.zoom = zoom;
        this.zoomX = x;
        this.zoomY = y;
        invalidate();
    }

    public void setZoom(int zoom) {
        // Keeps the current centre and changes only the zoom percentage.
        this.zoom = zoom;
        invalidate();
    }
}
