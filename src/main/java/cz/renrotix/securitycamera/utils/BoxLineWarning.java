/*
 * Builds a one-line warning box from a layout: a warning text, an underlined text button and a
 * close cross. The caller can show or hide the button and the cross, and can give each of the
 * three views its own click listener. The child views are looked up once, at construction, so
 * every setter below relies on the layout providing those ids.
 */
package cz.renrotix.securitycamera.utils;

import unnamed.LayoutRes;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.ViewIds;

/**
 * Box with a warning text, an underlined button and a close cross.
 */
public class BoxLineWarning extends RelativeLayout {

    private TextView textView;
    private TextView buttonView;
    private ImageView crossView;

    public BoxLineWarning(Context context) {
        super(context);
        initView(context);
    }

    public BoxLineWarning(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated views directly to this RelativeLayout,
        // which is why the lookups below find them inside it.
        View rootView = inflate(context, LayoutRes.box_line_warning, this);
        textView = rootView.findViewById(ViewIds.line_warning_text);
        buttonView = rootView.findViewById(ViewIds.line_warning_button);
        // Here we set underline text for textview (button) using paint flags
        buttonView.setPaintFlags(buttonView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        crossView = rootView.findViewById(ViewIds.line_warning_cross);
    }

    public void setButton(String text) {
        // A null title hides the button with GONE, so it takes no space; any other value shows the
        // button with that text.
        if (text == null) {
            buttonView.setVisibility(GONE);
        } else {
            buttonView.setText(text);
            buttonView.setVisibility(VISIBLE);
        }
    }

    public void setCloseable(boolean closable) {
        crossView.setVisibility(closable ? VISIBLE : GONE);
    }

    public void setOnButtonListener(OnClickListener onClickListener) {
        buttonView.setOnClickListener(onClickListener);
    }

    public void setOnCloseListener(OnClickListener onClickListener) {
        crossView.setOnClickListener(onClickListener);
    }

    public void setOnOpenListener(OnClickListener onClickListener) {
        // This listener fires only for taps on the warning text itself, not for taps on the button
        // or the cross.
        textView.setOnClickListener(onClickListener);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
