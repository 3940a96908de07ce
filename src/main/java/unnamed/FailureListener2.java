package unnamed;

/**
 * Callback that receives the failure result of an operation.
 */
public interface FailureListener2 {

    /**
     * Is called whenever the operation fails
     * @param status the failure result
     */
    void onFailure(FailureResult status);
}
