/*
 * Shows a waiting screen whose progress bar fills linearly until a deadline, then opens
 * MonitorActivity in a fresh task. The deadline is 3 seconds after creation if preferences record
 * an interstitial ad started less than 5 seconds ago, and otherwise the configured punish delay.
 * Deadline, progress and dummy text are saved in the instance state bundle, so a recreated
 * activity resumes rather than restarts. A handler reruns changeDummyText every 100 ms, and a back
 * press stops both loops and finishes without opening the monitor.
 */
package cz.renrotix.securitycamera.monitor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import unnamed.AppConfig;
import unnamed.CameraUtils;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import androidx.activity.EdgeToEdge;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import androidx.activity.OnBackPressedCallback;
import unnamed.PreferencesProvider;
import unnamed.ViewIds;
import androidx.core.view.WindowInsetsCompat;

public class DelayActivity extends LocalizedActivity {

    private final String ACTIVITY_FINISH_TIME = "activityFinishTime";
    private final String CURRENT_PROGRESS = "currentProgress";
    private final String CURRENT_DUMMY_TEXT = "currentDummyText";

    private long finishTime;
    private Handler handler;
    private TextView dummyTextView;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimation;

    private final int DUMMY_TEXT_LENGTH = 20;
    private final int DUMMY_TEXT_CHANGE_MAX = 5;
    private final int DUMMY_TEXT_PERIOD = 100;

