package unnamed;

import cz.renrotix.securitycamera.common.SCException;

/**
 * Reports a condition that should not happen: logs it as an error and records it as a non-fatal
 * exception with the crash reporter, so it reaches the developers with the user's id.
 */
public final class ErrorReporter {
    private ErrorReporter() {}

    public static void report(String message) {
        // Logged here and again by recordException.
        Log2.rootTree.e(message);
        CrashReporter.getInstance().recordException(new SCException(message));
    }

    /**
     * Records only; recordException writes the log line.
     */
    public static void report(Throwable t) {
        CrashReporter.getInstance().recordException(t);
    }

    /** A broken precondition the caller cannot go on from: reported, then thrown. */
    public static void fail(String message) {
        report(message);
        throw new IllegalStateException(message);
    }

    /**
     * Same as fail: reports and throws IllegalStateException.
     */
    public static void fatal(String message) {
        fail(message);
    }
}
