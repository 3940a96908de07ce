package unnamed;

/**
 * Callback that receives the result of an operation.
 */
public interface ResultListener2 {
    /**
     * Receives the result.
     *
     * @param result the operation result
     */
    void onResult(OperationResult result);

}
