/*
 * LinearLayout that lets an outside View.OnTouchListener decide whether to intercept touch events
 * before its children get them.
 */
package cz.renrotix.securitycamera.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout {

    public TouchLinearLayout(Context context) {
        super(context);
    }

    public TouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private View.OnTouchListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no listener nothing is intercepted; when the listener returns true, the framework
        // takes the gesture from the children and sends the rest of it to this layout's own
        // onTouchEvent.
        return listener != null && listener.onTouch(this, ev);
    }

    public void setOnInterceptTouchListener(View.OnTouchListener l) {
        this.listener = l;
    }
}
