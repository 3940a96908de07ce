/*
 * Draws the picture through an image matrix. A fit scale makes the whole image visible, zoom
 * multiplies it between 1 and 4, and transX/transY hold the pan. The gesture detectors and the
 * zoom animator only change zoom and pan and then call applyMatrix. applyMatrix clamps the pan so
 * the image edges never move inside the view, writes the matrix and reports any change of the
 * zoomed state.
 */
package cz.renrotix.securitycamera.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its picture into the view and lets the user zoom it by pinch or double
 * tap and move it by dragging while zoomed. Listeners hear when the view enters or leaves the
 * zoomed state.
 */
public class TouchImageView extends AppCompatImageView {

    /** Called when the view becomes zoomed or returns to the fitted size. */
    public interface OnZoomChangedListener {
        void onZoomChanged(boolean zoomed);
    }

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix drawMatrix = new Matrix();
    /**
     * Multiplier on top of the fit scale, kept between MIN_ZOOM and MAX_ZOOM by setZoomAround.
     */
    private float zoom = MIN_ZOOM;
    /**
     * Pan values that still include the shift caused by zooming about a focus point. applyMatrix
     * turns them into a clamped offset and stores the result back here.
     */
    private float transX = 0f;
    private float transY = 0f;
    /**
     * Last zoomed state reported, so listeners hear only changes. It starts false, so a first
     * matrix at zoom 1 reports nothing.
     */
    private boolean wasZoomed = false;
    private OnZoomChangedListener zoomListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ValueAnimator zoomAnimator;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the view draw with the matrix set in applyMatrix instead of
        // scaling the image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector see the rest of the gesture, so double
                // taps and scrolls can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap becomes a click only once it is known not to be the first half of a
                // double tap.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    animateMinZoom();
                } else {
                    animateZoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) {
                    // At zoom 1 drags are not consumed here; applyMatrix would reset any pan to 0
                    // anyway.
                    return false;
                }
                // distanceX is the old position minus the new one, so it is subtracted to move the
                // image with the finger.
                transX -= distanceX;
                transY -= distanceY;
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        this.zoomListener = listener;
    }

    public boolean isZoomed() {
        // The small tolerance keeps float rounding just above 1 from counting as zoomed.
        return zoom > MIN_ZOOM + 0.001f;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /** Returns to the fitted size at once. */
    public void resetZoom() {
        if (zoomAnimator != null) {
            // Without this, a running animation would keep writing zoom values after the reset.
            zoomAnimator.cancel();
        }
        zoom = MIN_ZOOM;
        transX = 0f;
        transY = 0f;
        applyMatrix();
    }

    /** Returns to the fitted size with a short animation. */
    public void animateMinZoom() {
        animateZoomTo(MIN_ZOOM, getWidth() / 2f, getHeight() / 2f);
    }

    private void animateZoomTo(float target, float focusX, float focusY) {
        if (zoomAnimator != null) {
            // Only one animation runs at a time, and each new one starts from the current zoom.
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(zoom, target);
        zoomAnimator.setDuration(250);
        // Every frame zooms about the same focus point, which the pan keeps in place unless
        // clamping moves it.
        zoomAnimator.addUpdateListener(a -> setZoomAround((float) a.getAnimatedValue(), focusX, focusY));
        zoomAnimator.start();
    }

    private void setZoomAround(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        // The zoom is clamped before the factor is taken, so a pinch past 4x gives factor 1 and
        // nothing moves. Example: view 1000 wide, pan 0, zoom 1 to 2 about x = 500 gives factor 2
        // and transX = 500 - 500 * 2 = -500.
        float factor = newZoom / zoom;
        // keep the focus point at the same place on the screen
        transX = focusX - (focusX - transX) * factor;
        transY = focusY - (focusY - transY) * factor;
        zoom = newZoom;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture always starts fitted and centred.
        zoom = MIN_ZOOM;
        transX = 0f;
        transY = 0f;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so the matrix is rebuilt on every resize.
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, with the pinch detector fed first.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // while zoomed, parents (pagers, lists) must not take the drag away
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(isZoomed());
        }
        // All touch events are consumed, even those no gesture uses.
        return true;
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        // Without a sized view, or without an image of known size, no matrix can be computed, so
        // only the zoom state is reported.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            notifyZoom();
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // The smaller ratio is used so the whole image shows. Example: a 1000 x 800 view and a 500
        // x 400 image give fit 2, and at zoom 2 the image is drawn at 2000 x 1600.
        float fit = Math.min(vw / dw, vh / dh);
        float scale = fit * zoom;
        float sw = dw * scale;
        float sh = dh * scale;
        // When the image is fitted, the pan is dropped so the image sits centred.
        if (!isZoomed()) {
            transX = 0f;
            transY = 0f;
        }
        // base offset centres the image; translation is limited so no empty border is dragged in
        float baseX = (vw - sw) / 2f;
        float baseY = (vh - sh) / 2f;
        // Half the amount by which the scaled image overhangs the view, or 0 when it is smaller.
        // With sw 2000 and vw 1000, the offset may range from -500 to 500.
        float limitX = Math.max(0f, (sw - vw) / 2f);
        float limitY = Math.max(0f, (sh - vh) / 2f);
        // Subtracting (vw / 2) * (1 - zoom) removes the shift of zooming about the view centre.
        // Continuing the example, transX -500 at zoom 2 gives offX -500 + 500 = 0, so the image
        // stays centred at baseX -500.
        float offX = Math.max(-limitX, Math.min(limitX, transX - (vw / 2f) * (1 - zoom)));
        float offY = Math.max(-limitY, Math.min(limitY, transY - (vh / 2f) * (1 - zoom)));
        // The clamped offset is written back, so further drags start from the edge instead of
        // building up past it.
        transX = offX + (vw / 2f) * (1 - zoom);
        transY = offY + (vh / 2f) * (1 - zoom);
        drawMatrix.reset();
        // Scaling comes first and translating second, so the offset is in view pixels.
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(baseX + offX, baseY + offY);
        setImageMatrix(drawMatrix);
        notifyZoom();
    }

    /** Rectangle of the drawn image in view coordinates. */
    public RectF getImageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        // drawMatrix holds the last matrix built by applyMatrix.
        drawMatrix.mapRect(r);
        return r;
    }

    private void notifyZoom() {
        boolean zoomed = isZoomed();
        if (zoomed != wasZoomed) {
            wasZoomed = zoomed;
            if (zoomListener != null) {
                zoomListener.onZoomChanged(zoomed);
            }
        }
    }
}
