/*
 * Compound view that shows one of the Mode states as a message line, with an optional progress bar
 * and an optional second line. Callers switch states with setMode, which redraws the views unless
 * that mode is already showing. TURNING_ON runs a progress animation that switches to the
 * cannot-turn-on state when it reaches its timeout. A tap on the second line opens the help URL
 * stored by showLine2, or else calls the listener given to setOnLine2ClickListener. The Bundle
 * passed with a mode is kept and returned by getData.
 */
package cz.renrotix.securitycamera.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import unnamed.AppConfig;
import unnamed.LayoutRes;
import unnamed.Log2;
import unnamed.PermissionUtils;
import unnamed.StringResources;
import unnamed.ViewIds;

public class BoxCameraOff extends ConstraintLayout {
    public enum Mode { GONE, OFFLINE, OFF, TURNING_ON, CANNOT_ON, IMAGE_SENSOR, LOW_MEMORY_TAKE_PICTURES,
        APP_NOT_ON_DISPLAY, APP_TERMINATED, NO_ESSENTIAL_PERMISSIONS, OLD_VERSION, UPDATE_AVAILABLE}

    private View mainLayout;
    private TextView line1View;
    private TextView line2View;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimation;
    /**
     * Mode currently drawn; it is null until initView sets OFF, and most setMode branches compare
     * against it to skip redrawing.
     */
    private Mode showingMode;
    private View.OnClickListener line2ClickListener;
    /**
     * Set only by showLine2; when non-null it takes precedence over line2ClickListener for taps on
     * the second line.
     */
    private String line2UriString;
    /**
     * Replaced on every setMode call, even when the mode is already showing or its required keys
     * are missing.
     */
    private Bundle data;

    public BoxCameraOff(Context context) {
        super(context);
        initView();
    }

