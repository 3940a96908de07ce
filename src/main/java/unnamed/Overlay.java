/*
 * Pairs a mutation with the largest batch id; equality and hashing use both fields.
 */
package unnamed;

public final class Overlay {
    public Overlay(int largestBatchId, at2 mutation) {
        this.largestBatchId = largestBatchId;
        this.mutation = mutation;
    }
    
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Overlay) {
            Overlay that = (Overlay) o;
            return (this.largestBatchId == that.largestBatchId)
                    && (this.mutation.equals(that.mutation));
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Uses the same multiply-by-1000003-then-XOR scheme per field; mutation must be non-null
        // for equals and hashCode to work.
        int h = 1;
        h *= 1000003;
        h ^= this.largestBatchId;
        h *= 1000003;
        h ^= this.mutation.hashCode();
        return h;
    }
    
    @Override
    public final String toString() {
        return "Overlay{"
                + "largestBatchId=" + largestBatchId + ", "
                + "mutation=" + mutation
                + "}";
    }
    
    public final int largestBatchId;
    public final at2 mutation;
}
