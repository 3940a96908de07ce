/*
 * Forwards async sections, counters and the enabled check directly to android.os.Trace. A begin
 * and end pair must use the same name and cookie to match.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceHelper {

    public static void beginAsyncSection(String methodName, int cookie) {
        Trace.beginAsyncSection(methodName, cookie);
    }

    public static void endAsyncSection(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }

    public static void setCounter(String counterName, long counterValue) {
        Trace.setCounter(counterName, counterValue);
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }

}
