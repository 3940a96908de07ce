/*
 * Inflates a status row with an icon, two body texts and an optional button, then configures it
 * once from XML attributes. Those attributes set the background tint, the box style, which texts
 * are bold, the initial texts and the button title. Box style picks the icon: 0 and 1 an error
 * icon, with 0 also colouring the first text; 2 an info icon; any other value hides the icon.
 * After construction the public setters replace texts, accepting plain or HTML strings, and a null
 * second text or button title hides that view. Button clicks pass through onButtonClicked to
 * whichever listener is current at the time.
 */
package cz.renrotix.securitycamera.utils;

import unnamed.LayoutRes;
import unnamed.ResourceIds3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;
import unnamed.CameraUtils;
import unnamed.DrawableIds;
import cz.renrotix.securitycamera.R;
import unnamed.ViewIds;

/**
 *  Camera status info box with an icon, body texts and an optional button.
*/

public class CamStatusInfo extends ConstraintLayout {

    private ImageView icon;
    private TextView bodyTextView1;
    private TextView bodyTextView2;
    private TextView btnView;
    /**
     * Kept apart from the button's own listener, which always calls onButtonClicked; while this is
     * null, clicks do nothing.
     */
    private OnClickListener btnClickListener;

    public CamStatusInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Lets other code run the same path as a real button click, including the null-listener check.
     */
    public static void forwardButtonClick(CamStatusInfo inst, View v) {
        inst.onButtonClicked(v);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, LayoutRes.row_cam_status_info, this);

        // Reads the custom attributes declared for CamStatusInfo; any value missing from the XML
        // falls back to the default given in its getter below.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CamStatusInfo, 0, 0);

        String text;
        String text2;
        String btnTitle;
        int bckColor;
        int bodyTextBold;
        int boxStyle;

        try {
            text = a.getString(R.styleable.CamStatusInfo_statusInfoBodyText);
            text2 = a.getString(R.styleable.CamStatusInfo_statusInfoBodyText2);
            btnTitle = a.getString(R.styleable.CamStatusInfo_statusInfoButtonText);
            bckColor = a.getColor(R.styleable.CamStatusInfo_statusInfoBckColor, ContextCompat.getColor(context, ResourceIds3.camStatusWarnBck));
            // Bold codes as used below: -1 (unset) bolds the first text only when an icon is
            // shown, 1 bolds the first text, 2 the second, and 3 both. boxStyle defaults to 2, the
            // info style.
            bodyTextBold = a.getInt(R.styleable.CamStatusInfo_statusInfoBodyTextBold, -1);
            boxStyle  = a.getInt(R.styleable.CamStatusInfo_statusInfoBoxStyle, 2);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws; the values
            // already copied out stay usable.
            a.recycle();
        }

        View bckView = this.findViewById(ViewIds.row_cam_info_bck);
        icon = this.findViewById(ViewIds.row_cam_info_icon);
        bodyTextView1 = this.findViewById(ViewIds.row_cam_info_text1);
        bodyTextView2 = this.findViewById(ViewIds.row_cam_info_text2);
        btnView = this.findViewById(ViewIds.row_cam_info_btn);

        if (bckView != null && bckView.getBackground() != null) {
            // SRC_IN keeps the drawable's shape and fills it entirely with bckColor. This is
            // skipped if the layout has no background view or that view has no drawable.
            bckView.getBackground().setColorFilter(bckColor, PorterDuff.Mode.SRC_IN);
        }

        switch (boxStyle) {
            case 0:
                icon.setImageResource(DrawableIds.ic_error_outline_red);
                bodyTextView1.setTextColor(ContextCompat.getColor(context, ResourceIds3.camStatusWarnText));
                if(bodyTextBold==-1 || bodyTextBold==1 || bodyTextBold==3) {
                    bodyTextView1.setTypeface(null, Typeface.BOLD);
                }
                break;
            case 1:
                icon.setImageResource(DrawableIds.ic_error_outline_red);
                if(bodyTextBold==-1 || bodyTextBold==1 || bodyTextBold==3) {
                    bodyTextView1.setTypeface(null, Typeface.BOLD);
                }
                break;
            case 2:
                icon.setImageResource(DrawableIds.ic_info_outline_green);
                if(bodyTextBold==-1 || bodyTextBold==1 || bodyTextBold==3) {
                    bodyTextView1.setTypeface(null, Typeface.BOLD);
                }
                break;
            // Covers any style other than 0 to 2. With no icon shown, an unset bold code (-1)
            // leaves the first text regular.
            default:
                icon.setVisibility(GONE);
                if(bodyTextBold==1 || bodyTextBold==3) {
                    bodyTextView1.setTypeface(null, Typeface.BOLD);
                }
        }
        // Applies whatever the box style. For example, bold code 3 with style 0 makes both texts
        // bold.
        if(bodyTextBold==2 || bodyTextBold==3) {
            bodyTextView2.setTypeface(null, Typeface.BOLD);
        }

        // The XML values go through the same setters used at runtime, so a missing second text or
        // button title hides that view.
        setBodyTextOrHtml(text);
        setBodyTextOrHtml2(text2);
        setButton(btnTitle);
    }

    private void onButtonClicked(View v) {
        if(btnClickListener != null) {
            btnClickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Whatever the superclass decides, false is returned, so this layout never consumes the
        // touch and the event goes back up to the parent.
        super.onTouchEvent(ev);
        return false;
    }

    public void setBodyText(CharSequence text) {
        bodyTextView1.setText(text);
    }

    public void setBodyText2(CharSequence text) {
        if(text==null) {
            bodyTextView2.setVisibility(GONE);
        } else {
            bodyTextView2.setText(text);
            bodyTextView2.setVisibility(VISIBLE);
        }
    }

    public void setBodyText2OnClickListener(OnClickListener listener) {
        bodyTextView2.setOnClickListener(listener);
    }

    /**
     * Neither this nor setHtmlBodyText hides the first text view; only the second text and the
     * button have hide-on-null branches.
     */
    public void setBodyTextOrHtml(String text) {
        if(CameraUtils.isHtml(text)) {
            setHtmlBodyText(text);
        } else  {
            setBodyText(text);
        }
    }

    public void setBodyTextOrHtml2(String text) {
        if(text==null) {
            bodyTextView2.setVisibility(GONE);
        } else  {
            if(CameraUtils.isHtml(text)) {
                bodyTextView2.setText(CameraUtils.textFromHtml(text));
            } else  {
                bodyTextView2.setText(text);
            }
            bodyTextView2.setVisibility(VISIBLE);
        }
    }

    public void setButton(CharSequence text) {
        if(text==null) {
            btnView.setVisibility(GONE);
        } else  {
            btnView.setText(text);
            // The lambda calls onButtonClicked rather than installing btnClickListener directly,
            // so a listener set later still takes effect.
            btnView.setOnClickListener(v -> onButtonClicked(v));
            btnView.setVisibility(VISIBLE);
        }
    }

    public void setHtmlBodyText(String htmlText) {
        bodyTextView1.setText(CameraUtils.textFromHtml(htmlText));
    }

    public void setHtmlBodyText2(String htmlText) {
        if(htmlText==null) {
            bodyTextView2.setVisibility(GONE);
        } else {
            bodyTextView2.setText(CameraUtils.textFromHtml(htmlText));
            bodyTextView2.setVisibility(VISIBLE);
        }
    }

    public void setOnBtnClickListener(OnClickListener onBtnClickListener) {
        this.btnClickListener = onBtnClickListener;
    }
}
