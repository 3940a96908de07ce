/*
 * Record of a named, categorized event at a timestamp, with persistence and expiry settings; sent
 * is the only mutable field and starts false.
 */
package unnamed;

public final class TimestampedEntry {

    public final String name;
    public final String category;
    public final long timestamp;
    public boolean sent;
    public final boolean persistent;
    public final long expiryMillis;

    public TimestampedEntry(
            String name,
            String category,
            long timestamp,
            boolean persistent,
            long expiryMillis
    ) {
        this.name = name;
        this.category = category;
        this.timestamp = timestamp;
        this.sent = false;
        this.persistent = persistent;
        this.expiryMillis = expiryMillis;
    }

    public TimestampedEntry(String name,
                            String category,
                            long timestamp) {
        // Shorthand for a non-persistent entry whose expiryMillis is 0.
        this(name, category, timestamp, false, 0);
    }
}
