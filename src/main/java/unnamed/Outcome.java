/*
 * Pairs a boolean with an optional error. The shared TRUE_OUTCOME and FALSE_OUTCOME carry no error
 * and stay null when DebugFlags.DISABLED is true.
 */
package unnamed;

final public class Outcome {
    public static Outcome TRUE_OUTCOME;
    public static Outcome FALSE_OUTCOME;
    static {
        if (DebugFlags.DISABLED) {
            TRUE_OUTCOME = null;
            FALSE_OUTCOME = null;
        } else {
            TRUE_OUTCOME = new Outcome(true, null);
            FALSE_OUTCOME = new Outcome(false, null);
        }
    }
    final public boolean value;
    final public Throwable error;

    public Outcome(boolean value, Throwable error) {
        this.value = value;
        this.error = error;
    }
}
