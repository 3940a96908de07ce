/*
 * Abstract task with a public start time and active flag, plus prepare and release hooks that each
 * subclass must supply.
 */
package unnamed;

public abstract class AbstractTimedTask extends TaskBase {
    public long startTime;
    public boolean active;

    public AbstractTimedTask(int i) {
        super(i);
    }

    public abstract void onPrepare();

    public abstract void onRelease();
}
