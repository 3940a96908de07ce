/*
 * Builds hashed labels for ranges over a path stack that callers fill and whose depth they set.
 * startRange writes "(" then "key:(" for each segment of the current path and remembers the depth;
 * endRange closes with depth plus one ")" and stores the hash and path prefix into parallel lists.
 * A range opened at depth 2 reads "(a:(b:(" and closes with ")))" if depth is still 2. Calls must
 * pair: a second startRange while open does nothing, and endRange without one fails the check.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Stack;

public final class PathWriter {
    public int depth;
    public final SplitStrategy parent;
    public StringBuilder rangeBuilder = null;
    public final Stack pathStack = new Stack();
    public int rangeStart = -1;
    public boolean atFirstElement = true;
    public final ArrayList ranges = new ArrayList();
    public final ArrayList labels = new ArrayList();

    public PathWriter(SplitStrategy strategy) {
        this.parent = strategy;
    }

    public final PathKey buildPath(int i) {
        PathSegment[] segments = new PathSegment[i];
        for (int index = 0; index < i; index++) {
            // Copies the bottom i stack entries; Stack.get throws when i exceeds the stack size.
            segments[index] = (PathSegment) this.pathStack.get(index);
        }
        return new PathKey(segments);
    }

    public final void endRange() {
        int i = 0;
        HashUtils.check("Can't end range without starting a range!", this.rangeBuilder != null);
        while (true) {
            int depth = this.depth;
            StringBuilder sb = this.rangeBuilder;
            if (i >= depth) {
                sb.append(")");
                PathKey path = buildPath(this.rangeStart);
                String hash = HashUtils.hash(this.rangeBuilder.toString());
                this.labels.add(hash);
                this.ranges.add(path);
                // Clearing the builder allows the next startRange to open a new range.
                this.rangeBuilder = null;
                return;
            }
            sb.append(")");
            i++;
        }
    }

    public final void startRange() {
        if (this.rangeBuilder != null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        this.rangeBuilder = sb;
        sb.append("(");
        PathIterator iterator = new PathIterator(buildPath(this.depth));
        while (iterator.hasNext()) {
            PathSegment segment = (PathSegment) iterator.next();
            this.rangeBuilder.append(HashUtils.keyString(segment.key));
            this.rangeBuilder.append(":(");
        }
        this.rangeStart = this.depth;
        this.atFirstElement = false;
    }
}
