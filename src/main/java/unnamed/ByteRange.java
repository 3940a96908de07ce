package unnamed;

/**
 * A range given by a non-negative start and end, compared by value.
 */
public final class ByteRange {
    public static final ByteRange ZERO  = new ByteRange(0, 0);
    public static final ByteRange UNBOUNDED = new ByteRange(Long.MAX_VALUE, Long.MAX_VALUE);
    public static final ByteRange DEFAULT;

    static {
        new ByteRange(Long.MAX_VALUE, 0);
        new ByteRange(0, Long.MAX_VALUE);
        // DEFAULT is the same instance as ZERO, so the two are equal both by value and by
        // reference.
        DEFAULT = ZERO;
    }

    /**
     * The start and end of the range.
     */
    public final long start;
    public final long end;

    /**
     * Construct a range with a start and end.
     */
    public ByteRange(long start, long end) {
        // Negative ends are rejected, so the ZERO to UNBOUNDED constants cover the whole allowed
        // range.
        androidx.media3.common.util.Assertions.checkArgument(start >= 0);
        androidx.media3.common.util.Assertions.checkArgument(end >= 0);

        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || ByteRange.class != obj.getClass()) {
            return false;
        }

        ByteRange that = (ByteRange) obj;
        return this.start == that.start && this.end == that.end;
    }

    @Override
    public final int hashCode() {
        // The casts keep only the low 32 bits, so ranges differing only in high bits collide but
        // stay correct under equals.
        int hash = (int) start;
        return hash * 31 + (int) end;
    }
}
