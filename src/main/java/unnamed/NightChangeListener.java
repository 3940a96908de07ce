/*
 * A single callback that receives a boolean night flag.
 */
package unnamed;

public interface NightChangeListener {
    void onNightChange(boolean night);
}
