/*
 * A CardView that inflates a row with start and stop time labels and a trash icon. Taps on these
 * three children go to a single ItemClickListener, tagged with an ItemAction. setData, setStart
 * and setStop update the labels by formatting integers through CameraUtils.formatTimeShortHm.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class SchedulerTimeView extends CardView {

    /**
     * Tells the listener which of the three children was tapped.
     */
    public enum ItemAction {
        START, STOP, TRASH
    }

    /**
     * This stays null until setOnClickListener is called. Until then, taps on the children are
     * ignored.
     */
    private ItemClickListener clickListener;
    private TextView startView;
    private TextView stopView;

    public SchedulerTimeView(Context context) {
        // Passing null attributes matches the two-argument constructor with no XML attributes.
        super(context, null);
        initView(context);
    }

    public SchedulerTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public SchedulerTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Every constructor calls initView, so startView and stopView are non-null once
        // construction finishes. The layout is inflated without a root and attached afterwards by
        // addView.
        View view = View.inflate(getContext(), LayoutRes.row_scheduler_time, null);

        startView = view.findViewById(ViewIds.scheduler_time_start);
        startView.setOnClickListener(dummy -> notifyStart(dummy));
        stopView = view.findViewById(ViewIds.scheduler_time_stop);
        stopView.setOnClickListener(dummy -> notifyStop(dummy));
        ImageView trash = view.findViewById(ViewIds.scheduler_time_trash);
        trash.setOnClickListener(dummy -> notifyTrash(dummy));

        // Both labels show the formatting of 0 until setData or the individual setters are called.
        startView.setText(CameraUtils.formatTimeShortHm(0));
        stopView.setText(CameraUtils.formatTimeShortHm(0));

        addView(view);
    }

    private void notifyStart(View v) {
        if (clickListener != null) {
            clickListener.onItemClicked(this, ItemAction.START);
        }
    }

    private void notifyStop(View v) {
        if (clickListener != null) {
            clickListener.onItemClicked(this, ItemAction.STOP);
        }
    }

    private void notifyTrash(View v) {
        if (clickListener != null) {
            clickListener.onItemClicked(this, ItemAction.TRASH);
        }
    }

    /**
     * Both labels are reformatted, start first and then stop.
     */
    public void setData(int start, int stop) {
        setStart(start);
        setStop(stop);
    }

    /**
     * This overload takes an ItemClickListener and is separate from View's own click listener.
     * Each call replaces the previous listener, and passing null turns notifications off.
     */
    public void setOnClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setStart(int start) {
        startView.setText(CameraUtils.formatTimeShortHm(start));
    }

    public void setStop(int stop) {
        stopView.setText(CameraUtils.formatTimeShortHm(stop));
    }
}