    private final Animator.AnimatorListener progressAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            onProgressEnded();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_delay);
        final var window = getWindow();
        CameraUtils.setSystemBarsLightText(window, true);

        // Handling window insets
        var rootView = findViewById(ViewIds.splash_container);
        // The listener pads the root view by the system bar and display cutout insets, so content
        // stays clear of them in edge-to-edge mode.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(rootView, v, insets));

        long nowMs = System.currentTimeMillis();

        dummyTextView = (TextView) findViewById(ViewIds.splash_dummy_text);
        progressBar = (ProgressBar) findViewById(ViewIds.splash_progress);
        progressBar.setMax(100);

        if (savedInstanceState == null){
            // Activity started without restored state
            dummyTextView.setText(generateRandomString(DUMMY_TEXT_LENGTH));

            SharedPreferences prefs = PreferencesProvider.getPreferences(getApplicationContext());
            // A missing record reads as 0, which makes the age huge and selects the long delay; a
            // timestamp later than now gives a negative age and so the short delay.
            long adStartedMs = prefs.getLong("interstitialAdStarted", 0);
            long adStartedAgoMs = System.currentTimeMillis() - adStartedMs;

            if (adStartedAgoMs < 5000){
                // Interstitial ad started recently, keep 3 second delay
                finishTime = nowMs + 3000;
            } else {
                // Otherwise make a long delay
                finishTime = nowMs + AppConfig.getInstance().INTERSTITIAL_PUNISH_DELAY();
            }
            progressBar.setProgress(0);
        } else {
            dummyTextView.setText(savedInstanceState.getString(CURRENT_DUMMY_TEXT));
            // If the key is missing, the deadline becomes 3 seconds from now.
            finishTime = savedInstanceState.getLong(ACTIVITY_FINISH_TIME, System.currentTimeMillis() + 3000);
            progressBar.setProgress(savedInstanceState.getInt(CURRENT_PROGRESS, 0));
        }

        // Make an animation for loading progress
        progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
        // On restore the remaining time is measured from this creation, so the bar finishes at the
        // original deadline; a deadline already past gives a zero duration.
        progressAnimation.setDuration(Math.max(0, finishTime - nowMs));
        // A linear interpolator keeps the bar's fill proportional to the elapsed time.
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                onProgressEnded();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // With a zero duration the animation ends almost at once, which immediately opens the
        // monitor.
        progressAnimation.start();

        var loadingCircle = (ImageView) findViewById(ViewIds.splash_loading_circle);

        // The two axes pulse at different periods (1350 ms and 870 ms), so the circle's width and
        // height drift out of step instead of scaling uniformly.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(loadingCircle, "scaleX", 0.97f, 1.03f);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleX.setDuration(1350);
        scaleX.start();

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(loadingCircle, "scaleY", 0.97f, 1.03f);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setDuration(870);
        scaleY.start();

        // Animation of dummy symbols
        handler = new Handler();
        // Only the first run is posted here; each run of changeDummyText posts the next one.
        handler.postDelayed(this::changeDummyText, DUMMY_TEXT_PERIOD);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                // Stop the dummy text updates
                handler.removeCallbacksAndMessages(null);
                // Stop the progress animation
                getProgressAnimation().removeAllListeners();
                // Listeners are removed before cancelling because cancel() also fires
                // onAnimationEnd, which would otherwise open the monitor after the user backed
                // out.
                getProgressAnimation().cancel();
                // And finish immediately
                finish();
            }
        });
    }

    public static WindowInsetsCompat applyWindowInsets(View rootView, View v, WindowInsetsCompat windowInsets) {
        return applyPadding(rootView, v, windowInsets);
    }

    private static WindowInsetsCompat applyPadding(View rootView, View v, WindowInsetsCompat windowInsets) {
        // Insets of the system bars and the display cutout
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        rootView.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returning CONSUMED keeps the insets from being passed on to child views, since the root
        // padding already handles them.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Replaces a random run of 1 to 5 characters that ends at an index sliding from 5 to 20 as
     * progress goes from 0 to 100, so the churn moves across the text as loading advances.
     */
    private void changeDummyText(){
        try {
            int changeLength = new Random().nextInt(DUMMY_TEXT_CHANGE_MAX) + 1;
            float progressCoef = progressBar.getProgress() / 100f;
            int dummyTextRange = DUMMY_TEXT_LENGTH - DUMMY_TEXT_CHANGE_MAX + 1;
            int changeStartIndex = (int) (progressCoef * dummyTextRange) + DUMMY_TEXT_CHANGE_MAX;
            // With range 16, progress 0 gives index 5, progress 50 gives 8 + 5 = 13, and progress
            // 100 gives 21, which is pulled back to 20, the text length.
            if (changeStartIndex == DUMMY_TEXT_LENGTH + 1) changeStartIndex--;

            String currentString = dummyTextView.getText().toString();
            // The replaced run has the same length as the removed one, so the text stays 20
            // characters; because the index is at least 5 and the run at most 5 characters long,
            // the first substring never starts below 0.
            String substituteString = currentString.substring(0, changeStartIndex - changeLength) + generateRandomString(changeLength) + currentString.substring(changeStartIndex);
            dummyTextView.setText(substituteString);
        } catch (Exception e) {
            // A failure, such as restored text shorter than the computed index, is only logged,
            // and the loop still reschedules below.
            Log2.rootTree.e("Error when constructing dummy text: %s", e.getMessage());
        }

        // Reschedule
        handler.postDelayed(this::changeDummyText, DUMMY_TEXT_PERIOD);
    }

    private void startMonitorActivity(){
        // Pending dummy-text runs are cleared before leaving so none run on this finishing
        // activity.
        handler.removeCallbacksAndMessages(null);
        Intent i = new Intent(this, MonitorActivity.class);
        // NEW_TASK together with CLEAR_TASK leaves MonitorActivity alone in a new task, so going
        // back from it does not return to this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private ObjectAnimator getProgressAnimation(){
        return progressAnimation;
    }

    private void onProgressEnded(){
        startMonitorActivity();
    }

    /**
     * Builds a string of the given length from CameraUtils.ALPHABET_LOWER_STRING plus the digits,
     * with each character picked uniformly and independently.
     */
    private String generateRandomString(int stringLength){
        String randomNumbers = "0123456789";
        String allCharacters = CameraUtils.ALPHABET_LOWER_STRING + randomNumbers;
        Random random = new Random();
        StringBuilder sb = new StringBuilder(stringLength);
        for (int i = 0; i < stringLength; i++) {
            sb.append(allCharacters.charAt(random.nextInt(allCharacters.length())));
        }
        return sb.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // The absolute deadline is stored instead of the remaining time, so time spent during
        // recreation counts toward the wait.
        savedInstanceState.putLong(ACTIVITY_FINISH_TIME, finishTime);
        savedInstanceState.putInt(CURRENT_PROGRESS, progressBar.getProgress());
        savedInstanceState.putString(CURRENT_DUMMY_TEXT, (String) dummyTextView.getText());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Clears the self-rescheduling dummy-text loop; without this it would keep running after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
