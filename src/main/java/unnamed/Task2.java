/*
 * Unit of work where execute is required and onPrepare is an optional hook that does nothing by
 * default.
 */
package unnamed;

public abstract class Task2 {

    public abstract void execute();

    public void onPrepare() {
    }

}
