/*
 * RelativeLayout that hands each intercept decision to an OnInterceptTouchListener, so its owner
 * can take touch gestures away from the children.
 */
package cz.renrotix.securitycamera.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import unnamed.OnInterceptTouchListener;

public class TouchRelativeLayout extends RelativeLayout {

    private OnInterceptTouchListener listener;

    public TouchRelativeLayout(Context context) {
        super(context);
    }

    public TouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no listener nothing is intercepted; a true result makes the framework cancel the
        // gesture for the children and deliver the rest of it to this layout instead.
        return listener != null && listener.OnInterceptTouch(ev);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        this.listener = listener;
    }
}
