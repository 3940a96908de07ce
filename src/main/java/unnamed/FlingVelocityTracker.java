/*
 * Turns a stream of motion events on one axis into fling requests on a FlingTarget.
 * applyMotionEvent first recomputes the minimum and maximum fling velocities whenever the event's
 * source, its device or the axis changes, and caches them in flingRange. It then feeds the event
 * to a VelocityTracker, which is released while no minimum applies; before API 34, rotary-encoder
 * events are also kept in a 20-slot RotarySamples ring keyed by that tracker. The resulting
 * velocity is scaled by the target's scroll factor. It stops any running fling on a reset or a
 * reversal, and it starts a new fling, clamped to the maximum, once it reaches the minimum.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public final class FlingVelocityTracker {

  public final Context context;
  public final FlingTarget scroller;
  /**
   * Holds the minimum, then the maximum, fling velocity. A minimum of Integer.MAX_VALUE means no
   * fling, which is also the state before the first event.
   */
  public final int[] flingRange = new int [] {
    Integer.MAX_VALUE, 0
  };

  /**
   * Axis, source and device id of the previous event are kept as -1 sentinels and compared on
   * every call to decide whether flingRange must be recomputed.
   */
  public int axis = -1;

  public int lastSource = -1;
  public int lastDeviceId = -1;
  /**
   * Velocity last passed to startFling, or 0 if the target refused it; used to detect a change of
   * direction.
   */
  public float lastVelocity;
  /**
   * Created lazily, and recycled whenever the current minimum is Integer.MAX_VALUE.
   */
  public VelocityTracker velocityTracker;

  public FlingVelocityTracker(Context context, FlingTarget scroller) {
    this.context = context;
    this.scroller = scroller;
  }

  public final void applyMotionEvent(MotionEvent event, int axis) {
    // Recompute the fling velocity range whenever the source, device or axis changes
    boolean reset;
    int newSource = event.getSource();
    int newDeviceId = event.getDeviceId();
    if (lastSource != newSource || lastDeviceId != newDeviceId || this.axis != axis) {
      ViewConfiguration configuration = ViewConfiguration.get(context);
      int deviceId = event.getDeviceId();
      int source = event.getSource();

      int minVelocity;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        minVelocity = ViewConfigApi34.minimumFlingVelocity(configuration, deviceId, axis, source);
      } else {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device != null && device.getMotionRange(axis, source) != null) {
          Resources resources = context.getResources();
          // -1 marks the non-rotary case, which falls back to ViewConfiguration. getIdentifier
          // returns 0 when the system dimen does not exist, and that disables flinging.
          int identifier;
          if (source == InputDevice.SOURCE_ROTARY_ENCODER && axis == MotionEvent.AXIS_SCROLL) {
            identifier = resources.getIdentifier("config_viewMinRotaryEncoderFlingVelocity", "dimen", "android");
          } else {
            identifier = -1;
          }
          if (identifier == -1) {
            minVelocity = configuration.getScaledMinimumFlingVelocity();
          } else if (identifier != 0) {
            minVelocity = resources.getDimensionPixelSize(identifier);
            // A negative dimension is treated as unavailable.
            if (minVelocity < 0) {
              minVelocity = Integer.MAX_VALUE;
            }
          } else {
            minVelocity = Integer.MAX_VALUE;
          }
        } else {
          // No device, or no motion range for this axis and source, disables flinging.
          minVelocity = Integer.MAX_VALUE;
        }
      }
      flingRange[0] = minVelocity;

      int maxVelocity;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        maxVelocity = ViewConfigApi34.maximumFlingVelocity(configuration, deviceId, axis, source);
      } else {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device != null && device.getMotionRange(axis, source) != null) {
          Resources resources = context.getResources();
          int identifier;
          if (source == InputDevice.SOURCE_ROTARY_ENCODER && axis == MotionEvent.AXIS_SCROLL) {
            identifier = resources.getIdentifier("config_viewMaxRotaryEncoderFlingVelocity", "dimen", "android");
          } else {
            identifier = -1;
          }
          if (identifier == -1) {
            maxVelocity = configuration.getScaledMaximumFlingVelocity();
          } else if (identifier != 0) {
            maxVelocity = resources.getDimensionPixelSize(identifier);
            if (maxVelocity < 0) {
              // An unavailable maximum uses Integer.MIN_VALUE, mirroring the minimum's MAX_VALUE
              // sentinel.
              maxVelocity = Integer.MIN_VALUE;
            }
          } else {
            maxVelocity = Integer.MIN_VALUE;
          }
        } else {
          maxVelocity = Integer.MIN_VALUE;
        }
      }
      flingRange[1] = maxVelocity;

      this.lastSource = newSource;
      this.lastDeviceId = newDeviceId;
      this.axis = axis;
      reset = true;
    } else {
      reset = false;
    }

    // Fling range
    int minFlingVelocity = flingRange[0];

    VelocityTracker tracker = velocityTracker;
    // With flinging disabled, no velocity is tracked and the tracker is released.
    if (minFlingVelocity == Integer.MAX_VALUE) {
      if (tracker != null) {
        tracker.recycle();
        velocityTracker = null;
      }
    } else {
      if (tracker == null) {
        velocityTracker = VelocityTracker.obtain();
      }
      tracker = velocityTracker;
      tracker.addMovement(event);
      // Before API 34, rotary-encoder samples are also recorded in a RotarySamples ring keyed by
      // this tracker; the AXIS_SCROLL velocity is computed from that ring further down.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && event.getSource() == InputDevice.SOURCE_ROTARY_ENCODER) {
        if (!VelocityTrackerFallbacks.trackers.containsKey(tracker)) {
          VelocityTrackerFallbacks.trackers.put(tracker, new RotarySamples());
        }

        RotarySamples vt = (RotarySamples) VelocityTrackerFallbacks.trackers.get(tracker);
        long[] mAssocEventTime = vt.eventTimes;

        long time = event.getEventTime();
        if (vt.sampleCount != 0
          && time - mAssocEventTime[vt.lastIndex] > 40L) {
          vt.sampleCount = 0;
          vt.velocity = 0.0F;
        }

        // The ring has 20 slots, so lastIndex 19 wraps to 0. The count saturates at 20, and the
        // oldest slot is then overwritten.
        vt.lastIndex = (vt.lastIndex + 1) % 20;
        if (vt.sampleCount != 20) {
          vt.sampleCount++;
        }

        vt.axisValues[vt.lastIndex] = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        mAssocEventTime[vt.lastIndex] = time;
      }

      // Velocities are per second (1000 ms), with no effective upper cap.
      tracker.computeCurrentVelocity(1000, Float.MAX_VALUE);

      RotarySamples vt = (RotarySamples) VelocityTrackerFallbacks.trackers.get(tracker);
      if (vt != null) {
        float[] axisValues = vt.axisValues;
        long[] mTimes = vt.eventTimes;

        int mSampleSize = vt.sampleCount;

        float accumVel;
        if (mSampleSize >= 2) {
          int lastIndex = vt.lastIndex;
          // Finds the oldest live slot. For example, lastIndex 2 with 5 samples gives (2+20-4)%20
          // = 18, so the live slots are 18, 19, 0, 1 and 2.
          int firstIndex = (lastIndex + 20 - (mSampleSize - 1)) % 20;
          long endTime = mTimes[lastIndex];
          long startTime;
          // drop samples older than 100 ms
          while (true) {
            startTime = mTimes[firstIndex];
            mSampleSize = vt.sampleCount;
            // The loop ends at the latest when firstIndex reaches lastIndex, where the span is 0.
            if (endTime - startTime <= 100L) {
              break;
            }
            mSampleSize--;
            vt.sampleCount = mSampleSize;
            firstIndex = (firstIndex + 1) % 20;
          }

          if (mSampleSize >= 2) {
            if (mSampleSize == 2) {
              int nextIndex = (firstIndex + 1) % 20;
              long nextTime = mTimes[nextIndex];
              if (startTime == nextTime) {
                accumVel = 0.0F;
              } else {
                // Each stored AXIS_SCROLL value is treated as a per-event delta, so delta divided
                // by elapsed ms gives units per millisecond. The first sample's own value is not
                // used.
                accumVel = axisValues[nextIndex] / (nextTime - startTime);
              }
            } else {
              // impulse-based estimate over the remaining samples
              float work = 0.0F;
              int counted = 0;
              for (int i = 0; i < vt.sampleCount - 1; i++) {
                int index = i + firstIndex;
                long time = mTimes[index % 20];
                int nextIndex = (index + 1) % 20;
                // Samples with equal timestamps are skipped, which avoids a division by zero.
                if (mTimes[nextIndex] != time) {
                  counted++;
                  float sign = work < 0.0F ? -1.0F : 1.0F;
                  // Velocity implied by the work accumulated so far, v = sign·sqrt(2·|work|).
                  float previousVelocity = sign * (float) Math.sqrt(Math.abs(work) * 2.0F);
                  float currentVelocity = axisValues[nextIndex] / (mTimes[nextIndex] - time);
                  work += Math.abs(currentVelocity) * (currentVelocity - previousVelocity);
                  // Halving after the first interval makes a single interval yield its own
                  // velocity. For example, 4 units/ms gives work 4·(4-0) = 16, halved to 8, and
                  // sqrt(2·8) = 4.
                  if (counted == 1) {
                    work *= 0.5F;
                  }
                }
              }
              accumVel = (work < 0.0F ? -1.0F : 1.0F) * (float) Math.sqrt(Math.abs(work) * 2.0F);
            }
          } else {
            accumVel = 0.0F;
          }
        } else {
          accumVel = 0.0F;
        }

        // Converts per-millisecond to per-second to match computeCurrentVelocity(1000, ...) and
        // clamps the result to ±Float.MAX_VALUE.
        if ((vt.velocity = accumVel * 1000.0F) < -Math.abs(Float.MAX_VALUE)) {
          vt.velocity = -Math.abs(Float.MAX_VALUE);
        } else if (vt.velocity > Math.abs(Float.MAX_VALUE)) {
          vt.velocity = Math.abs(Float.MAX_VALUE);
        }
      }

      float newVelocity;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        newVelocity = VelocityTrackerApi34.getAxisVelocity(tracker, axis);
      } else if (axis == 0) {
        newVelocity = tracker.getXVelocity();
      } else if (axis == 1) {
        newVelocity = tracker.getYVelocity();
      } else {
        RotarySamples fallback = (RotarySamples) VelocityTrackerFallbacks.trackers.get(tracker);

        float velocity = 0.0F;
        if (fallback != null && axis == MotionEvent.AXIS_SCROLL) {
          velocity = fallback.velocity;
        }

        newVelocity = velocity;
      }

      // Converts the axis velocity into the target's units before it is compared with the fling
      // range.
      float providedVelocity = scroller.getScrollFactor() * newVelocity;

      float velocitySign = Math.signum(providedVelocity);
      // A recomputed range, or a reversal against the last started velocity, stops the current
      // fling. A zero velocity never counts as a reversal.
      if (reset || (velocitySign != Math.signum(lastVelocity) && velocitySign != 0)) {
        scroller.stopFling();
      }

      // Velocities below the minimum leave any running fling and lastVelocity unchanged. Others
      // are clamped to [-max, max]; for example, a max of 8000 turns 9500 into 8000.
      if (!(Math.abs(providedVelocity) < minFlingVelocity)) {
        this.lastVelocity = Math.max(-flingRange[1], Math.min(providedVelocity, flingRange[1]));

        // A refused fling resets lastVelocity to 0, so any following nonzero velocity counts as a
        // reversal and stops the fling.
        if (!scroller.startFling(lastVelocity)) {
          lastVelocity = 0;
        }
      }
    }
  }
}
