/*
 * Shows a lock screen that dims the display after inactivity and scales the dimmed brightness to
 * ambient light. A screen state moves from ON to DIMMED after 5 s and from DIMMED to OFF after 15
 * s more, driven by onTimeoutGoDarker on timerHandler, and any touch returns it to ON. Light
 * sensor readings pass through AmbientLightProcessor, which turns lux into a level from 0 to 4 and
 * calls adjustAmbientLight to reapply the DIMMED or OFF look. While the display shines as a torch
 * it stays white at full brightness, and the state visuals are skipped. onCreate and onViewCreated
 * must both run before onResume, since they supply the handler, the processor and the views it
 * uses.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.utils.SliderUnlockBar;
import cz.renrotix.securitycamera.utils.TouchRelativeLayout;

public class LockScreenFragment extends Fragment {

    public enum ScreenState {
        ON,
        DIMMED,
        OFF;
    }

    private static final float SCREEN_BRIGHTNESS_MAX = 1f;    // screen on
    private static final float SCREEN_BRIGHTNESS_DIMMED_MIN = 0f;  // screen dimmed
    private static final float SCREEN_BRIGHTNESS_DIMMED_MAX = 0.1f;  // screen dimmed
    private static final float SCREEN_BRIGHTNESS_OFF_MIN = 0f;    // screen off
    private static final float SCREEN_BRIGHTNESS_OFF_MAX = 0.1f;    // screen off

    private static final float SCREEN_BRIGHTNESS_ON = -1f;   // system default for ON
    private static final int TIMEOUT_SCREEN_DIM = 5000;   // 5 sec until screen dimmed
    private static final int TIMEOUT_SCREEN_OFF = 15000;  // 15 sec until screen off

    private static final float UI_ALPHA_NORMAL = 1f;
    private static final float UI_ALPHA_OFF_MAX = 0.8f;    // screen off
    private static final float UI_ALPHA_OFF_MIN = 0.4f;    // screen off
    private static final float UI_ALPHA_SHINING = 0.1f;    // when display shines as torch

    /**
     * This is the host, cast in onAttach, and every brightness, torch and unlock request goes
     * through it.
     */
    private CamStatusActivity mActivity;
    private LockScreenFragmentEvents lockScreenFragmentEvents;

    private ViewGroup mainLayout;
    /**
     * True from the end of onViewCreated until onDestroyView.
     */
    private boolean viewCreated = false;

    private TextView screenLockText;
    private View unlockReady;

    /**
     * Keeps the running alpha animation so that setUIAlpha can cancel it before the next change.
     */
    private ViewPropertyAnimator fadeOutAnimator;

    /**
     * A single handler carries both the darkening timeout and the delayed light-level update, so
     * clearing it in onStop stops both.
     */
    private Handler timerHandler;
    /**
     * Null until onResume first sets it to ON.
     */
    private ScreenState screenState;

    private TouchRelativeLayout mainBackgroundLayout;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    /**
     * Created in onCreate even when there is no light sensor, because the brightness and alpha
     * getters always read its level.
     */
    private AmbientLightProcessor lightProcessor;

    /**
     * Run when screen dim timeout is reached and screen should be automatically dimmed
     */
    private final Runnable onTimeoutGoDarker = new Runnable() {
        @Override
        public void run() {
            // ON drops to DIMMED without a fade, and DIMMED drops to OFF with a 1500 ms fade. OFF
            // schedules nothing more, so the chain ends there.
            if (screenState == ScreenState.ON) {
                setScreenStateDimmed(false);
            } else if (screenState == ScreenState.DIMMED) {
                setScreenStateOff(true);
            }
        }
    };

    /**
     * Filters raw lux readings over LOW_PASS_FILTER_MS and turns them into a level from 0 to
     * MAX_LIGHT_LEVELS. It calls adjustAmbientLight only when that level actually changes.
     */
    public class AmbientLightProcessor {
        private static final int LOW_PASS_FILTER_MS = 1000;
        private static final int MAX_LIGHT_LEVELS = 4;
        /**
         * Each level spans MAX_LUX / MAX_LIGHT_LEVELS = 7.5 lux. So 20 lux gives 2.67, truncated
         * to level 2, and anything from 30 lux upward clamps to 4.
         */
        private static final int MAX_LUX = 30;
        private final MovingAverage averager = new MovingAverage(20);

        private final Handler handler;
        /**
         * The time the level was last applied or the averaging window began; 0 means no reading
         * has arrived yet.
         */
        private long lastAvgSampleTs = 0;
        private final boolean isStreamingMode;
        /**
         * The level that waits in a delayed post while on-change filtering runs.
         */
        private int newLightChangeLevel;
        private int currLightLevel = 0;
        private final Runnable setNewLightChangeLevel = new Runnable() {
            @Override
            public void run() {
                // The filter window restarts even when the pending level equals the current one.
                if (newLightChangeLevel != currLightLevel) {
                    currLightLevel = newLightChangeLevel;
                    adjustAmbientLight();
                }
                lastAvgSampleTs = System.currentTimeMillis();
            }
        };

        /**
         * isStreamingMode is true for sensors with a positive minDelay, which report continuously.
         * A minDelay of 0 marks an on-change sensor, which reports only when the value changes.
         */
        private AmbientLightProcessor(Handler handler, boolean isStreamingMode) {
            this.isStreamingMode = isStreamingMode;
            this.handler = handler;
        }

        private void addSensorValue(float sensorValue) {
            if (isStreamingMode) {
                addSensorValueStreaming(sensorValue);
            } else {
                addSensorValueOnChange(sensorValue);
            }
        }

        private void addSensorValueOnChange(float sensorValue) {
            // when listening on change, we do not need to perform averaging but just set a new value with some delay
            long actTs = System.currentTimeMillis();
            // Each new reading cancels the pending one, so within a burst only the last value is
            // applied.
            handler.removeCallbacks(setNewLightChangeLevel);
            // Since lastAvgSampleTs starts at 0, the first reading always takes this branch and is
            // applied at once.
            if ((actTs - lastAvgSampleTs) >= LOW_PASS_FILTER_MS) {
                // change was detected some time ago - we can immidiately set new value
                int sensorLevel = androidx.core.math.MathUtils.clamp((int) (sensorValue / (MAX_LUX / (float) MAX_LIGHT_LEVELS)), 0, MAX_LIGHT_LEVELS);
                if (sensorLevel != currLightLevel) {
                    currLightLevel = sensorLevel;
                    adjustAmbientLight();
                }

                lastAvgSampleTs = actTs;

            } else {
                // change was detected recently - we need to do filtering - filter assumes, that there was no change for LOW_PASS_FILTER_MS
                newLightChangeLevel = androidx.core.math.MathUtils.clamp((int) (sensorValue / (MAX_LUX / (float) MAX_LIGHT_LEVELS)), 0, MAX_LIGHT_LEVELS);
                // The delay equals the time already elapsed since the last applied level. For
                // example, a reading 300 ms after it waits a further 300 ms.
                handler.postDelayed(setNewLightChangeLevel, (actTs - lastAvgSampleTs));
            }
        }

        private void addSensorValueStreaming(float sensorValue) {
            // Starting the window at the first reading stops that lone reading from being applied
            // at once, since the time elapsed from 0 would already exceed the filter.
            if (lastAvgSampleTs == 0) {
                // set initial average timestamp
                lastAvgSampleTs = System.currentTimeMillis();
            }

            // Fractional lux are truncated before they are averaged.
            averager.add((int) sensorValue);
            long actTs = System.currentTimeMillis();
            if ((actTs - lastAvgSampleTs) >= LOW_PASS_FILTER_MS) {
                // For example, a window averaging 16 lux gives 16 / 7.5 = 2.13, which becomes
                // level 2.
                int newLightLevelActual = androidx.core.math.MathUtils.clamp((int) (averager.getAvarageInt() / (MAX_LUX / (float) MAX_LIGHT_LEVELS)), 0, MAX_LIGHT_LEVELS);
                if (newLightLevelActual != currLightLevel) {
                    currLightLevel = newLightLevelActual;
                    adjustAmbientLight();
                }
                // Resetting starts a fresh window, so the next level reflects only new readings.
                averager.reset();
                lastAvgSampleTs = actTs;
            }
        }

        private float getCurrLightLevel() {
            // Maps levels 0 to 4 onto 0.0 to 1.0; for example, level 3 gives 0.75.
            return (float) (currLightLevel) / (float) MAX_LIGHT_LEVELS;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, and only when a light sensor exists.
     */
    private final SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // event.values[0] => ambient light level in lux
            lightProcessor.addSensorValue(event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }
    };

    /**
     * Reapplies the look without a fade, so a new level changes brightness immediately.
     */
    private void adjustAmbientLight() {
        Log2.rootTree.d("+++ adjustAmbientLight, new level %d", lightProcessor.currLightLevel);

        // only the DIMMED and OFF states depend on ambient light
        if (screenState == ScreenState.DIMMED) {
            setScreenDimmed(false);
        } else if (screenState == ScreenState.OFF) {
            setScreenOff(false);
        }
    }

    /**
     * Factory method; the fragment takes no arguments.
     */
    public static LockScreenFragment create() {
        LockScreenFragment f = new LockScreenFragment();
        return f;
    }

    private float getScreenBrightnessDimmedValue() {
        float currLightLevel = lightProcessor.getCurrLightLevel();
        // Scales linearly from the minimum to the maximum, so level 2 (0.5) gives a brightness of
        // 0.05.
        float brightness =  SCREEN_BRIGHTNESS_DIMMED_MIN + (SCREEN_BRIGHTNESS_DIMMED_MAX - SCREEN_BRIGHTNESS_DIMMED_MIN) * currLightLevel;
        Log2.rootTree.d("+++ getScreenBrightnessDimmedValue, level: %1$.2f, value: %2$.2f", currLightLevel, brightness);
        return brightness;
    }

    private float getScreenBrightnessOffValue() {
        float currLightLevel = lightProcessor.getCurrLightLevel();
        float brightness = SCREEN_BRIGHTNESS_OFF_MIN + (SCREEN_BRIGHTNESS_OFF_MAX - SCREEN_BRIGHTNESS_OFF_MIN) * currLightLevel;
        Log2.rootTree.d("+++ getScreenBrightnessOffValue, level: %1$.2f, value: %2$.2f", currLightLevel, brightness);
        return brightness;
    }

    private float getUIAlphaOffValue() {
        float currLightLevel = lightProcessor.getCurrLightLevel();
        // Level 0 gives alpha 0.4 and level 4 gives 0.8, so the UI stays fainter in a dark room.
        float uiAlpha = UI_ALPHA_OFF_MIN + (UI_ALPHA_OFF_MAX - UI_ALPHA_OFF_MIN) * currLightLevel;
        Log2.rootTree.d("+++ getUIAlphaOffValue, level: %1$.2f, value: %2$.2f", currLightLevel, uiAlpha);
        return uiAlpha;
    }

    /**
     * Runs for every event the root layout intercepts.
     */
    private void onAnyTouch() {
        if (screenState != ScreenState.ON) {
            // if screen is OFF or DIMMED, just have screen pressed
            setScreenStateOn(true);
        } else {
            // if screen is on, reset timeout and get dark from now
            timerHandler.removeCallbacks(onTimeoutGoDarker);
            timerHandler.postDelayed(onTimeoutGoDarker, TIMEOUT_SCREEN_DIM);
        }
    }

    private void setDisplayBrightness(float value) {
        mActivity.setDisplayBrightness(value);
    }

    private void setScreenDimmed(boolean fadeAnimation) {
        // While the torch shines, its full brightness and low alpha must stay in place, so the
        // state visuals are not applied.
        if (CameraStates.isDisplayAsTorchShining()) {
            return;
        }
        setUIAlpha(UI_ALPHA_NORMAL, fadeAnimation ? 500 : 0);
        setDisplayBrightness(getScreenBrightnessDimmedValue());
    }

    private void setScreenOff(boolean fadeAnimation) {
        if (CameraStates.isDisplayAsTorchShining()) {
            return;
        }
        setUIAlpha(getUIAlphaOffValue(), fadeAnimation ? 1500 : 0);
        setDisplayBrightness(getScreenBrightnessOffValue());
    }

    private void setScreenOn(boolean fadeAnimation) {
        if (CameraStates.isDisplayAsTorchShining()) {
            return;
        }
        setUIAlpha(UI_ALPHA_NORMAL, fadeAnimation ? 500 : 0);
        setDisplayBrightness(SCREEN_BRIGHTNESS_ON);
    }

    /**
     * The OFF timeout restarts on every call, but the visuals change only on a real transition, so
     * repeated calls don't replay the fade.
     */
    private void setScreenStateDimmed(boolean fadeAnimation) {
        timerHandler.removeCallbacks(onTimeoutGoDarker);
        timerHandler.postDelayed(onTimeoutGoDarker, TIMEOUT_SCREEN_OFF);
        if (screenState != ScreenState.DIMMED) {
            screenState = ScreenState.DIMMED;
            setScreenDimmed(fadeAnimation);
        }
    }

    private void setScreenStateOff(boolean fadeAnimation) {
        // OFF is the final state, so no further timeout is posted.
        timerHandler.removeCallbacks(onTimeoutGoDarker);
        if (screenState != ScreenState.OFF) {
            screenState = ScreenState.OFF;
            setScreenOff(fadeAnimation);
        }
    }

    private void setScreenStateOn(boolean fadeAnimation) {
        timerHandler.removeCallbacks(onTimeoutGoDarker);
        // Dims 5 s after the latest call. Together with the 15 s from DIMMED, the screen goes off
        // 20 s after the last touch.
        timerHandler.postDelayed(onTimeoutGoDarker, TIMEOUT_SCREEN_DIM);
        if (screenState != ScreenState.ON) {
            screenState = ScreenState.ON;
            setScreenOn(fadeAnimation);
        }
    }

    private void setUIAlpha(float value, int animDuration) {
        // Cancelling first keeps an older, slower animation from overwriting the new value when it
        // finishes.
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }
        if (animDuration > 0) {
            // A ViewPropertyAnimator starts by itself, so no start call is needed.
            fadeOutAnimator = mainLayout.animate().alpha(value).setDuration(animDuration);
        } else {
            mainLayout.setAlpha(value);
        }
    }

    /**
     * Callers can check this before calling setDisplayAsTorch, which needs the views found in
     * onViewCreated.
     */
    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log2.rootTree.d("onAttach");
        // The host must be a CamStatusActivity, or the cast throws. It also serves as the events
        // listener.
        mActivity = (CamStatusActivity) getActivity();
        if (mActivity != null) {
            lockScreenFragmentEvents = mActivity;
        }
        if (lockScreenFragmentEvents != null) {
            lockScreenFragmentEvents.onLockScreenFragmentSystemBarsRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate");
        super.onCreate(savedInstanceState);
        // The handler binds to the thread running onCreate, so the timeouts and light updates run
        // on that thread.
        timerHandler = new Handler();

        mSensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (mLightSensor != null) {
            Log2.rootTree.d("Found light sensor name: %1$s, vendor: %2$s, power: %3$.3f mA, minDelay: %4$d uS", mLightSensor.getName(), mLightSensor.getVendor(), mLightSensor.getPower(), mLightSensor.getMinDelay());
            // With no sensor, the processor stays at level 0 because it never receives a reading.
            lightProcessor = new AmbientLightProcessor(timerHandler, mLightSensor.getMinDelay() > 0);
        } else {
            Log2.rootTree.d("Light sensor not found");
            lightProcessor = new AmbientLightProcessor(timerHandler, true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("onPause");
        // Restores normal brightness and alpha and leaves torch mode before the fragment leaves
        // the foreground. The timer this posts is cleared later in onStop.
        setScreenStateOn(false);
        setDisplayAsTorch(false);
        if (mLightSensor != null) {
            mSensorManager.unregisterListener(lightListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("onResume");

        // When the device reports a secured screen, the text says whether it is locked or still
        // needs a lock; otherwise the text is hidden.
        boolean removeScreenLockConstaint = CameraUtils.isDeviceScreenSecured(requireContext());
        if (removeScreenLockConstaint) {
            boolean isLocked = CameraUtils.isDeviceScreenLocked(requireContext());
            screenLockText.setText(isLocked ? R.string.cam_screen_locked : R.string.cam_activate_screen_lock);
            screenLockText.setVisibility(View.VISIBLE);
        } else {
            screenLockText.setVisibility(View.INVISIBLE);
        }

        // Setting ON first means the next setScreenStateOn only restarts the 5 s dim timer and
        // does not reapply brightness or alpha.
        screenState = ScreenState.ON;   // start from the ON state

        // Restores the torch look if the torch was left shining.
        if (CameraStates.isDisplayAsTorchShining()) {
            setDisplayAsTorch(true);
        }
        setScreenStateOn(false);

        if (mLightSensor != null) {
            mSensorManager.registerListener(lightListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("onStop");

        // Removes every pending callback on the shared handler, including a delayed light level.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root of the inflated layout must be a TouchRelativeLayout.
        mainBackgroundLayout = (TouchRelativeLayout)view;

        unlockReady = view.findViewById(R.id.unlockReady);
        unlockReady.setVisibility(View.INVISIBLE);

        screenLockText = view.findViewById(R.id.screenLockText);

        final SliderUnlockBar unlockSlider = view.findViewById(R.id.unlockSlider);
        unlockSlider.setListener(new SliderListener() {
            @Override
            public void onSliderReady(boolean isReady) {
                unlockReady.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
                // The lock text hides while the slider is ready; otherwise it shows only on a
                // secured device.
                screenLockText.setVisibility((!isReady && CameraUtils.isDeviceScreenSecured(requireContext())) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onSliderDone() {
                mActivity.onAfterUnlockScreen();
            }
        });

        mainLayout = view.findViewById(R.id.mainLockLayout);

        // Every intercepted event either wakes the screen or restarts the dim timer.
        mainBackgroundLayout.setOnInterceptTouchListener(event -> {
            onAnyTouch();
            return false;
        });

        viewCreated = true;
    }

    /**
     * Requires onViewCreated to have run, since it reads mainBackgroundLayout.
     */
    public void setDisplayAsTorch(boolean isTorchShining) {
        TextView appIsRunningText = mainBackgroundLayout.findViewById(R.id.appIsRunningText);
        TextView unlockDesc = mainBackgroundLayout.findViewById(R.id.unlockDesc);

        if (isTorchShining) {
            mainBackgroundLayout.setBackgroundColor(Color.WHITE);
            appIsRunningText.setTextColor(Color.BLACK);
            unlockDesc.setTextColor(Color.BLACK);
            mActivity.onTorchDisplay(true);

            // Full brightness with nearly transparent UI turns the screen into a light source.
            setDisplayBrightness(SCREEN_BRIGHTNESS_MAX);
            setUIAlpha(UI_ALPHA_SHINING, 0);

        } else {
            mainBackgroundLayout.setBackgroundColor(Color.BLACK);
            appIsRunningText.setTextColor(Color.WHITE);
            unlockDesc.setTextColor(Color.WHITE);
            mActivity.onTorchDisplay(false);

            // Reapplies the current state's look. Those setters do nothing while CameraStates
            // still reports the torch as shining.
            if (screenState == ScreenState.ON) {
                setScreenOn(false);
            } else if (screenState == ScreenState.DIMMED) {
                setScreenDimmed(false);
            } else {
                setScreenOff(false);
            }
        }
    }

    /** Host callbacks of this fragment. */
    public interface LockScreenFragmentEvents {
        /**
         * Called from onAttach whenever the fragment attaches to a host.
         */
        void onLockScreenFragmentSystemBarsRequest();
    }
}
