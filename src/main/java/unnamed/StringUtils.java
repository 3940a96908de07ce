/*
 * Static helpers that join strings with +, plus the id and name of the calling thread; they hold
 * no state and the class has no instances.
 */
package unnamed;

/**
 * Small string builders used by log and error messages, and the current thread's id and name.
 */
public final class StringUtils {
    private StringUtils() {}

    public static long currentThreadId() {
        return Thread.currentThread().getId();
    }

    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** prefix + value + suffix. */
    public static String concat(String prefix, String suffix, Object value) {
        // The value is the last argument but lands between prefix and suffix; a null value prints
        // as "null", as Java string concatenation does.
        return prefix + value + suffix;
    }

    /** prefix + value. */
    public static String concat(Object value, String prefix) {
        // The value comes first and the prefix second, yet the prefix leads the result; concatInt,
        // concatLong, withPrefix, prefixed and append below use the same order.
        return prefix + value;
    }

    public static String concatInt(int value, String prefix) {
        return prefix + value;
    }

    public static String concatLong(long value, String prefix) {
        return prefix + value;
    }

    public static String withPrefix(Object value, String prefix) {
        return prefix + value;
    }

    public static String prefixed(Object value, String prefix) {
        return prefix + value;
    }

    public static String append(Object value, String prefix) {
        return prefix + value;
    }

    /** prefix + number + suffix, e.g. "wait3.ts". */
    public static String formatWithNumber(String prefix, String suffix, long number) {
        return prefix + number + suffix;
    }

    public static String joinKey(Object key, String separator, Object value, String suffix) {
        // Joins key, separator, value and suffix in that order, e.g. ("w", "=", 3, ";") gives
        // "w=3;".
        return key + separator + value + suffix;
    }

    /** A builder holding first then second, to append more to. */
    public static StringBuilder builder(Object first, String second) {
        // Returns a new builder on each call.
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder startBuilder(Object first, String second) {
        return builder(first, second);
    }

    public static StringBuilder labelled(Object first, String second) {
        return builder(first, second);
    }
}