    public BoxCameraOff(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BoxCameraOff(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // With this view as root, the returned view is this box itself, so mainLayout visibility
        // shows or hides the whole box.
        mainLayout = inflate(getContext(), LayoutRes.box_monitor_camera_off, this);
        line1View = mainLayout.findViewById(ViewIds.box_camera_off_line1);
        progressBar = mainLayout.findViewById(ViewIds.box_camera_off_progress);
        line2View = mainLayout.findViewById(ViewIds.box_camera_off_line2);
        // The URL wins over the listener; of the modes that show the second line, only
        // UPDATE_AVAILABLE stores a null URL, so its close text is the case that reaches the
        // listener.
        line2View.setOnClickListener(v -> {
            if (line2UriString != null) {
                openUrl(line2UriString);
            } else if (line2ClickListener != null) {
                line2ClickListener.onClick(v);
            }
        });
        // Starting in OFF gives the box a defined state; showingMode is still null here, so the
        // OFF branch draws its views.
        setMode(Mode.OFF);
    }

    private void onProgressAnimationFinish() {
        showCannotTurnOn();
    }

    private void openUrl(String uri) {
        // The application context is not an activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        // Resolving first skips the start when no app handles the URI, and any other failure is
        // only logged.
        Context context = getContext().getApplicationContext();
        if (context != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(i);
                }
            } catch (Throwable t) {
                Log2.rootTree.e("Cannot start default app for uri: %s", t.getMessage());
                return;
            }
        }
    }

    /**
     * Shared by the CANNOT_ON mode and the turning-on timeout; it does nothing when that state is
     * already shown.
     */
    private void showCannotTurnOn() {
        Mode m = Mode.CANNOT_ON;
        if (showingMode == m) {
            // already shown, do nothing
            return;
        }
        showingMode = m;
        line1View.setText(StringResources.mon_cam_off_box_cannot_on);
        line1View.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        showLine2(StringResources.mon_cam_off_box_help, false, "https://vendor.example/help/camera-cannot-turn-on.html");
        mainLayout.setVisibility(VISIBLE);
    }

    /**
     * The underline bit is set or cleared explicitly because the same TextView is reused across
     * modes with different styles.
     */
    private void showLine2(@StringRes int resource, boolean doUnderline, String uri) {
        line2View.setText(resource);
        if (doUnderline) {
            line2View.setPaintFlags(line2View.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            line2View.setPaintFlags(line2View.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
        }
        line2View.setVisibility(VISIBLE);
        line2UriString = uri;
    }

    /**
     * Returns the same value as getMode.
     */
    public Mode getCurrentMode() {
        return showingMode;
    }

    public Bundle getData() {
        return data;
    }

    public Mode getMode() {
        return showingMode;
    }

    public void setMode(Mode newMode) {
        setMode(newMode, null);
    }

    /**
     * Switches the box to newMode and stores newData; most branches return early when the mode is
     * already showing.
     */
    public void setMode(Mode newMode, @Nullable Bundle newData) {
        // Listeners are removed before cancel because ObjectAnimator.cancel also reports
        // onAnimationEnd, which would otherwise switch the box to CANNOT_ON.
        if (progressAnimation != null) {
            progressAnimation.removeAllListeners();
            progressAnimation.cancel();
            progressAnimation = null;
        }
        data = newData;
        switch (newMode) {
            // GONE hides the whole box and records the mode even if the box is already hidden.
            case GONE:
                showingMode = newMode;
                mainLayout.setVisibility(GONE);
                break;

            case OFF:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                // show info about turned off camera
                line1View.setText(StringResources.mon_cam_off_box_off);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                line2View.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);
                break;

            case TURNING_ON:
                // TURNING_ON restarts from zero on each call, with the configured monitor timeout
                // as its full duration.
                setModeTurningOn(System.currentTimeMillis(), AppConfig.getInstance().MONITOR_TIMEOUT_SETTING());
                break;

            case CANNOT_ON:
                showCannotTurnOn();
                break;

            case OFFLINE:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(StringResources.mon_cam_off_box_offline);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                showLine2(StringResources.mon_cam_off_box_help, true, "https://vendor.example/help/camera-offline.html");
                mainLayout.setVisibility(VISIBLE);
                break;

            case IMAGE_SENSOR:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(StringResources.mon_cant_open_cam);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                showLine2(StringResources.mon_cam_off_box_help, false, "https://vendor.example/help/camera-cannot-access-sensor.html");
                mainLayout.setVisibility(VISIBLE);
                break;

            case LOW_MEMORY_TAKE_PICTURES:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(StringResources.mon_cam_off_box_low_mem);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                showLine2(StringResources.mon_cam_off_box_help, false, "https://vendor.example/help/low-memory-taking-pict.html");
                mainLayout.setVisibility(VISIBLE);
                break;

            case APP_NOT_ON_DISPLAY:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(StringResources.mon_cam_off_box_app_stopped);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                showLine2(StringResources.mon_cam_off_box_help, false, "https://vendor.example/help/camera-operation-mode.html");
                mainLayout.setVisibility(VISIBLE);
                break;

            case APP_TERMINATED:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(StringResources.mon_cam_off_box_app_terminated);
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                line2View.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);
                break;

            case OLD_VERSION:
                if (showingMode == newMode) {
                    // already shown, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(getContext().getString(StringResources.mon_cam_off_box_old_version));
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                line2View.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);
                break;

            case UPDATE_AVAILABLE:
                // Both version strings are needed for the message; without them neither the mode
                // nor the views change.
                if (showingMode == newMode || newData == null || !newData.containsKey("cameraAppVersion") || !newData.containsKey("availableAppVersion")) {
                    // already shown or data missing, do nothing
                    break;
                }
                showingMode = newMode;
                line1View.setText(getContext().getString(StringResources.mon_cam_off_box_update, newData.getString("availableAppVersion"), newData.getString("cameraAppVersion")));
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                // The second line reads close and carries no URL, so a tap goes to
                // line2ClickListener.
                showLine2(StringResources.close, true, null);
                mainLayout.setVisibility(VISIBLE);
                break;

            case NO_ESSENTIAL_PERMISSIONS:
                // The missing permissions arrive as one int code under permissionMissing, which
                // PermissionUtils turns into names for the message.
                if (showingMode == newMode || newData == null || !newData.containsKey("permissionMissing")) {
                    // already shown or data missing, do nothing
                    break;
                }
                showingMode = newMode;
                List<String> allMissing = PermissionUtils.getAllMissingCameraPermissionsFromCode(newData.getInt("permissionMissing"));
                line1View.setText(getContext().getString(StringResources.mon_cam_off_box_missing_perms, PermissionUtils.getMissingEssentialPermissionsText(getContext(), allMissing)));
                line1View.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                line2View.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);
                break;

            default:
                showingMode = newMode;
                break;
        }
    }

    /**
     * Shows the turning-on state with the bar placed at the time already spent since
     * startTimeMillis; for example, a start 4000 ms ago with a 10000 ms timeout sets progress to
     * 4000 of 10000 and animates to the end over the remaining 6000 ms.
     */
    public void setModeTurningOn(long startTimeMillis, int timeoutMillis) {
        if (progressAnimation != null) {
            progressAnimation.cancel();
        }
        long timePassed = System.currentTimeMillis() - startTimeMillis;
        // Past the timeout (say 12000 ms of 10000), no animation runs and the box goes straight to
        // the cannot-turn-on state.
        if (timePassed > timeoutMillis) {
            onProgressAnimationFinish();
            return;
        }

        // Views are reset only when entering the mode, so a repeated call just repositions the bar
        // and restarts the animation.
        if (showingMode != Mode.TURNING_ON) {
            showingMode = Mode.TURNING_ON;
            line1View.setText(StringResources.mon_cam_off_box_turning_on);
            line1View.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            line2View.setVisibility(GONE);
            mainLayout.setVisibility(VISIBLE);
        }
        progressBar.setMax(timeoutMillis);
        progressBar.setProgress((int)timePassed);
        // Animates the progress property linearly from the current value up to max, so the bar
        // fills exactly when the timeout is reached.
        progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
        progressAnimation.setDuration(timeoutMillis - timePassed);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.addListener(progressAnimationListener);
        progressAnimation.start();
    }

    /**
     * Used only when no URL is stored for the second line.
     */
    public void setOnLine2ClickListener(@Nullable View.OnClickListener listener) {
        line2ClickListener = listener;
    }

    /**
     * Only the end event acts, moving the box to the cannot-turn-on state.
     */
    private final Animator.AnimatorListener progressAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            onProgressAnimationFinish();
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // do nothing
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // do nothing
        }
    };

}
