/*
 * A single adapter class that stands in for many unrelated callback, provider and factory
 * interfaces by holding one delegate object and a kind tag. Each constructor picks the delegate,
 * and each interface method casts that delegate to the one type it needs and forwards the call,
 * sometimes with extra logic such as rope balancing, inset layout or session bookkeeping. Only
 * perform and visit read the kind tag to choose between two behaviours. The three session methods
 * share state through the SessionTracker's prefs: checkForeground and updateSession may mark a
 * session pending, and startSession clears that flag.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.ads.zzapl;
import com.google.android.gms.internal.ads.zzapq;
import com.google.android.gms.internal.ads.zzbzm;
import com.google.android.gms.internal.ads.zzgoa;
import com.google.android.gms.internal.measurement.zzs;
import com.google.android.gms.internal.measurement.zzv;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.google.firebase.auth.internal.zzbr;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectAdapter implements TreeVisitor, WebViewFactory, InsetsListener, ChildBoundsCallback, ViewCommand, ConnectionListener, ActivityResultListener, SymbolEncoder, SourceDataListener, zzgoa, zzapl, Continuation, SourceListener, zzv, ValueProvider {
    /**
     * Read only by perform and visit, where 10 and 0 select their special branches and every other
     * value takes the default branch.
     */
    public final int kind;
    /**
     * Never reassigned after construction; a method called on an instance whose target is of
     * another type fails with ClassCastException, and a null target fails with
     * NullPointerException on first use.
     */
    public final Object target;

    // Builds the provider graph; the outermost memoized provider becomes the target.
    public ObjectAdapter(ValueHolder holder) {
        this.kind = 26;
        // The inner adapter wraps holder with kind 24, so its get() yields holder.value each time
        // it is asked; the providers below depend on earlier ones, so they must be built in this
        // order.
        ObjectAdapter component = new ObjectAdapter(holder, 24);
        ValueProvider first = Providers.memoize(new TaskAdapter(component, 27));
        ValueProvider second = Providers.memoize(new ComponentProvider(component, first));
        ValueProvider module = Providers.memoize(new ModuleProvider(component));
        ValueProvider combined = Providers.memoize(new CombinedProvider(second, module, component));
        this.target = Providers.memoize(new CallbackAdapter(combined, 26));
    }

    public ObjectAdapter(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    public ObjectAdapter(View view) {
        this.kind = 7;
        // On API 30 and above the view is wrapped in a ViewController and its view field is
        // assigned again after construction; older versions get a CallbackAdapter instead, and
        // kind is 7 either way.
        if (Build.VERSION.SDK_INT >= 30) {
            ViewController controller = new ViewController(view, 9);
            controller.view = view;
            this.target = controller;
        } else {
            this.target = new CallbackAdapter(view, 9);
        }
    }

    public ObjectAdapter(int i) {
        this.kind = i;
        // Kind 13 gets the SymbolWriter that encode uses; every other kind gets an empty deque
        // that balance uses as its stack.
        switch (i) {
            case 13:
                this.target = new SymbolWriter(0);
                return;
            default:
                this.target = new ArrayDeque<>();
                return;
        }
    }

    /**
     * Source events are deliberately ignored here.
     */
    @Override
    public void onSourceEvent(EventSource source) {
    }

    @Override
    public int getChildStart(View view) {
        // The cast fails for children whose params are not ChildLayoutParams; the left margin is
        // subtracted so the margin counts as part of the child's extent.
        ViewGroup.MarginLayoutParams layoutParams = (ChildLayoutParams) view.getLayoutParams();
        return androidx.recyclerview.widget.e.A(view) - layoutParams.leftMargin;
    }

    @Override
    public boolean perform(View view) {
        int kind = this.kind;
        boolean handled = true;
        Object target = this.target;
        switch (kind) {
            case 10: {
                SwipeDismissBehavior behavior = (SwipeDismissBehavior) target;
                // If the behaviour refuses the view, nothing moves and false is returned as not
                // handled.
                boolean canDismiss = behavior.v(view);
                int rtl = 0;
                if (canDismiss) {
                    WeakHashMap cache = ViewInsetsHelper.cache;
                    // Direction 1 is View.LAYOUT_DIRECTION_RTL.
                    if (view.getLayoutDirection() == 1) {
                        rtl = 1;
                    }
                    int direction = behavior.e;
                    // Slides left by the full width when direction is 0 in RTL or 1 in LTR,
                    // otherwise right; for example width 300, direction 0, LTR gives offset +300.
                    view.offsetLeftAndRight(direction == 0 && rtl != 0 || direction == 1 && rtl == 0 ? -view.getWidth()
                            : view.getWidth());
                    // The view is hidden after the slide, and the listener is told only when one
                    // is set.
                    view.setAlpha(0.0F);
                    DismissCallback listener = behavior.b;
                    if (listener != null) {
                        listener.onDismiss(view);
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
            default: {
                ViewPager2 pager = (ViewPager2) view;
                PagerRef ref = (PagerRef) target;
                // Targets the page before the current one, e.g. item 3 becomes 2; the move happens
                // only when host.J is set, yet true is returned in both cases.
                int previousItem = pager.getCurrentItem() - 1;
                ViewPager2 host = (ViewPager2) ref.view;
                if (host.J) {
                    host.d(previousItem, true);
                }
                return true;
            }
        }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The raw object from the factory is cast to the boundary interface before returning.
        return (WebViewProviderBoundaryInterface) BoundaryCasts.cast(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(webView));
    }

    @Override
    public void onSourceData(EventSource source, EventInfo info, EventPayload payload, EventPayload extra) {
        ((EventQueue) this.target).post(new EventTask(this, source, extra, 9));
    }

    @Override
    public void startUp(StartUpOptions options, StartUpListener listener) {
        ((WebViewProviderFactoryBoundaryInterface) this.target).startUpWebView(new BoundaryHandler(new CallbackAdapter(options, 17), 0), new BoundaryHandler(new TaskAdapter(listener, 19), 0));
    }

    @Override
    public int getParentStart() {
        return ((androidx.recyclerview.widget.e) this.target).H();
    }

    // Pushes balanced pieces onto the stack, merging smaller ones so sizes stay ordered by depth.
    public void balance(ByteData data) {
        // Balanced pieces go onto the stack; an unbalanced RopeData is split and its halves
        // balanced left first, so byte order is kept.
        if (data.isBalanced()) {
            int size = data.size();
            // Turns a binarySearch miss into the index of the largest entry below size: insertion
            // point 3 returns -4, ++ gives -3, and -(-3)-1 gives 2.
            int index = Arrays.binarySearch(RopeData.minLengths, size);
            if (index < 0) {
                index++;
                index = -index - 1;
            }
            // The stack top is merged only when it is shorter than the minimum length of the bin
            // after data's bin.
            int binEnd = RopeData.minLengthAt(index + 1);
            ArrayDeque stack = (ArrayDeque) this.target;
            if (!stack.isEmpty() && ((ByteData) stack.peek()).size() < binEnd) {
                int binStart = RopeData.minLengthAt(index);
                // Pieces popped later lie further left, so each becomes the left child to keep the
                // original order.
                ByteData merged = (ByteData) stack.pop();
                while (!stack.isEmpty() && ((ByteData) stack.peek()).size() < binStart) {
                    ByteData left = (ByteData) stack.pop();
                    merged = new RopeData(left, merged);
                }
                // Data goes on the right because it follows every piece already on the stack.
                RopeData rope = new RopeData(merged, data);
                while (!stack.isEmpty()) {
                    int totalSize = rope.totalSize;
                    int ropeIndex = Arrays.binarySearch(RopeData.minLengths, totalSize);
                    if (ropeIndex < 0) {
                        ropeIndex++;
                        ropeIndex = -ropeIndex - 1;
                    }
                    // Compares against the bin after the rope's own bin; absorbing stops at the
                    // first stack piece at least that long.
                    ropeIndex++;
                    int nextLength = RopeData.minLengthAt(ropeIndex);
                    if (((ByteData) stack.peek()).size() >= nextLength) {
                        break;
                    }
                    ByteData left = (ByteData) stack.pop();
                    rope = new RopeData(left, rope);
                }
                stack.push(rope);
                return;
            }
            // Empty stack or a large enough top: data is pushed unchanged.
            stack.push(data);
            return;
        }
        if (data instanceof RopeData) {
            RopeData rope = (RopeData) data;
            balance(rope.left);
            balance(rope.right);
            return;
        }
        // Any other unbalanced type is reported through TypeErrors.unexpectedType.
        TypeErrors.unexpectedType(data.getClass(), "Has a new type of ByteString been created? Found ");
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryCasts.cast(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    public SettingsData parseSettings(JSONObject object) throws JSONException {
        // Throws JSONException when settings_version is missing or not an int, and the caller
        // receives it.
        int version = object.getInt("settings_version");
        SettingsTransform transform;
        // Only version 3 gets CurrentSettingsTransform; any other value is logged and falls back
        // to DefaultSettingsTransform.
        if (version != 3) {
            Log.e("FirebaseCrashlytics",
                    "Could not determine SettingsJsonTransform for settings version " + version
                    + ". Using default settings values.", null);
            transform = new DefaultSettingsTransform(8);
        } else {
            transform = new CurrentSettingsTransform(15);
        }
        return transform.transform((SettingsSource) this.target, object);
    }

    @Override
    public Object visit(PathKey path, Object value, Object accumulator) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                // A false value is passed on with a null value, a true value leaves the
                // accumulator unchanged, and a null value fails on unboxing.
                return !((Boolean) value).booleanValue() ? ((TreeVisitor) target).visit(path, null, accumulator) : accumulator;
            default: {
                Integer count = (Integer) accumulator;
                // Counts paths the lookup cannot find: accumulator 2 with a missing path returns
                // 3.
                return ((PathLookup) target).find(path) == null ? count.intValue() + 1 : count.intValue();
            }
        }
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public int getParentEnd() {
        androidx.recyclerview.widget.e manager = (androidx.recyclerview.widget.e) this.target;
        // Parent end is manager.n minus the value of manager.I().
        return manager.n - manager.I();
    }

    @Override
    public View getChildAt(int i) {
        return ((androidx.recyclerview.widget.e) this.target).u(i);
    }

    @Override
    public InsetsData onApplyInsets(View view, InsetsData insets) {
        NavigationView navigationView = (NavigationView) this.target;
        // The rect is allocated on first use and reused afterwards.
        if (navigationView.b == null) {
            navigationView.b = new Rect();
        }
        Rect bounds = navigationView.b;
        int left = insets.getLeft();
        InsetsImpl impl = insets.impl;
        bounds.set(left, insets.getTop(), insets.getRight(), insets.getBottom());
        MenuPresenter presenter = navigationView.t;
        presenter.getClass();
        int top = insets.getTop();
        int currentTop = presenter.topInset;
        boolean willNotDraw = false;
        // Top padding changes only when the top inset changes, and is 0 if the header has children
        // or applyTopInset is false; with no header children, the flag set and top 48, padding is
        // 48.
        if (currentTop != top) {
            presenter.topInset = top;
            int paddingTop = presenter.headerLayout.getChildCount() > 0 || !presenter.applyTopInset ? 0 : presenter.topInset;
            View list = presenter.menuView;
            list.setPadding(0, paddingTop, 0, list.getPaddingBottom());
        }
        View menuView = presenter.menuView;
        // The bottom inset is applied on every call, whether or not the top changed.
        menuView.setPadding(0, menuView.getPaddingTop(), 0, insets.getBottom());
        ViewInsetsHelper.dispatchInsets(presenter.headerLayout, insets);
        // Drawing is skipped when the system insets equal InsetValues.EMPTY or navigationView.a is
        // null.
        navigationView.setWillNotDraw(impl.getSystemInsets().equals(InsetValues.EMPTY) || navigationView.a == null ? true : willNotDraw);
        navigationView.postInvalidateOnAnimation();
        // Returns impl.consume() rather than the incoming insets.
        return impl.consume();
    }

    public void checkForeground() {
        SessionTracker tracker = (SessionTracker) this.target;
        tracker.checkThread();
        SessionPrefs prefs = tracker.prefs();
        MeasurementHost host = (MeasurementHost) tracker.host;
        host.clock.getClass();
        // Time comes from System.currentTimeMillis; the clock is only null-checked through
        // getClass.
        if (prefs.shouldStartSession(System.currentTimeMillis())) {
            tracker.prefs().sessionPending.set(true);
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND; otherwise the session stays
            // pending until updateSession sees the flag.
            if (info.importance == 100) {
                tracker.zzj().verbose.log("Detected application was in foreground");
                host.clock.getClass();
                startSession(System.currentTimeMillis());
            }
        }
    }

    @Override
    public int getChildEnd(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ChildLayoutParams) view.getLayoutParams();
        // Adds the right margin so the margin counts as part of the child's extent.
        return androidx.recyclerview.widget.e.D(view) + layoutParams.rightMargin;
    }

    @Override
    public void onActivityResult(Object obj) {
        ProxyBillingActivityV2 activity = (ProxyBillingActivityV2) this.target;
        ResultData activityResultData = (ResultData) obj;
        Intent intent = activityResultData.data;
        int i = zze.zzf(intent, "ProxyBillingActivityV2").a;
        ResultReceiver receiver = activity.d;
        if (receiver != null) {
            // The receiver gets the billing response code and the intent's extras, or null extras
            // when the intent is null.
            receiver.send(i, intent == null ? null : intent.getExtras());
        }
        int i2 = activityResultData.resultCode;
        // Logs unless resultCode is Activity.RESULT_OK (-1) and the response code is 0; the
        // activity finishes in every case.
        if (i2 != -1 || i != 0) {
            zze.zzl("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + i2 + " and billing's responseCode: " + i);
        }
        activity.finish();
    }

    @Override
    public void onConnected(Bundle bundle) {
        ((ConnectionHost) this.target).handleConnected();
    }

    @Override
    public void onConnectionSuspended(int i) {
        ((ConnectionHost) this.target).onConnectionSuspended(i);
    }

    @Override
    public SymbolMatrix encode(String str, int i, EnumMap enumMap) {
        if (i == 15) {
            // Only format 15 is accepted; a "0" is prefixed and it is encoded as format 8, so
            // "12345678901" becomes "012345678901".
            return ((SymbolWriter) this.target).encode("0".concat(String.valueOf(str)), 8, enumMap);
        }
        // Returns null only if Checks.fail returns instead of throwing.
        Checks.fail("Can only encode UPC-A, but got ".concat(Formats.nameOf(i)));
        return null;
    }

    public void updateSession(long time) {
        SessionTracker tracker = (SessionTracker) this.target;
        tracker.checkThread();
        tracker.checkInitialized();
        // When a new session is due, it is marked pending and the app state reset.
        if (tracker.prefs().shouldStartSession(time)) {
            tracker.prefs().sessionPending.set(true);
            ((MeasurementHost) tracker.host).appState().reset();
        }
        // Last active time is updated on every call, before the pending check.
        tracker.prefs().lastActiveTime.set(time);
        if (tracker.prefs().sessionPending.get()) {
            // startSession clears the flag only when the host is enabled, so a disabled host
            // leaves it pending.
            startSession(time);
        }
    }

    public void startSession(long time) {
        SessionTracker tracker = (SessionTracker) this.target;
        tracker.checkThread();
        MeasurementHost host = (MeasurementHost) tracker.host;
        // When the host is disabled nothing is recorded and the pending flag is left as it was.
        if (host.isEnabled()) {
            tracker.prefs().lastActiveTime.set(time);
            host.clock.getClass();
            // Elapsed realtime is used only for the log line.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            tracker.zzj().verbose.logSingle("Session started, time", elapsedRealtime);
            // Session id is time in whole seconds, e.g. 12345 ms gives 12.
            long sessionId = time / 1000L;
            Long boxedSessionId = sessionId;
            // The id is set as user property _sid and saved before pending is cleared and the _s
            // event is logged with the same id.
            tracker.events().setProperty(time, boxedSessionId, "auto", "_sid");
            tracker.prefs().sessionId.set(sessionId);
            tracker.prefs().sessionPending.set(false);
            Bundle bundle = new Bundle();
            bundle.putLong("_sid", sessionId);
            tracker.events().logEvent("auto", "_s", bundle, time);
            String referrer = tracker.prefs().sessionReferrer.get();
            // A _ssr event carrying _ffr is logged only when a session referrer is stored.
            if (!TextUtils.isEmpty(referrer)) {
                Bundle referrerBundle = Bundles.of("_ffr", referrer);
                tracker.events().logEvent("auto", "_ssr", referrerBundle, time);
            }
        }
    }

    @Override
    public Object then(Task task) {
        if (task.isSuccessful()) {
            // On success the action runs through the client and that call's result is returned.
            return ((RecaptchaTasksClient) task.getResult()).executeTask((RecaptchaAction) this.target);
        }
        Exception exception = task.getException();
        Preconditions2.checkNotNull(exception);
        // zzbr failures are logged at INFO (4 is Log.INFO) and turned into a successful task;
        // other failures propagate.
        if (exception instanceof zzbr) {
            if (Log.isLoggable("RecaptchaHandler", 4)) {
                Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - " + exception.getMessage());
            }
            return Tasks.forResult("");
        }
        return Tasks.forException(exception);
    }

    @Override
    public void zza(zzs level, String str, List list, boolean primary, boolean alternate) {
        BaseService service = (MeasurementService) this.target;
        LogChannel channel;
        // For ERROR and WARN, primary takes precedence over alternate; with neither set the plain
        // channel is used.
        switch (level) {
            case DEBUG:
                channel = service.zzj().debug;
                break;
            case ERROR:
                if (primary) {
                    channel = service.zzj().errorPrimary;
                    break;
                }
                if (!alternate) {
                    channel = service.zzj().error;
                    break;
                }
                channel = service.zzj().errorSecondary;
                break;
            case WARN:
                if (primary) {
                    channel = service.zzj().warnPrimary;
                    break;
                }
                if (!alternate) {
                    channel = service.zzj().warn;
                    break;
                }
                channel = service.zzj().warnSecondary;
                break;
            case VERBOSE:
                channel = service.zzj().verbose;
                break;
            default:
                channel = service.zzj().info;
                break;
        }
        int size = list.size();
        // One to three arguments use the formatted calls; zero or more than three log only the
        // message and drop the arguments.
        if (size != 1) {
            if (size != 2) {
                if (size != 3) {
                    channel.log(str);
                    return;
                }
                channel.logTriple(str, list.get(0), list.get(1), list.get(2));
                return;
            }
            // Unlike the other calls, the first argument comes before the message here.
            channel.logPair(list.get(0), str, list.get(1));
            return;
        }
        channel.logSingle(str, list.get(0));
    }

    @Override
    public Object get() {
        // Reads holder.value at call time, so later changes to it are seen.
        return ((ValueHolder) this.target).value;
    }

    @Override
    public void zza(zzapq error) {
        ((zzbzm) this.target).zzd(error);
    }

    @Override
    public AdResult zza() {
        AdRequestBuilder builder = (AdRequestBuilder) this.target;
        // Builds a BANNER request with the builder's context and a fresh empty Bundle, then
        // returns zza() of that result.
        return builder.build(builder.context, null, "BANNER", null, null, 0, null, new Bundle(), null).zza();
    }
}
