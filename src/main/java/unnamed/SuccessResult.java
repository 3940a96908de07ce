/*
 * Wraps an OutputPayload as a success result, with equality, hashing and text all based on that
 * payload.
 */
package unnamed;

public final class SuccessResult extends ResultBase {
    public final OutputPayload outputData;

    public SuccessResult(OutputPayload outputData) {
        this.outputData = outputData;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            // Matching must be on the exact class, so equality also requires the payloads to
            // match.
            if (SuccessResult.class != obj.getClass()) {
                return false;
            }
            // outputData must be non-null here and in hashCode, or these calls throw.
            return this.outputData.equals(((SuccessResult) obj).outputData);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The class-name hash times 31 is added to the payload hash.
        return this.outputData.hashCode() + SuccessResult.class.getName().hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "Success {mOutputData=" + this.outputData + '}';
    }
}
