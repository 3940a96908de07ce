/*
 * Shows a help tip page and, for page 6 only, draws attention to two camera icons by pulsing them
 * in turn. onViewCreated builds one grow-and-shrink animation per icon and gives each a listener.
 * When one pulse ends, its listener schedules the other icon's pulse 3000 ms later, so the two
 * alternate indefinitely. The static accessors let those listener classes reach the views and
 * animations held in this fragment's fields.
 */
package unnamed;

import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cz.renrotix.securitycamera.monitor.AlertsActivity;


public class AlertsHelpFragment extends BaseTipFragment {
    private static final float ANIM_SCALE_FACTOR = 1.5f;
    private static final int ANIM_DURATION = 250;
    private static final int ANIM_DELAY = 3000;
    private ImageView videoCamView;
    private ImageView stillCamView;
    private ScaleAnimation videoCamAnimation;
    private ScaleAnimation stillCamAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // page comes from the base class; only page 6 has a layout here and every other page
        // returns no view, so the framework never calls onViewCreated for them.
        switch (page) {
            case 6: {
                // Outside AlertsActivity the column count defaults to 1, which selects the
                // single-column layout; two or more columns select the _2 layout.
                final int columnCount = mActivity instanceof AlertsActivity
                        ? ((AlertsActivity) mActivity).getGridColumnsCount() : 1;
                return inflater.inflate(
                        columnCount > 1
                                ? LayoutRes.fragment_tip_alerts_b_2
                                : LayoutRes.fragment_tip_alerts_b_1,
                        container, false
                );
            }
            default:
                return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // pads the view by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> applyWindowInsets(view, target, insets));
        // The listener returns true for every event, so all touches on the tip are consumed and
        // never reach views beneath it.
        view.setOnTouchListener(AlertsHelpFragment::consumeTouch);

        // Both ids must exist in the inflated layout: videoCamView is dereferenced below, and the
        // listeners dereference both views.
        stillCamView = view.findViewById(ViewIds.help_alerts_stillcam);
        videoCamView = view.findViewById(ViewIds.help_alerts_videocam);

        // Scales from 1x to 1.5x about the icon's centre; with 250 ms per pass and one reverse
        // repeat, each pulse grows and shrinks back over 500 ms.
        stillCamAnimation = new ScaleAnimation(
                1f, ANIM_SCALE_FACTOR, 1f, ANIM_SCALE_FACTOR,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        stillCamAnimation.setDuration(ANIM_DURATION);
        stillCamAnimation.setRepeatCount(1);
        stillCamAnimation.setRepeatMode(Animation.REVERSE);
        stillCamAnimation.setAnimationListener(new StillCamAnimationListener(this));

        videoCamAnimation = new ScaleAnimation(
                1f, ANIM_SCALE_FACTOR, 1f, ANIM_SCALE_FACTOR,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        videoCamAnimation.setDuration(ANIM_DURATION);
        videoCamAnimation.setRepeatCount(1);
        videoCamAnimation.setRepeatMode(Animation.REVERSE);
        videoCamAnimation.setAnimationListener(new VideoCamAnimationListener(this));

        prepareButtons(view);
        // Starts the loop with a video pulse after 3000 ms; its listener then queues the still
        // pulse, and so on.
        videoCamView.postDelayed(this::playVideoAnimation, ANIM_DELAY);
    }

    private static WindowInsetsCompat applyInsetPadding(View view, View child, WindowInsetsCompat insets) {
        // Pads the root by the system bars plus display cutout, e.g. a 24 px status bar gives top
        // padding 24; returning CONSUMED stops the insets reaching children, so they are not
        // padded again.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private static boolean isTouchConsumed(View v, MotionEvent event) {
        return true;
    }

    private void playVideoAnimation() {
        videoCamView.startAnimation(videoCamAnimation);
    }

    public static boolean consumeTouch(View v, MotionEvent event) {
        return isTouchConsumed(v, event);
    }

    public static void startVideoAnimation(AlertsHelpFragment fragment) {
        fragment.playVideoAnimation();
    }

    public static WindowInsetsCompat applyWindowInsets(View view, View v, WindowInsetsCompat insets) {
        return applyInsetPadding(view, v, insets);
    }

    public static ScaleAnimation getStillCamAnimation(AlertsHelpFragment fragment) {
        return fragment.stillCamAnimation;
    }

    public static ImageView getStillCamView(AlertsHelpFragment fragment) {
        return fragment.stillCamView;
    }

    public static ScaleAnimation getVideoCamAnimation(AlertsHelpFragment fragment) {
        return fragment.videoCamAnimation;
    }

    public static ImageView getVideoCamView(AlertsHelpFragment fragment) {
        return fragment.videoCamView;
    }
}
