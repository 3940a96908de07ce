/*
 * An immutable value holding three timestamps. equals compares all three, hashCode mixes them with
 * the multiplier 1000003, and toString lists them by name.
 */
package unnamed;

public final class StartupTime {
    public final long elapsedRealtime;

    public final long epochMillis;

    public final long uptimeMillis;

    /**
     * The constructor takes epochMillis first, which differs from the field declaration order.
     */
    public StartupTime(long epochMillis, long elapsedRealtime, long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this)
            return true;
        if (other instanceof StartupTime) {
            StartupTime startupTime = (StartupTime) other;
            // Two instances are equal only if all three longs match.
            return ((this.epochMillis == startupTime.epochMillis) && (this.elapsedRealtime == startupTime.elapsedRealtime) && (this.uptimeMillis == startupTime.uptimeMillis));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long l = this.epochMillis;
        // Each long is folded to an int by XOR-ing its high and low 32-bit halves.
        int i = (int) (l ^ l >>> 32);
        l = this.elapsedRealtime;
        int j = (int) (l ^ l >>> 32);
        l = this.uptimeMillis;
        // 0xF4243 is 1000003, the same multiplier used to mix in the following fields. The final
        // uptimeMillis halves are XOR-ed in directly rather than folded first.
        return (1000003 * (i ^ 0xF4243) ^ j) * 1000003 ^ (int) (l >>> 32) ^ (int) l;
    }

    @Override
    public final String toString() {
        long l1 = this.epochMillis;
        long l2 = this.elapsedRealtime;
        long l3 = this.uptimeMillis;
        StringBuilder builder = new StringBuilder("StartupTime{epochMillis=");
        builder.append(l1).append(", elapsedRealtime=").append(l2).append(", uptimeMillis=");
        return MessageFormatter.format(builder, l3, "}");
    }
}
