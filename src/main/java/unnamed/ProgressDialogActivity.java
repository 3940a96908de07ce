/*
 * Activity base that shows a centred indeterminate progress bar and keeps it visible at least 750
 * ms once shown. hideProgressDelayed and finishWithResult post a DelayedRunnable on the shared
 * handler, delayed by whatever remains of that window. Calling showProgress while the bar is
 * visible cancels those pending runnables instead of restarting the window. onCreate must run
 * before the other methods, since it creates progressDialog.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ProgressDialogActivity extends ActivityBase {
  public final Handler handler = new Handler();
  public long lastShownMillis = 0;
  public IndeterminateProgressBar progressDialog;
  
  @Override
  public final void hideProgressDelayed() {
    Runnable runnable =
        new DelayedRunnable(this, 0);
    // Shown 300 ms ago gives a 450 ms delay; shown 2 s ago gives max(-1250, 0) = 0.
    long timeSinceShownMillis = System.currentTimeMillis() - lastShownMillis;
    handler.postDelayed(runnable, Math.max(750L - timeSinceShownMillis, 0));
  }
  
  @Override
  public final void showProgress(int progressStyle) {
    if (progressDialog.getVisibility() == View.VISIBLE) {
      // Removes every pending callback on this handler, including a queued hide or finish, and
      // leaves lastShownMillis unchanged.
      handler.removeCallbacksAndMessages(null);
      if (true) return;
    }
    lastShownMillis = System.currentTimeMillis();
    progressDialog.setVisibility(View.VISIBLE);
  } 
  
  @Override
  public final void finishWithResult(Intent result, int status) {
    // The result is set at once; only the posted runnable waits for the remaining display time.
    setResult(status, result);
    Runnable runnable =
        new DelayedRunnable(this, 1);
    long timeSinceShownMillis = System.currentTimeMillis() - lastShownMillis;
    handler.postDelayed(runnable, Math.max(750L - timeSinceShownMillis, 0));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131492981);
    progressDialog = new IndeterminateProgressBar(new ContextThemeWrapper(this,
        getActivityConfig().themeId));
    progressDialog.setIndeterminate(true);
    progressDialog.setVisibility(View.GONE);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    // The bar is added to this FrameLayout at wrap-content size with centre gravity, starting
    // hidden.
    FrameLayout container = (FrameLayout) findViewById(2131296816);
    container.addView(progressDialog, params);
  }
}
