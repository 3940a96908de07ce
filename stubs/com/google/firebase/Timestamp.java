// Stand-in for com.google.firebase.Timestamp (firebase-common is served, but it would have to run
// beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase;

import java.util.Date;

/** Stand-in for com.google.firebase.Timestamp: seconds and nanoseconds since the epoch. */
public final class Timestamp implements Comparable<Timestamp> {
    private final long seconds;
    private final int nanoseconds;

    /**
     * No range check on either field, unlike Firebase, which throws IllegalArgumentException for
     * nanoseconds outside 0 to 999,999,999.
     */
    public Timestamp(long seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Timestamp(Date date) {
        long ms = date.getTime();
        long s = Math.floorDiv(ms, 1000L);
        this.seconds = s;
        this.nanoseconds = (int) (ms - s * 1000L) * 1000000;
    }

    public static Timestamp now() { return new Timestamp(new Date()); }

    public long getSeconds() { return seconds; }

    public int getNanoseconds() { return nanoseconds; }

    public Date toDate() { return new Date(seconds * 1000L + nanoseconds / 1000000); }

    @Override
    public int compareTo(Timestamp other) {
        if (seconds != other.seconds) return Long.compare(seconds, other.seconds);
        return Integer.compare(nanoseconds, other.nanoseconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && compareTo((Timestamp) o) == 0;
    }

    @Override
    public int hashCode() { return (int) (seconds * 37 + nanoseconds); }

    @Override
    public String toString() { return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")"; }
}
