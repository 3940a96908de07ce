/*
 * Callback interface with two events: motion detected, and the alarms counter limit reached.
 */
package unnamed;

public interface MotionListener {
    void onMotionDetected();
    void onAlarmsCounterLimit();
}
