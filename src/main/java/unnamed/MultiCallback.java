/*
 * Gathers many small single-method callbacks in one class: each interface method is implemented
 * once, and only zza looks at kind, so instances differ only in which supplier that method calls.
 * The rest are standalone helpers: a lazily created ChoreographerHolder singleton, a default
 * ErrorClassification, a parser for error code lists from JSON, a scope check and a calendar style
 * factory that validates insets. A task continuation turns a failed RPC into an IOException, and
 * profile installer results are logged by name.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.android.gms.internal.measurement.zzmz;
import com.google.android.gms.internal.measurement.zzne;
import com.google.android.gms.internal.measurement.zznx;
import com.google.android.gms.internal.measurement.zzpg;
import com.google.android.gms.internal.play_billing.zzlk;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiCallback implements ResultMapper, Continuation, ValueConverter, ServerSocketProvider, ProfileInstallListener, ComponentCreator, ValueSupplier, InstanceConstructor {
    public static final MultiCallback STYLE_1 = new MultiCallback(1);
    public static final DividerSpec DIVIDER_1 = new DividerSpec(1);
    public static final DividerSpec DIVIDER_0 = new DividerSpec(0);
    public static final MultiCallback STYLE_3 = new MultiCallback(3);
    /**
     * Read only by zza to choose which supplier to call; the other methods ignore it.
     */
    public final int kind;

    public MultiCallback(int i) {
        this.kind = i;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }

    @Override
    public Object then(Task task) throws IOException {
        if (task.isSuccessful()) {
            return (Bundle) task.getResult();
        }
        if (Log.isLoggable("Rpc", 3)) {
            String valueOf = String.valueOf(task.getException());
            StringBuilder sb = new StringBuilder(valueOf.length() + 23);
            sb.append("Error making request: ");
            sb.append(valueOf);
            Log.d("Rpc", sb.toString());
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", task.getException());
    }

    @Override
    public Object createComponent(LocalBroadcaster busLocator) {
        // Looks up the Executor registered under the BackgroundQualifier key and returns it
        // wrapped by ExecutorUtils.
        Object k = busLocator.getQualified(new QualifiedKey(BackgroundQualifier.class, Executor.class));
        return ExecutorUtils.wrap((Executor) k);
    }

    @Override
    public Object construct() {
        return new TreeSet();
    }

    @Override
    public Object apply(Object obj) {
        return ((zzlk) obj).zzh();
    }

    /**
     * Returns the shared ChoreographerHolder, creating it on first use. The first read takes no
     * lock; on a miss it locks this, returns null while the SDK is not initialized, reads again in
     * case another thread stored one, and otherwise creates and stores a new holder. Once
     * InstrumentationGuard lists the class as crashing, reads and the store are skipped, so each
     * call past the initialized check builds a fresh holder that is never kept.
     */
    public ChoreographerHolder getChoreographerHolder() {
        boolean contains = InstrumentationGuard.crashingObjects.contains(ChoreographerHolder.class);
        ChoreographerHolder choreographerHolder2 = null;
        ChoreographerHolder choreographerHolder;
        if (!contains) {
            try {
                choreographerHolder = ChoreographerHolder.instance;
            } catch (Throwable th2) {
                InstrumentationGuard.handleThrowable(ChoreographerHolder.class, th2);
                choreographerHolder = null;
            }
        } else {
            choreographerHolder = null;
        }
        if (choreographerHolder != null) {
            return choreographerHolder;
        }
        synchronized (this) {
            if (!SdkState.initialized.get()) {
                return null;
            }
            if (!InstrumentationGuard.crashingObjects.contains(ChoreographerHolder.class)) {
                try {
                    choreographerHolder2 = ChoreographerHolder.instance;
                } catch (Throwable th3) {
                    InstrumentationGuard.handleThrowable(ChoreographerHolder.class, th3);
                }
            }
            if (choreographerHolder2 == null) {
                choreographerHolder2 = new ChoreographerHolder(0, (byte) 0);
                if (!InstrumentationGuard.crashingObjects.contains(ChoreographerHolder.class)) {
                    try {
                        ChoreographerHolder.instance = choreographerHolder2;
                    } catch (Throwable th4) {
                        InstrumentationGuard.handleThrowable(ChoreographerHolder.class, th4);
                    }
                }
            }
            return choreographerHolder2;
        }
    }

    /**
     * Builds the default classification on the first call and returns the same static instance
     * afterwards; the lock taken is this instance.
     */
    public synchronized ErrorClassification getDefaultClassification() {
        if (ErrorClassification.defaultInstance == null) {
            ErrorClassification.defaultInstance = createDefaultClassification();
        }
        return ErrorClassification.defaultInstance;
    }

    /**
     * Two groups of error codes, each mapped to null instead of a subcode set, fill the second and
     * third constructor slots; the other slots are null.
     */
    public static ErrorClassification createDefaultClassification() {
        HashMap firstGroup = MapUtils.hashMapOf(new ValuePair(2, null), new ValuePair(4, null), new ValuePair(9, null), new ValuePair(17, null), new ValuePair(341, null));
        HashMap secondGroup = MapUtils.hashMapOf(new ValuePair(102, null), new ValuePair(190, null), new ValuePair(412, null));
        return new ErrorClassification(null, firstGroup, secondGroup, null, null, null);
    }

    /**
     * True when the scope starts with publish or manage or is contained in LoginManager.c; null
     * gives false.
     */
    public static boolean isAllowedScope(String str) {
        return str != null && (str.startsWith("publish") || str.startsWith("manage") || LoginManager.c.contains(str));
    }

    /**
     * Maps each item's code to its set of nonzero subcodes, returning null when items is missing
     * or empty. Items that are not objects or have code 0 are skipped, a missing or empty subcodes
     * array maps the code to null, and a repeated code keeps its last entry. Example: items
     * [{code:190,subcodes:[460,0]},{code:0}] yields {190=[460]}, while subcodes [0] give an empty
     * set.
     */
    public static HashMap parseCodes(JSONObject jSONObject) {
        JSONArray optJSONArray = jSONObject.optJSONArray("items");
        if (optJSONArray == null || optJSONArray.length() == 0) {
            return null;
        }
        HashMap hashMap = new HashMap();
        int length = optJSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                int optInt = optJSONObject.optInt("code");
                if (optInt != 0) {
                    HashSet hashSet = null;
                    JSONArray optJSONArray2 = optJSONObject.optJSONArray("subcodes");
                    if (optJSONArray2 != null && optJSONArray2.length() > 0) {
                        HashSet hashSet2 = new HashSet();
                        int length2 = optJSONArray2.length();
                        for (int i2 = 0; i2 < length2; i2++) {
                            int optInt2 = optJSONArray2.optInt(i2);
                            if (optInt2 != 0) {
                                hashSet2.add(Integer.valueOf(optInt2));
                            }
                        }
                        hashSet = hashSet2;
                    }
                    hashMap.put(Integer.valueOf(optInt), hashSet);
                }
            }
        }
        return hashMap;
    }

    /**
     * Rejects a style resource id of 0, reads the four pixel offsets into a Rect from attribute
     * indexes 0, 2, 1 and 3 as left, top, right and bottom, recycles the TypedArray, then checks
     * each offset is non-negative before returning a new instance of kind 5.
     */
    public static MultiCallback create(Context context, int i) {
        boolean z = true;
        if (i != 0) {
            z = false;
        }
        ArgChecks.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", !z);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(i, Styleables.CALENDAR_ITEM);
        Rect rect = new Rect(obtainStyledAttributes.getDimensionPixelOffset(0, 0), obtainStyledAttributes.getDimensionPixelOffset(2, 0), obtainStyledAttributes.getDimensionPixelOffset(1, 0), obtainStyledAttributes.getDimensionPixelOffset(3, 0));
        ResourceHelper.getColorStateList(context, obtainStyledAttributes, 4);
        ResourceHelper.getColorStateList(context, obtainStyledAttributes, 9);
        ResourceHelper.getColorStateList(context, obtainStyledAttributes, 7);
        obtainStyledAttributes.getDimensionPixelSize(8, 0);
        ShapeBuilders.builder(context, obtainStyledAttributes.getResourceId(5, 0), obtainStyledAttributes.getResourceId(6, 0), new AbsoluteSize(0.0f)).build();
        obtainStyledAttributes.recycle();
        MultiCallback multiCallback = new MultiCallback(5);
        ArgChecks.checkNonNegative(rect.left);
        ArgChecks.checkNonNegative(rect.top);
        ArgChecks.checkNonNegative(rect.right);
        ArgChecks.checkNonNegative(rect.bottom);
        return multiCallback;
    }

    @Override
    public void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Codes 6, 7 and 8 go to the error log with obj as the throwable and every other code to
     * debug; a code without a name, such as 9, is logged as an empty string.
     */
    @Override
    public void onResult(int i, Object obj) {
        String str;
        if (i != 11) {
            switch (i) {
                case 1:
                    str = "RESULT_INSTALL_SUCCESS";
                    break;
                case 2:
                    str = "RESULT_ALREADY_INSTALLED";
                    break;
                case 3:
                    str = "RESULT_UNSUPPORTED_ART_VERSION";
                    break;
                case 4:
                    str = "RESULT_NOT_WRITABLE";
                    break;
                case 5:
                    str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    break;
                case 6:
                    str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    break;
                case 7:
                    str = "RESULT_IO_EXCEPTION";
                    break;
                case 8:
                    str = "RESULT_PARSE_EXCEPTION";
                    break;
                case 10:
                    str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    break;
                default:
                    str = "";
                    break;
            }
        } else {
            str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }
        if (i != 6 && i != 7 && i != 8) {
            Log.d("ProfileInstaller", str);
            return;
        }
        Log.e("ProfileInstaller", str, (Throwable) obj);
    }

    /**
     * Kinds 18, 19 and 21 to 24 each call their own supplier, with 22 and 23 narrowed to int and
     * boxed; every other kind, including the kind 1 and 3 static instances, uses the default
     * supplier.
     */
    @Override
    public Object zza() {
        switch (this.kind) {
            case 18:
                return zznx.zza();
            case 19:
                return zzmz.zzo();
            case 21:
                return zzmz.zzx();
            case 22:
                return Integer.valueOf((int) zzmz.zzag());
            case 23:
                return Integer.valueOf((int) zzmz.zzac());
            case 24:
                return zzpg.zzi();
            default:
                return zzne.zzb();
        }
    }
}
