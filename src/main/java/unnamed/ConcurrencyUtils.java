/*
 * Static helpers for several jobs: cancelling a work chain, suspending for a coroutine delay,
 * listing processes that share the app's uid, reading XML and theme attributes and complex colors,
 * reflection lookups, and collecting an already finished future. The four reflection helpers share
 * one pattern. They return null at once when InstrumentationGuard.disabledClasses contains this
 * class. They turn the expected lookup or call failure into null, and report any other Throwable
 * to InstrumentationGuard before returning null. delay depends on interceptorOf to find what will
 * schedule its resume.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.work.impl.WorkDatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ConcurrencyUtils implements HttpParams {
    public static final AttributeKey REMOTE_ADDR_KEY = new AttributeKey("io.grpc.Grpc.TRANSPORT_ATTR_REMOTE_ADDR");
    public static final AttributeKey LOCAL_ADDR_KEY = new AttributeKey("io.grpc.Grpc.TRANSPORT_ATTR_LOCAL_ADDR");
    public static final AttributeKey SSL_SESSION_KEY = new AttributeKey("io.grpc.Grpc.TRANSPORT_ATTR_SSL_SESSION");

    public ConcurrencyUtils() {
    }

    /**
     * The counter is flushed before count is read, so the check sees whatever flush brings in. A
     * count of 0 or below yields the shared Counted.EMPTY instead of ref.
     */
    public static Counted keepIfCounted(Counted ref) {
        Counter counter;

        counter = ref.counter;
        counter.flush();
        return counter.count > 0 ? ref : Counted.EMPTY;
    }

    /**
     * Uses list as a stack to walk the id and all its transitive dependents depth first. Each
     * popped id that has not finished gets transaction block kind 11 run on it, and its dependents
     * are pushed. Only the root id, not its dependents, is then stopped in the processor and
     * cancelled in every scheduler.
     */
    public static final void cancelWorkChain(WorkManagerImpl manager, String id) {
        WorkSpecDao workSpecDao;
        DependencyDao dependencyDao;
        State state;
        Processor processor;
        WorkerWrapper worker;
        String id2;
        ArrayList list;
        WorkDatabase workDatabase = manager.workDatabase;

        // Throws NullPointerException here if the manager has no database, before any DAO is
        // touched.
        workDatabase.getClass();
        workSpecDao = workDatabase.workSpecDao();
        dependencyDao = workDatabase.dependencyDao();
        list = ListFactory.mutableListOf(new String[]{id});
        while (!list.isEmpty()) {
            id2 = (String) ListRemovalKt.removeLast(list);
            state = workSpecDao.getState(id2);
            // Work already in SUCCEEDED or FAILED is left alone, but its dependents are still
            // queued on the next line.
            if (!(state == State.SUCCEEDED) && !(state == State.FAILED)) {
                ((Number) Transactions.runInTransaction(workSpecDao.database, false, true, new TransactionBlock(id2, 11))).intValue();
            }
            list.addAll((Collection) dependencyDao.getDependentIds(id2));
        }
        processor = manager.processor;
        processor.getClass();
        Object lock = processor.lock;
        // Adding to stopped and removing the worker both happen while processor.lock is held. The
        // interrupt on the worker that was removed runs only after the lock is released.
        synchronized (lock) {
            Logger3.get().info(Processor.TAG, "Processor cancelling " + id);
            processor.stopped.add(id);
            worker = processor.removeWorker(id);
        }
        Processor.interrupt(id, worker, 1);
        for(Scheduler scheduler : (List<Scheduler>) manager.schedulers) {
            scheduler.cancel(id);
        }
    }

    /**
     * A non-positive j returns Unit.INSTANCE at once without suspending. Otherwise the intercepted
     * caller continuation is made cancellable, and for any j below Long.MAX_VALUE the context's
     * Delay is asked to resume it after j. With j equal to Long.MAX_VALUE nothing is scheduled, so
     * it ends only if resumed or cancelled elsewhere. A pending result comes back as
     * COROUTINE_SUSPENDED, anything else as Unit.
     */
    public static final Object delay(long j, LambdaImpl continuation) {
        TaskContinuation taskContinuation;
        Object result;

        if (j <= 0) {
            return Unit.INSTANCE;
        }
        taskContinuation = new TaskContinuation(1, AnimatorEndListener.intercepted(continuation));
        taskContinuation.initCancellability();
        if (j < Long.MAX_VALUE) {
            interceptorOf(taskContinuation.continuation).scheduleResumeAfterDelay(j, taskContinuation);
        }
        result = taskContinuation.getResult();
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    /**
     * A missing ActivityManager or a null process list gives an empty list instead of an error.
     * Example: for uid 10123 and running processes main (10123), :sync (10123) and another
     * (10200), two ProcessDetails come back, and only the one whose name equals the app's
     * processName is flagged current.
     */
    public static ArrayList getSameUidProcesses(Context context) {
        String currentProcessName;
        int currentProcessUid;
        Object systemService;
        ActivityManager activityManager;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses;
        ArrayList processes;
        ArrayList sameUidProcesses;
        ArrayList result;

        context.getClass();
        currentProcessUid = context.getApplicationInfo().uid;
        currentProcessName = context.getApplicationInfo().processName;
        systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        runningProcesses = null;
        if (activityManager != null) {
            runningProcesses = activityManager.getRunningAppProcesses();
        }
        processes = ListAccessKt.toArrayList((Iterable) (runningProcesses != null ? runningProcesses : EmptyList.INSTANCE));
        sameUidProcesses = new ArrayList();
        int size = processes.size();
        for (int i = 0; i < size; i++) {
            Object item = processes.get(i);
            if (((ActivityManager.RunningAppProcessInfo) item).uid == currentProcessUid) {
                sameUidProcesses.add(item);
            }
        }
        result = new ArrayList(CollectionSizes.sizeOrDefault(sameUidProcesses));
        int sameUidCount = sameUidProcesses.size();
        for (int i = 0; i < sameUidCount; i++) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) sameUidProcesses.get(i);
            String processName = info.processName;
            // Throws NullPointerException if a matching process reports no name.
            processName.getClass();
            int pid = info.pid;
            int importance = info.importance;
            boolean isCurrent = Objects2.equalsNullable(info.processName, currentProcessName);
            result.add(new ProcessDetails(isCurrent, processName, pid, importance));
        }
        return result;
    }

    /**
     * Returns the attribute id i itself, not the resolved resource id, when the theme resolves i
     * to a resource. Otherwise it returns the fallback i1. The resolveAttribute result is ignored:
     * an unresolved attribute leaves resourceId at ID_NULL (0), which selects i1.
     */
    public static int resolveResourceId(Context context, int i, int i1) {
        TypedValue outValue;
        Resources.Theme theme;

        outValue = new TypedValue();
        theme = context.getTheme();
        theme.resolveAttribute(i, outValue, true);
        if (outValue.resourceId != Resources.ID_NULL) {
            return i;
        }
        else {
            return i1;
        }
    }

    /**
     * Matches names exactly and ignores the namespace. Returns the value of the first match, or
     * null if none matches.
     */
    public static String getAttributeValueByName(XmlPullParser parser, String str) {
        int i;
        int count;

        count = parser.getAttributeCount();
        for(i = 0; i < count; i++) {
            if (parser.getAttributeName(i).equals(str)) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * ClassNotFoundException only means the class is absent and is not reported. Other throwables,
     * such as linkage or initializer errors, are reported.
     */
    public static final Class loadClassOrNull(String str) {
        Class cls;

        if (InstrumentationGuard.disabledClasses.contains(ConcurrencyUtils.class)) {
            return null;
        }
        try {
            cls = Class.forName(str);
            return cls;
        } catch (ClassNotFoundException unused) {
            return null;
        } catch (Throwable th) {
            InstrumentationGuard.report(ConcurrencyUtils.class, th);
            return null;
        }
    }

    public static final Method getDeclaredMethodOrNull(Class cls, String str, Class... clsArr) {
        Method method;

        if (InstrumentationGuard.disabledClasses.contains(ConcurrencyUtils.class)) {
            return null;
        }
        try {
            method = cls.getDeclaredMethod(str, Arrays.copyOf(clsArr, clsArr.length));
            return method;
        } catch (NoSuchMethodException unused) {
            return null;
        } catch (Throwable th) {
            InstrumentationGuard.report(ConcurrencyUtils.class, th);
            return null;
        }
    }

    /**
     * Uses the context's ContinuationInterceptor when it also implements Delay, otherwise
     * DefaultDelay.INSTANCE, so a non-null Delay always comes back.
     */
    public static final Delay interceptorOf(CoroutineContext context) {
        ContextElement element = context.get(ContinuationInterceptor.KEY);
        Delay delay;

        if (element instanceof Delay) {
            delay = (Delay) element;
        } else {
            delay = null;
        }
        return delay == null ? DefaultDelay.INSTANCE : delay;
    }

    /**
     * The future must already be done, or the precondition check fails. get() is retried after
     * each InterruptedException. The interrupt flag is set again on the current thread before
     * returning, or before rethrowing any other throwable such as ExecutionException. The future's
     * value is discarded.
     */
    public static void getDoneUninterruptibly(ResultFuture future) throws ExecutionException {
        Preconditions4.checkStateFormatted("Future was expected to be done: %s", future, future.isDone());
        boolean interrupted = false;
        while (true) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // keep waiting, restore the interrupt flag afterwards
                interrupted = true;
                continue;
            } catch (Throwable e) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }
    }

    public static final Method getMethodOrNull(Class cls, String str, Class... clsArr) {
        Method method;

        if (InstrumentationGuard.disabledClasses.contains(ConcurrencyUtils.class)) {
            return null;
        }
        try {
            method = cls.getMethod(str, Arrays.copyOf(clsArr, clsArr.length));
            return method;
        } catch (NoSuchMethodException unused) {
            return null;
        } catch (Throwable th) {
            InstrumentationGuard.report(ConcurrencyUtils.class, th);
            return null;
        }
    }

    /**
     * Returns a plain color of value 0 when the android-namespace attribute is absent, or when
     * inflation throws or yields null. A color literal whose type lies in
     * TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT becomes a plain color of its data without
     * inflating. Any other value is read as a resource id and inflated with theme, and exceptions
     * are logged.
     */
    public static ComplexColorCompat loadComplexColor(TypedArray array, XmlPullParser parser, Resources.Theme theme, String str, int i) {
        ComplexColorCompat res;
        Resources resources;
        int resourceId;
        TypedValue typedValue;

        if (ConcurrencyUtils.hasAttribute(parser, str)) {
            typedValue = new TypedValue();
            array.getValue(i, typedValue);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return new ComplexColorCompat(null, null, typedValue.data, 2);
            }
            resources = array.getResources();
            resourceId = array.getResourceId(i, 0);
            try {
                res = ComplexColorCompat.inflate(resources, resourceId, theme);
            } catch (Exception e) {
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                res = null;
            }
            if (res != null) {
                return res;
            }
        }
        return new ComplexColorCompat(null, null, 0, 2);
    }

    /**
     * Presence is checked by name in the android namespace through the parser, but the value is
     * read from array at index i. Both must refer to the same attribute.
     */
    public static String getNamedString(TypedArray array, XmlPullParser parser, String s, int i) {
        if (hasAttribute(parser, s)) {
            return array.getString(i);
        }
        return null;
    }

    /**
     * Only the android resource namespace is checked, so a same-named attribute in another
     * namespace counts as absent.
     */
    public static boolean hasAttribute(XmlPullParser parser, String str) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", str) != null;
    }

    /**
     * Duplicate elements collapse into one entry.
     */
    public static HashSet newHashSet(Object... elements) {
        HashSet set = new HashSet<>(CollectionCapacity.hashCapacity(elements.length));
        ArrayUtils.addAll(elements, set);
        return set;
    }

    /**
     * A non-null obj is first cast to cls, so a receiver of the wrong type throws
     * ClassCastException, which the outer catch reports. A null obj is passed as is.
     * IllegalAccessException and InvocationTargetException give null without a report, so that
     * null cannot be told apart from a method that returned null.
     */
    public static final Object invokeMethod(Class cls, Method method, Object obj, Object... args) {
        Object result;

        if (InstrumentationGuard.disabledClasses.contains(ConcurrencyUtils.class)) {
            return null;
        }
        try {
            cls.getClass();
            method.getClass();
            if (obj != null) {
                obj = cls.cast(obj);
            }
            try {
                result = method.invoke(obj, Arrays.copyOf(args, args.length));
                return result;
            } catch (IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        } catch (Throwable th) {
            InstrumentationGuard.report(ConcurrencyUtils.class, th);
            return null;
        }
    }

    /**
     * True only when the current event is START_TAG and the tag name equals str exactly.
     */
    public static boolean isStartTagNamed(XmlPullParser parser, String str) throws XmlPullParserException {
        return (parser.getEventType() == XmlPullParser.START_TAG)
                && parser.getName().equals(str);
    }

    /**
     * Wraps function2 in a FutureCoroutine on coroutineContext with CoroutineStart.DEFAULT and
     * returns the ListenableFuture that CoroutineFutures.future builds from it. A null context
     * throws at the getClass check.
     */
    public static ListenableFuture asFuture(CoroutineContext coroutineContext, BinaryInvoker function2) {
        coroutineContext.getClass();
        return CoroutineFutures.future(new FutureCoroutine(coroutineContext, CoroutineStart.DEFAULT, function2, 12));
    }

    /**
     * Without a theme, values come from resources alone. With a theme, styled attributes resolve
     * with no default style attribute or resource (both 0).
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] iArr) {
        if (theme == null) {
            return resources.obtainAttributes(set, iArr);
        }
        return theme.obtainStyledAttributes(set, iArr, 0, 0);
    }

    /**
     * The builder is seeded with the simple class name of obj. A null obj throws.
     */
    public static ToStringBuilder tagOf(Object obj) {
        return new ToStringBuilder(obj.getClass().getSimpleName());
    }

    public ConcurrencyUtils(int i) {
    }
}
