/*
 * Holds a ResultError as the failing form of an OperationResult.
 */
package unnamed;

public final class ErrorResult extends OperationResult {
    public final ResultError error;

    public ErrorResult(ResultError error) {
        this.error = error;
    }
}
