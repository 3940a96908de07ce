/*
 * An immutable value that pairs a target id with its DataHolder existence filter. toString prints
 * both fields inside braces.
 */
package unnamed;

public final class ExistenceFilterWatchChange extends MathUtils {
    public final int targetId;

    public final DataHolder existenceFilter;

    public ExistenceFilterWatchChange(int targetId, DataHolder existenceFilter) {
        this.targetId = targetId;
        this.existenceFilter = existenceFilter;
    }

    @Override
    public String toString() {
        return "ExistenceFilterWatchChange{"
                + "targetId="
                + targetId
                + ", existenceFilter="
                + existenceFilter
                + "}";
    }
}
