package unnamed;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A destination for the app's log calls (the Timber "Tree" model): the public methods format the
 * message (String.format only when args are given) and append the throwable's stack trace, then
 * hand the result to {@link #log(int, String, String, Throwable)}. Trees are planted in
 * {@link Log2#trees}; {@link Log2#logger} fans every call out to them.
 */
public abstract class LogTree {
    /**
     * Per thread, so a tag set on one thread never labels another thread's message.
     */
    final ThreadLocal<String> explicitTag = new ThreadLocal<>();

    /** The tag set for the next call on this thread (then cleared). */
    protected String getTag() {
        String tag = explicitTag.get();
        // The tag is used once: after this read the next call falls back to the default tag.
        if (tag != null) explicitTag.remove();
        return tag;
    }

    public void v(String message, Object... args) { prepareLog(Log.VERBOSE, null, message, args); }
    public void v(Throwable t, String message, Object... args) { prepareLog(Log.VERBOSE, t, message, args); }
    /**
     * A throwable-only call logs its stack trace as the whole message.
     */
    public void v(Throwable t) { prepareLog(Log.VERBOSE, t, null); }

    public void d(String message, Object... args) { prepareLog(Log.DEBUG, null, message, args); }
    public void d(Throwable t, String message, Object... args) { prepareLog(Log.DEBUG, t, message, args); }
    public void d(Throwable t) { prepareLog(Log.DEBUG, t, null); }

    public void i(String message, Object... args) { prepareLog(Log.INFO, null, message, args); }
    public void i(Throwable t, String message, Object... args) { prepareLog(Log.INFO, t, message, args); }
    public void i(Throwable t) { prepareLog(Log.INFO, t, null); }

    public void w(String message, Object... args) { prepareLog(Log.WARN, null, message, args); }
    public void w(Throwable t, String message, Object... args) { prepareLog(Log.WARN, t, message, args); }
    public void w(Throwable t) { prepareLog(Log.WARN, t, null); }

    public void e(String message, Object... args) { prepareLog(Log.ERROR, null, message, args); }
    public void e(Throwable t, String message, Object... args) { prepareLog(Log.ERROR, t, message, args); }
    public void e(Throwable t) { prepareLog(Log.ERROR, t, null); }

    public void wtf(String message, Object... args) { prepareLog(Log.ASSERT, null, message, args); }
    public void wtf(Throwable t, String message, Object... args) { prepareLog(Log.ASSERT, t, message, args); }
    public void wtf(Throwable t) { prepareLog(Log.ASSERT, t, null); }

    public void log(int priority, String message, Object... args) { prepareLog(priority, null, message, args); }
    public void log(int priority, Throwable t, String message, Object... args) { prepareLog(priority, t, message, args); }
    public void log(int priority, Throwable t) { prepareLog(priority, t, null); }

    /** Whether a message of this priority and tag is written at all. */
    protected boolean isLoggable(String tag, int priority) {
        // By default everything is written; subclasses override this to filter.
        return true;
    }

    private void prepareLog(int priority, Throwable t, String message, Object... args) {
        // Read before the filter, so an explicit tag is used up even when the message is dropped.
        String tag = getTag();
        // Checked before formatting, so filtered messages never pay for String.format.
        if (!isLoggable(tag, priority)) return;
        // An empty message counts as none: without a throwable nothing is logged, with one only
        // the stack trace is.
        if (message != null && message.isEmpty()) message = null;
        if (message == null) {
            if (t == null) return;
            message = getStackTraceString(t);
        } else {
            // Formatting only with args lets a plain message contain '%'; with args, a bad format
            // makes String.format throw.
            if (args != null && args.length > 0) message = formatMessage(message, args);
            if (t != null) message += "\n" + getStackTraceString(t);
        }
        log(priority, tag, message, t);
    }

    protected String formatMessage(String message, Object[] args) {
        return String.format(message, args);
    }

    private static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** Writes one formatted message; tag may be null. */
    protected abstract void log(int priority, String tag, String message, Throwable t);

    /** A tree that writes to android.util.Log, tagged with the calling class's name. */
    public static class DebugTree extends LogTree {
        @Override protected String getTag() {
            String tag = super.getTag();
            if (tag != null) return tag;
            // Walks the stack to the first caller outside the logging classes; startsWith also
            // skips LogTree's nested classes such as DebugTree.
            for (StackTraceElement el : new Throwable().getStackTrace()) {
                String cn = el.getClassName();
                if (!cn.startsWith(LogTree.class.getName()) && !cn.equals(Logger2.class.getName()) && !cn.equals(Log2.class.getName())) {
                    String name = cn.substring(cn.lastIndexOf('.') + 1);
                    int dollar = name.indexOf('$');
                    // Drops the inner-class suffix, so "a.b.MainActivity$1" gives "MainActivity";
                    // a name starting with '$' is kept whole.
                    if (dollar > 0) name = name.substring(0, dollar);
                    // 23 characters is the tag length limit of android.util.Log on older Android
                    // releases.
                    return name.length() > 23 ? name.substring(0, 23) : name;
                }
            }
            // Used only when every frame on the stack belongs to the logging classes.
            return "SecurityCamera";
        }

        @Override protected void log(int priority, String tag, String message, Throwable t) {
            // ASSERT goes through Log.wtf so the platform's wtf handling applies instead of a
            // plain print.
            if (priority == Log.ASSERT) Log.wtf(tag, message);
            else Log.println(priority, tag, message);
        }
    }
}
