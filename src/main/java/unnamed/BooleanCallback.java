/*
 * Single-method callback interface that hands one boolean result back to its caller.
 */
package unnamed;

public interface BooleanCallback {
    void onResult(boolean result);
}
