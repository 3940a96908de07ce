/*
 * Callback with one method that receives a ConnectivityStatePair result.
 */
package unnamed;

public interface ResultListener {
    void onResult(ConnectivityStatePair statePair);
}
