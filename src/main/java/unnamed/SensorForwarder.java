/*
 * Passes each sensor value change to its EventSink through the static
 * EventSink.notifyValueChanged.
 */
package unnamed;

public final class SensorForwarder extends BaseEventListener {
    public final EventSink callback;

    public SensorForwarder(EventSink callback) {
        // The same sink is also handed to the base class.
        super(callback);
        this.callback = callback;
    }

    @Override
    public final void onValueChanged(int sensor, float newValue) {
        EventSink.notifyValueChanged(this.callback, sensor, newValue);
    }
}
