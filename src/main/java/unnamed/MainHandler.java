/*
 * Creates asynchronous Handlers for a Looper, choosing the mechanism by API level. At class load
 * it also tries to wrap one for the main looper in a LooperDispatcher, turning any failure into a
 * FailureResult instead of an exception.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class MainHandler {
    private static volatile Choreographer choreographer;

    static {
        // Builds the main-thread dispatcher; a failure is kept as a result instead of being thrown.
        Object result;
        try {
            result = new LooperDispatcher(createHandler(Looper.getMainLooper()), false);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        LooperDispatcher dispatcher = (LooperDispatcher) (result instanceof FailureResult ? null : result);
    }

    /**
     * On API 28 and above, calls Handler.createAsync reflectively. Below that, it uses the
     * (Looper, Callback, boolean) constructor with async set to true, falling back to a plain
     * Handler if that constructor is missing. Other failures are rethrown unchanged.
     */
    public static final Handler createHandler(Looper looper) {
        try {
            int i = Build.VERSION.SDK_INT;
            if (i >= 28) {
                Object invoke = Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
                invoke.getClass();
                return (Handler) invoke;
            }
            Constructor<Handler> declaredConstructor;
            try {
                declaredConstructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            } catch (NoSuchMethodException unused) {
                return new Handler(looper);
            }
            return declaredConstructor.newInstance(looper, null, Boolean.TRUE);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates as is; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
