/*
 * A single adapter implements many callback interfaces. Most methods are fixed, and only then and
 * createInstance branch on type. Its largest part is a preferences serializer. readFrom turns a
 * parsed protobuf map into a PreferencesState, keyed by name and typed by each value's case, and
 * writeTo turns each supported Java value back into a proto value and writes the whole map. Other
 * methods validate timestamp ranges, parse three-digit status codes, resolve resource ids and
 * build a table of priority configurations.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import com.google.android.gms.internal.measurement.zzmz;
import com.google.android.gms.internal.measurement.zznx;
import com.google.android.gms.internal.measurement.zzoc;
import com.google.android.gms.internal.measurement.zzpa;
import com.google.android.gms.internal.measurement.zzpg;
import com.google.android.gms.internal.measurement.zzpn;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import kotlin.NoWhenBranchMatchedException;

public final class ConfigAdapter implements Initializer, VideoRenderListener, Continuation, Provider, ProcessorStateListener, ValueSource, LibraryLoader, Converter, Parser, Encoder, ModuleLoader, ResultMapper {
    /**
     * Shared instances for types 1, 2 and 3. type changes only the results of then and
     * createInstance.
     */
    public static final ConfigAdapter ONE = new ConfigAdapter(1);
    public static final ConfigAdapter TWO = new ConfigAdapter(2);
    public static final ConfigAdapter THREE = new ConfigAdapter(3);
    public final int type;

    public ConfigAdapter(int n) {
        this.type = n;
    }

    /**
     * Nanoseconds are checked first, so a value with both fields out of range reports only the
     * nanoseconds. The seconds upper bound is exclusive.
     */
    public static final void validateTimestamp(int n, long l2) {
        if (0 <= n && n < 1000000000) {
            if (-62135596800L <= l2 && l2 < 253402300800L) {
                return;
            }
            Errors.invalid(StringUtils.concatLong(l2, "Timestamp seconds out of range: "));
            return;
        }
        Errors.invalid(StringUtils.concatInt(n, "Timestamp nanoseconds out of range: "));
    }

    @Override
    public void reset() {
    }

    /**
     * Encoding is not supported, so every call ends in an exception.
     */
    @Override
    public byte[] encode(Object object) {
        Integer code = (Integer) object;
        throw new UnsupportedOperationException();
    }

    /**
     * The executor is looked up under a key qualified by Dispatcher, not by Executor alone.
     */
    @Override
    public Object create(LocalBroadcaster localBroadcaster) {
        return ParcelWriter.fromExecutor((Executor)localBroadcaster.getInstance(new Key(Dispatcher.class, Executor.class)));
    }

    /**
     * A direct resource id wins and sets selection 1. The fallback lookup runs only when that id
     * is 0 and sets selection -1 if it finds one. When both are 0, selection keeps its default.
     */
    @Override
    public LoadResult load(Context context, String string2, ResourceLookup resourceLookup2) {
        LoadResult loadResult = new LoadResult();
        if ((loadResult.resourceId = resourceLookup2.findResourceId(context, string2, true)) != 0) {
            loadResult.selection = 1;
            return loadResult;
        }
        if ((loadResult.fallbackId = resourceLookup2.lookupId(context, string2)) != 0) {
            loadResult.selection = -1;
        }
        return loadResult;
    }

    @Override
    public Object process(Result result) {
        return null;
    }

    /**
     * Each priority gets two millisecond values and a flag set. DEFAULT gets 30000 and one day,
     * HIGHEST gets 1000 and one day, and VERY_LOW gets one day for both and needs device idle.
     */
    @Override
    public Object get() {
        ClientHolder clientHolder = new ClientHolder(17);
        HashMap<Priority, PriorityConfig> hashMap = new HashMap<Priority, PriorityConfig>();
        Set set = Collections.EMPTY_SET;
        if (set == null) {
            Errors.nullValue("Null flags");
            return null;
        }
        hashMap.put(Priority.DEFAULT, new PriorityConfig(30000L, 86400000L, set));
        if (set == null) {
            Errors.nullValue("Null flags");
            return null;
        }
        hashMap.put(Priority.HIGHEST, new PriorityConfig(1000L, 86400000L, set));
        if (set == null) {
            Errors.nullValue("Null flags");
            return null;
        }
        Set idleFlags = Collections.unmodifiableSet(new HashSet<JobConstraint>(Arrays.asList(JobConstraint.DEVICE_IDLE)));
        if (idleFlags == null) {
            Errors.nullValue("Null flags");
            return null;
        }
        hashMap.put(Priority.VERY_LOW, new PriorityConfig(86400000L, 86400000L, idleFlags));
        // Succeeds only if the map has as many keys as there are Priority constants; otherwise the
        // build fails.
        if (hashMap.keySet().size() >= Priority.values().length) {
            new HashMap<>();
            return new PriorityConfigSet(clientHolder, hashMap);
        }
        LogUtil.fail("Not all priorities have been configured");
        return null;
    }

    /**
     * This fresh state is used when no stored data exists.
     */
    @Override
    public Object getDefaultValue() {
        return new PreferencesState(true);
    }

    @Override
    public void clear() {
    }

    /**
     * Reads the first three bytes as decimal digits, so "200" gives 2*100 + 0*10 + 0 = 200. Bytes
     * past the third are ignored, and fewer than three bytes throw.
     */
    @Override
    public Object parse(byte[] byArray) {
        if (byArray.length < 3) throw new NumberFormatException("Malformed status code " + new String(byArray, RoutePatternFactory.asciiCharset));
        return (byArray[0] - 48) * 100 + (byArray[1] - 48) * 10 + (byArray[2] - 48);
    }

    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    /**
     * A LinkedHashSet keeps insertion order.
     */
    @Override
    public Object createSet() {
        return new LinkedHashSet();
    }

    /**
     * The input must be a FileInputStream for the cast in the parse call. A parse failure becomes
     * a CorruptionException.
     */
    @Override
    public Object readFrom(InputStream inputStream, Continuation2 continuation2) {
        try {
            PreferenceKey object2;
            PreferenceMapProto preferencesProto;
            try {
                preferencesProto = PreferenceMapProto.parseFrom((FileInputStream)inputStream);
            } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                throw new CorruptionException("Unable to parse preferences proto.", invalidProtocolBufferException);
            }
            PreferenceExtension[] preferenceExtensionArray = new PreferenceExtension[0];
            PreferencesState preferencesState = new PreferencesState(false);
            preferenceExtensionArray = Arrays.copyOf(preferenceExtensionArray, 0);
            if (preferencesState.frozen.get()) {
                LogUtil.fail("Do mutate preferences once returned to DataStore.");
                return null;
            }
            if (preferenceExtensionArray.length > 0) {
                PreferenceExtension preferenceExtension = preferenceExtensionArray[0];
                throw null;
            }
            Map<String, PreferenceValue> map = preferencesProto.getPreferencesMap();
            for (Map.Entry<String, PreferenceValue> entry : map.entrySet()) {
                String string2 = entry.getKey();
                PreferenceValue preferenceValue = entry.getValue();
                // Each proto value case is mapped through a lookup table. Case 0 means nothing was
                // set and leads to a corruption error.
                int valueCase = preferenceValue.getValueCase();
                // A value case of 0 means no case was set.
                switch (valueCase == 0 ? -1 : ValueCaseMapping.indices[Flags.indexOf(valueCase)]) {
                    case -1: {
                        throw new CorruptionException("Value case is null.", null);
                    }
                    case 1: {
                        object2 = new PreferenceKey(string2);
                        Boolean bl = preferenceValue.getBoolean();
                        preferencesState.put(object2, bl);
                        break;
                    }
                    case 2: {
                        object2 = new PreferenceKey(string2);
                        Float f = Float.valueOf(preferenceValue.getFloat());
                        preferencesState.put(object2, f);
                        break;
                    }
                    case 3: {
                        object2 = new PreferenceKey(string2);
                        Double d2 = preferenceValue.getDouble();
                        preferencesState.put(object2, d2);
                        break;
                    }
                    case 4: {
                        object2 = new PreferenceKey(string2);
                        Integer n = preferenceValue.getInteger();
                        preferencesState.put(object2, n);
                        break;
                    }
                    case 5: {
                        object2 = new PreferenceKey(string2);
                        Long l2 = preferenceValue.getLong();
                        preferencesState.put(object2, l2);
                        break;
                    }
                    case 6: {
                        object2 = new PreferenceKey(string2);
                        String string3 = preferenceValue.getString();
                        preferencesState.put(object2, string3);
                        break;
                    }
                    // String sets arrive as a proto list and are stored as a Set.
                    case 7: {
                        PreferenceKey preferenceKey = new PreferenceKey(string2);
                        ProtoList protoList = preferenceValue.getStringSet().getStrings();
                        preferencesState.put(preferenceKey, ListAccessKt.toSet(protoList));
                        break;
                    }
                    // An entry marked as not set counts as corrupt data, like a missing case.
                    case 8: {
                        throw new CorruptionException("Value not set.", null);
                    }
                    default: {
                        throw new NoWhenBranchMatchedException();
                    }
                }
            }
            // The entries are copied into a LinkedHashMap so the returned state keeps the parsed
            // order.
            Map unmodifiableMap = Collections.unmodifiableMap(preferencesState.preferencesMap);
            LinkedHashMap linkedHashMap = new LinkedHashMap<>(unmodifiableMap);
            return new PreferencesState(linkedHashMap, true);
        } catch (Throwable throwable) {
            // Any Throwable, checked ones included, is rethrown unchanged. Callers therefore see
            // the CorruptionException itself rather than a wrapper.
            throw rethrow(throwable);
        }
    }

    /**
     * Type 3 reads the "notification_data" Intent from the task's Bundle result and returns null
     * if there is none. Task.getResult throws when the task failed. Every other type only logs a
     * failed task and returns null.
     */
    @Override
    public Object then(Task task) {
        switch (this.type) {
            case 3: {
                Intent intent = (Intent)((Bundle)task.getResult()).getParcelable("notification_data");
                return intent != null ? new IntentParcelable(intent) : null;
            }
            default: {
                if (!task.isSuccessful()) {
                    Log.e((String)"FirebaseCrashlytics", (String)"Error fetching settings.", (Throwable)task.getException());
                }
                return null;
            }
        }
    }

    /**
     * Each value is matched by its runtime type: Boolean, Float, Double, Integer, Long, String or
     * Set. Any other type fails the write and returns null before anything reaches the stream.
     */
    @Override
    public Object writeTo(Object object2, OutputStream outputStream, Continuation2 continuation2) throws IOException {
        PreferencesState preferencesState = (PreferencesState)object2;
        Map map = Collections.unmodifiableMap(preferencesState.preferencesMap);
        MessageBuilder mapBuilder = PreferenceMapProto.newBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            PreferenceKey preferenceKey = (PreferenceKey)entry.getKey();
            Object obj = entry.getValue();
            String string2 = preferenceKey.name;
            MessageBuilder messageBuilder;
            PreferenceValue preferenceValue;
            if (obj instanceof Boolean) {
                messageBuilder = PreferenceValue.newBuilder();
                boolean bl = ((Boolean)obj).booleanValue();
                messageBuilder.copyOnWrite();
                PreferenceValue.setBoolean((PreferenceValue)messageBuilder.instance, bl);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof Float) {
                messageBuilder = PreferenceValue.newBuilder();
                float f = ((Number)obj).floatValue();
                messageBuilder.copyOnWrite();
                PreferenceValue.setFloat((PreferenceValue)messageBuilder.instance, f);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof Double) {
                messageBuilder = PreferenceValue.newBuilder();
                double d2 = ((Number)obj).doubleValue();
                messageBuilder.copyOnWrite();
                PreferenceValue.setDouble((PreferenceValue)messageBuilder.instance, d2);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof Integer) {
                messageBuilder = PreferenceValue.newBuilder();
                int n2 = ((Number)obj).intValue();
                messageBuilder.copyOnWrite();
                PreferenceValue.setInteger((PreferenceValue)messageBuilder.instance, n2);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof Long) {
                messageBuilder = PreferenceValue.newBuilder();
                long l2 = ((Number)obj).longValue();
                messageBuilder.copyOnWrite();
                PreferenceValue.setLong((PreferenceValue)messageBuilder.instance, l2);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof String) {
                messageBuilder = PreferenceValue.newBuilder();
                String string3 = (String)obj;
                messageBuilder.copyOnWrite();
                PreferenceValue.setString((PreferenceValue)messageBuilder.instance, string3);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else if (obj instanceof Set) {
                messageBuilder = PreferenceValue.newBuilder();
                StringSetBuilder stringSetBuilder = StringSetProto.newBuilder();
                Set set = (Set)obj;
                stringSetBuilder.copyOnWrite();
                StringSetProto.addAllStrings((StringSetProto)stringSetBuilder.instance, set);
                messageBuilder.copyOnWrite();
                PreferenceValue.setStringSet((PreferenceValue)messageBuilder.instance, stringSetBuilder);
                preferenceValue = (PreferenceValue)messageBuilder.build();
            } else {
                LogUtil.fail(Objects2.prependString(obj.getClass().getName(), "PreferencesSerializer does not support type: "));
                return null;
            }
            mapBuilder.copyOnWrite();
            PreferenceMapProto.getMutablePreferencesMap((PreferenceMapProto)mapBuilder.instance).put(string2, preferenceValue);
        }
        androidx.datastore.preferences.protobuf.d message = (PreferenceMapProto)mapBuilder.build();
        int size = message.a();
        Logger logger = ProtoSizes.logger;
        // The write buffer is capped at 4096 bytes. A 10000-byte message uses 4096, and a 100-byte
        // one uses 100.
        int bufferSize = size > 4096 ? 4096 : size;
        ProtoSizes protoSizes = new ProtoSizes((WrappedOutputStream)outputStream, bufferSize);
        message.c(protoSizes);
        // Bytes still held in the buffer are flushed so the stream gets the whole message.
        if (protoSizes.position > 0) {
            protoSizes.flushBuffer();
        }
        return UnitValue.INSTANCE;
    }

    /**
     * Types 18 and 20 to 23 each pick their own factory. Any other type, 19 included, falls to the
     * default.
     */
    @Override
    public Object createInstance() {
        switch (this.type) {
            case 18: {
                return zznx.zzb();
            }
            case 20: {
                return zzpa.zzd();
            }
            case 21: {
                return zzmz.zzax();
            }
            case 22: {
                return zzoc.zzb();
            }
            case 23: {
                return zzpn.zzb();
            }
            default: {
                return zzpg.zzb();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
