/*
 * Seek bar that gives small ranges finer touch movement. When the requested maximum is below 99,
 * it runs internally on 0 to 99 and scales progress back to the requested range, so callers read
 * and set values through the smooth methods and listener. It registers itself as the platform
 * change listener and forwards events to a SmoothSeekBarListener, dropping user moves that leave
 * the scaled value unchanged. Releasing the thumb snaps it to the internal position of the scaled
 * value.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import unnamed.SmoothSeekBarListener;

public class SmoothSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Internal step count, used whenever the requested maximum is smaller than this.
     */
    private static final int SMOOTH_MAX = 99;

    private boolean isSmoothing;
    private float smoothRatio;
    /**
     * Last scaled value reported, used to suppress repeated user callbacks.
     */
    private int lastNormalValue;
    private SmoothSeekBarListener mListener;

    public SmoothSeekBar(Context context) {
        super(context, null);
        init();
    }

    public SmoothSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSmoothMax(getMax());
        // We are using the parent OnSeekBarChangeListener as
        // a callback in order to make our own transformations over
        // the seekbar
        setOnSeekBarChangeListener(this);
    }

    @SuppressWarnings("unused")
    public int getSmoothProgress() {
        if (isSmoothing) {
            // Example: smooth max 10 gives a ratio of 10/99, so internal progress 50 maps to
            // round(5.05) = 5.
            return Math.round(getProgress() * smoothRatio);
        } else {
            return getProgress();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes are forwarded every time, but user drags only when the scaled value
        // differs from lastNormalValue.
        if (isSmoothing) {
            int calculatedProgress = getSmoothProgress();
            if (fromUser) {
                if (calculatedProgress != lastNormalValue && mListener != null) {
                    mListener.onProgressChanged(this, calculatedProgress, true);
                }
            }
            else {
                if (mListener != null) mListener.onProgressChanged(this, calculatedProgress, false);
            }
            lastNormalValue = calculatedProgress;
        } else if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        if (mListener != null) {
            mListener.onStartTrackingTouch(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (isSmoothing) {
            // Snap example: scaled value 5 at ratio 10/99 becomes internal round(49.5) = 50, so
            // the thumb rests on a scaled step.
            setSmoothProgress(getSmoothProgress());
        }
        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }

    public void setOnSmoothSeekBarChangeListener(SmoothSeekBarListener l) {
        mListener = l;
    }

    public void setSmoothMax(int max) {
        // Maximums of 99 and above are used directly, with no scaling.
        if (max < SMOOTH_MAX) {
            isSmoothing = true;
            smoothRatio = max / (float) SMOOTH_MAX;
            max = SMOOTH_MAX;
        } else {
            isSmoothing = false;
        }
        setMax(max);
        lastNormalValue = getSmoothProgress();
    }

    public void setSmoothProgress(int smoothProgress) {
        int progress;
        if (isSmoothing) {
            progress = Math.round(smoothProgress / smoothRatio);
        } else {
            progress = smoothProgress;
        }
        setProgress(progress);
        // Refreshed so the next user drag compares against the value just set.
        lastNormalValue = getSmoothProgress();
    }

}
