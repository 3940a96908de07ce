/*
 * Animated level display. updateAmplitude smooths incoming levels into a rolling average and picks
 * the drawing mode. onDraw then draws either several sine waves, scaled by that average and
 * pinched to zero at both ends, or three horizontal lines through the middle. Each onDraw advances
 * the phase and calls invalidate(), so the view keeps redrawing and the waves travel while it is
 * shown.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import unnamed.ResourceIds3;

public class WaveFormView extends View {

    /**
     * Weight of the rolling average: each new level contributes one fifth.
     */
    private static final int AMP_BUFFER_SIZE = 5;

    private static final float defaultFrequency = 3.5f;  // increasing this will make waves more intense when amplitude values are higher
    private static final float defaultIdleAmplitude = 0.01f;
    private static final float defaultPhaseShift = -0.2f;
    private static final float defaultDensity = 10f;
    private static final float defaultPrimaryLineWidth = 5.0f;
    private static final float defaultSecondaryLineWidth = 1.0f;
    private static final int defaultNumberOfWaves = 4;
    /**
     * Density of waves points
     */
    private float density;
    /**
     * Line width of main wave
     */
    private float primaryWaveLineWidth;
    /**
     * Line width of other waves
     */
    private float secondaryWaveLineWidth;
    /**
     * Total number of waves
     */
    private int numberOfWaves;
    /**
     * Phase shift for wave motion
     */
    private float phaseShift;
    /**
     * Current phase of wave motion
     */
    private float phase;
    /**
     * Amplitude when there is no input
     */
    private float idleAmplitude;
    /**
     * Wave frequency
     */
    private float frequency;
    /**
     * Wave amplitude
     */
    private float amplitude;
    private Paint mPaintColor;
    private Path path;

    /**
     * Set from updateAmplitude's changeColor; when true, onDraw draws the waves, otherwise the
     * flat lines.
     */
    boolean isStraightLine = false;


    public WaveFormView(Context context) {
        super(context);
        setUp();
    }


    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public WaveFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    public WaveFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp();
    }

    private void setUp() {
        path = new Path();
        frequency = defaultFrequency;
        amplitude = defaultIdleAmplitude;
        idleAmplitude = defaultIdleAmplitude;
        numberOfWaves = defaultNumberOfWaves;
        phaseShift = defaultPhaseShift;
        density = defaultDensity;
        primaryWaveLineWidth = defaultPrimaryLineWidth;
        secondaryWaveLineWidth = defaultSecondaryLineWidth;

        mPaintColor = new Paint();

        int amplitudeColor = ContextCompat.getColor(getContext(), ResourceIds3.colorAccent);

        mPaintColor.setColor(amplitudeColor);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (isStraightLine) {
            for (int i = 0; i < numberOfWaves; i++) {

                mPaintColor.setStrokeWidth(i == 0 ? primaryWaveLineWidth : secondaryWaveLineWidth);

                int halfHeight = getHeight() / 2;
                int width = getWidth();
                int mid = getWidth() / 2;
                // Leaves four pixels of margin so a full-amplitude peak stays inside the view.
                int max = halfHeight - 4;

                float progress = 1.0f - (float) i / numberOfWaves;
                // With four waves, progress is 1, 0.75, 0.5 and 0.25, giving amplitude factors 1,
                // 0.625, 0.25 and -0.125; the negative factor draws the last wave mirrored.
                float normedAmplitude = (1.5f * progress - 0.5f) * amplitude;

                path.reset();

                float multiplier;
                float x;
                float y;

                // Samples every density pixels and runs one step past the right edge so the line
                // reaches it.
                for (x = 0; x < width + density; x += density) {

                    // Parabola that is 1 at the centre and 0 at x = 0 and x = width, tapering the
                    // wave toward both ends.
                    multiplier = (float) (-Math.pow((x - mid) * (1f / mid), 2) + 1);
                    y = (float) (halfHeight + multiplier * max * normedAmplitude * Math.sin(2 * Math.PI * (x / width) * frequency + phase));

                    // The first sample starts the subpath and later ones extend it.
                    if (x == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }

                mPaintColor.setStyle(Paint.Style.STROKE);
                mPaintColor.setAntiAlias(true);
                canvas.drawPath(path, mPaintColor);
            }
        } else {

            // The three lines start at x 5, 0 and -5, and all end at the right edge along the
            // vertical centre.
            canvas.drawLine(5, getHeight() / 2f, getWidth(), getHeight() / 2f, mPaintColor);
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, mPaintColor);
            canvas.drawLine(-5, getHeight() / 2f, getWidth(), getHeight() / 2f, mPaintColor);

        }

        // Advancing the phase each frame and invalidating drives the animation, shifting the waves
        // by 0.2 radians per frame.
        phase += phaseShift;
        invalidate();
    }

    public void updateAmplitude(float rawAmplitude, boolean changeColor) {
        // Levels below idleAmplitude are raised to it, so the average never drops below that
        // floor.
        rawAmplitude = Math.max(rawAmplitude, idleAmplitude);
        // Example: a current value of 0.01 and an input of 0.51 give (0.01 * 4 + 0.51) / 5 = 0.11.
        amplitude = (amplitude * (AMP_BUFFER_SIZE - 1) + rawAmplitude) / AMP_BUFFER_SIZE; //rolling average
        this.isStraightLine = changeColor;
    }
}
