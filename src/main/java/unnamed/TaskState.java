/*
 * Wraps an int state; toString gives IN_PROGRESS for 0, and SUCCESS for 1 and any other value.
 */
package unnamed;

final public class TaskState extends OperationState {

    public final int state;

    public TaskState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        switch (state) {
            case 0: return "IN_PROGRESS";
            default: case 1: return "SUCCESS";
        }
    }
}
