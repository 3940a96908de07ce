/*
 * Wraps one child view and turns it by 0, 90, 180 or 270 degrees. Measuring hands the child the
 * parent's constraints swapped for a quarter turn. Layout places an unrotated box of the child's
 * size at the centre, and the rotation property then turns it about its own centre to fill the
 * parent. Only the first child is measured, laid out and rotated.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.Styleables;

/**
 * Layout that shows its single child turned by a multiple of 90 degrees (attribute "angle"),
 * measuring it with width and height swapped for 90 and 270, touches reach the child through
 * its rotation.
 */
public class RotateLayout extends ViewGroup {

    /**
     * Always 0, 90, 180 or 270 after normalize.
     */
    private int angle;

    public RotateLayout(Context context) {
        this(context, null);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.RotateLayout);
            // Without attributes, or without an angle attribute, the angle stays 0.
            angle = normalize(a.getInt(Styleables.RotateLayout_angle, 0));
            a.recycle();
        }
        setWillNotDraw(false);
    }

    private static int normalize(int degrees) {
        // Brings any int into 0..359 and rounds it down to a quarter turn: -90 gives 270, 135
        // gives 90, and 450 gives 90.
        int a = ((degrees % 360) + 360) % 360;
        return (a / 90) * 90;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int degrees) {
        int a = normalize(degrees);
        if (a != angle) {
            angle = a;
            // Swapping width and height needs a new measure, so a layout is requested as well as a
            // redraw.
            requestLayout();
            invalidate();
        }
    }

    private View getChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean isSwapped() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChild();
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (isSwapped()) {
            // For 90 or 270 the child gets the height spec as its width limit and the width spec
            // as its height limit. The parent then reports the child's height as its own width.
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthMeasureSpec),
                    resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChild();
        if (child == null) {
            return;
        }
        int w = r - l;
        int h = b - t;
        int cw = isSwapped() ? h : w;
        int ch = isSwapped() ? w : h;
        // If the parent's final size differs from what measuring produced, the child is measured
        // again to exactly the swapped box.
        if (child.getMeasuredWidth() != cw || child.getMeasuredHeight() != ch) {
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        }
        // Worked example, a 300 x 500 parent at 90 degrees: the child box is 500 x 300 at left
        // -100 and top 100. Its centre (150, 250) matches the parent's centre, so after the turn
        // it covers 300 x 500 exactly.
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        child.layout(left, top, left + cw, top + ch);
        child.setPivotX(cw / 2f);
        child.setPivotY(ch / 2f);
        child.setRotation(angle);
    }
}
