package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's crash and non-fatal error reporter (the role Crashlytics plays): keeps the signed-in
 * user's id and the recorded exceptions of this run, and writes each one to the log.
 */
public final class CrashReporter {
    /**
     * Cap on kept exceptions: past 100 the oldest is dropped, so memory stays bounded in a long
     * run.
     */
    private static final int MAX_RECORDED = 100;
    private static CrashReporter instance;
    private final List<Throwable> recorded = new ArrayList<>();
    private String userId = "";

    private CrashReporter() {}

    public static synchronized CrashReporter getInstance() {
        if (instance == null) instance = new CrashReporter();
        return instance;
    }

    public synchronized void setUserId(String userId) {
        // Null becomes empty so log lines show no "null" id.
        this.userId = userId == null ? "" : userId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void recordException(Throwable t) {
        // Removing index 0 shifts the whole list, cheap enough at this size.
        if (recorded.size() >= MAX_RECORDED) recorded.remove(0);
        recorded.add(t);
        Log2.rootTree.e(t, "Non-fatal error recorded for user %s", userId);
    }

    /** The exceptions recorded in this run, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        // A copy, so callers can iterate while other threads record more.
        return new ArrayList<>(recorded);
    }
}
