/*
 * Shows a centered indeterminate progress bar over a container view. It holds the bar visible for
 * a minimum time, and it cancels pending hides when the bar is shown again.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

public class ProgressFragment extends BaseFragment {
    public final Handler handler = new Handler();
    public FrameLayout container;
    public IndeterminateProgressBar progressBar;
    /**
     * Time the bar last became visible; stays 0 until the first show, so a hide before any show
     * runs with no delay.
     */
    public long shownAtMillis = 0L;

    // Keeps the progress bar visible for at least 750 ms before hiding it.
    @Override
    public final void hideProgress() {
        // If shown at t and hidden 300 ms later, the delay is 450 ms; after 1000 ms the negative
        // result is clamped to 0.
        this.handler.postDelayed(new DispatchRunnable3(this, 25), Math.max(shownAtMillis + 750 - System.currentTimeMillis(), 0L));
    }

    @Override
    public final void showProgress(int i) {
        if (progressBar.getVisibility() == 0) {
            // Already visible: clears every pending callback on this handler, including a
            // scheduled hide, so the bar stays up and its original show time is kept.
            handler.removeCallbacksAndMessages(null);
        } else {
            shownAtMillis = System.currentTimeMillis();
            progressBar.setVisibility(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        progressBar = new IndeterminateProgressBar(new ContextThemeWrapper(getContext(), host.getParams().themeId));
        progressBar.setIndeterminate(true);
        // Starts GONE, so the first showProgress records the show time.
        progressBar.setVisibility(8);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams2.gravity = 17;
        container = (FrameLayout) view.findViewById(2131296816);
        container.addView(progressBar, layoutParams2);
    }
}
