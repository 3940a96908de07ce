/*
 * Immutable width and height pair where each side is non-negative or -1, and UNSPECIFIED is -1 by
 * -1. Equality compares both sides, and toString gives forms such as 640x480.
 */
package unnamed;

public final class IntSize {

    public final static IntSize UNSPECIFIED = new IntSize(-1, -1);
    public final int width;
    public final int height;

    static {
        new IntSize(0, 0);
    }

    public IntSize(int width, int height) {
        // -1 is accepted as a marker next to non-negative sizes; (-2, 5) fails the check.
        Checks.checkArgument((width == -1 || width >= 0) && (height == -1 || height >= 0));
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntSize)) {
            return false;
        }
        final IntSize otherSize = (IntSize) other;

        return width == otherSize.width &&
                height == otherSize.height;
    }

    @Override
    public final int hashCode() {
        // rotate the width by 16 bits before combining it with the height
        return height ^ (width >>> 16 | width << 16);
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
