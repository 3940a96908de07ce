/*
 * Single-method listener that receives an ErrorResult2 through onResult.
 */
package unnamed;

public interface ValueListener {
    void onResult(ErrorResult2 error);
}
