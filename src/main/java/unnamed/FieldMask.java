/*
 * Wraps a Set to give value semantics: two masks are equal, and hash alike, exactly when their
 * sets are equal, and toString prints the set.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class FieldMask {
    public static final FieldMask EMPTY = new FieldMask(new HashSet());

    /**
     * Kept as passed in, not copied, so later changes to the set change equals and hashCode.
     */
    public final Set mask;

    public FieldMask(Set set) {
        this.mask = set;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || FieldMask.class != obj.getClass()) {
            return false;
        }
        FieldMask fieldMask = (FieldMask) obj;
        return this.mask.equals(fieldMask.mask);
    }

    @Override
    public final int hashCode() {
        return this.mask.hashCode();
    }

    @Override
    public final String toString() {
        return "FieldMask{mask=" + mask.toString() + "}";
    }
}
