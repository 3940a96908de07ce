/*
 * Wraps an error so that resolving it yields a failed result carrying that same error.
 */
package unnamed;

public final class ErrorResult3 extends GoogleAccountHelper {

    public final int type;

    public final ErrorInfo error;

    public ErrorResult3(int type, ErrorInfo error) {
        this.type = type;
        this.error = error;
    }

    @Override
    public final Result3 resolve(a63 args) {
        // Both branches return the same failure, so type does not change what resolve produces.
        switch (type) {
            case 0:
                ErrorInfo error = this.error;
                return Result3.failure(error);
            default:
                error = this.error;
                return Result3.failure(error);
        }
    }

    @Override
    public String toString() {
        // Only type 0 formats through tj, with the error under the label error; other types fall
        // back to the inherited string.
        switch (type) {
            case 0: {
                tj helper = new tj(ErrorResult3.class.getSimpleName());
                helper.b(error, "error");
                return helper.toString();
            }
            default:
                return super.toString();
        }
    }
}
