/*
 * A path made of string segments. concat, append and popLast build a new list and pass it to
 * withSegments, so each subclass returns its own type. Paths compare segment by segment, the
 * shorter one counting as smaller when one is a prefix of the other, and equals uses the same
 * comparison.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class SegmentPath implements Comparable
{
    public final List segments;
    
    public SegmentPath(final List segments) {
        this.segments = segments;
    }
    
    public abstract String toPathString();
    
    public abstract SegmentPath withSegments(final List list);
    
    public final SegmentPath concat(final SegmentPath segmentPath) {
        // Copies into a new list, so this path's segments are left unchanged.
        final ArrayList list = new ArrayList(this.segments);
        list.addAll(segmentPath.segments);
        return this.withSegments(list);
    }
    
    public final SegmentPath append(final String s) {
        final ArrayList list = new ArrayList(this.segments);
        list.add(s);
        return this.withSegments(list);
    }
    
    // Drops the first five segments
    public final SegmentPath popFirst() {
        final List list = this.segments;
        final int size = list.size();
        // Fails when there are fewer than five segments; the result is always a BasicPath and is
        // not built through withSegments.
        Validation.check(size >= 5, "Can't call popFirst with count > length() (%d > %d)", 5, size);
        return new BasicPath(list.subList(5, size));
    }
    
    public final SegmentPath popLast() {
        final List list = this.segments;
        // The prefix is a subList view of this path's list, not a copy; on an empty path this
        // becomes subList(0, -1), which throws.
        return this.withSegments(list.subList(0, list.size() - 1));
    }
    
    public final boolean isEmpty() {
        return this.segments.size() == 0;
    }
    
    public final String lastSegment() {
        final List list = this.segments;
        return (String) list.get(list.size() - 1);
    }
    
    public final String getSegment(final int index) {
        return (String) this.segments.get(index);
    }
    
    @Override
    public final int compareTo(final Object o) {
        return this.compareSegments((SegmentPath)o);
    }
    
    public final int compareSegments(final SegmentPath segmentPath) {
        final int size = this.segments.size();
        final int size2 = segmentPath.segments.size();
        // Example: [a, c] against [a, b, z] is decided by c against b alone; [a, b] against [a, b,
        // c] falls through to comparing the sizes 2 and 3.
        for (int n = 0; n < size && n < size2; ++n) {
            final int compareTo = this.getSegment(n).compareTo(segmentPath.getSegment(n));
            if (compareTo != 0) {
                return compareTo;
            }
        }
        return Comparisons.compareInts(size, size2);
    }
    
    @Override
    public final boolean equals(final Object o) {
        return this == o || (o instanceof SegmentPath && this.compareSegments((SegmentPath)o) == 0);
    }
    
    @Override
    public final int hashCode() {
        return (this.getClass().hashCode() + 37) * 37 + this.segments.hashCode();
    }
    
    @Override
    public final String toString() {
        return this.toPathString();
    }
}
