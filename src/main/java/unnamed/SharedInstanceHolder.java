/*
 * Holds one static SharedValue, obtained at class load; volatile makes reassignments visible
 * across threads.
 */
package unnamed;

public abstract class SharedInstanceHolder {
    public static volatile SharedValue defaultInstance = SharedValue.obtain();
}
