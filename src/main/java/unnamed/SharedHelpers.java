/*
 * Mixes unrelated static helpers with an abstract instance contract. The static helpers cover
 * request-type tagging read from bundles, signal logging behind a config flag, access-token
 * parsing and validity checks, sorted-map building, client setup, step alignment, bit-stream
 * readers built on readVariableLength, coroutine resumption and stack-trace trimming for lateinit
 * errors. The one concrete instance method, decode, checks the buffer layout and then hands the
 * buffer to the abstract decodeBuffer.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.internal.ads.zzbbz;
import com.google.android.gms.internal.ads.zzbci;
import com.google.android.gms.internal.ads.zzbzh;
import com.google.android.gms.internal.ads.zzdsr;
import com.google.android.gms.internal.ads.zzfdc;
import com.google.android.gms.internal.ads.zzfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.UninitializedPropertyAccessException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SharedHelpers {
    /**
     * Returns the query_info_type value from the extras, which is null when that key is absent;
     * "unspecified" comes back only for a null info or null extras.
     */
    public static String getQueryInfoType(RequestInfo info) {
        if (info != null && info.extras != null) {
            BaseBundle b = info.extras;
            return b.getString("query_info_type");
        }
        return "unspecified";
    }

    /**
     * Reads the key from a nested adapter bundle when one is present, otherwise from the top-level
     * extras, then maps requester_type_0 through requester_type_8 to their enum constants; empty,
     * missing or unknown values give the unspecified constant.
     */
    public static zzfig getSignalRequestType(Bundle extras) {
        String queryInfoType;
        Bundle adapterBundle = extras.getBundle("com.google.ads.mediation.admob.AdMobAdapter");
        if (adapterBundle == null) {
            adapterBundle = extras;
        }
        queryInfoType = adapterBundle.getString("query_info_type");
        // TextUtils.isEmpty catches both null and the empty string, so the switch below never
        // receives null, which would throw in a String switch.
        if (TextUtils.isEmpty(queryInfoType)) {
            return zzfig.SCAR_REQUEST_TYPE_UNSPECIFIED;
        }
        switch (queryInfoType) {
            case "requester_type_0":
                return zzfig.SCAR_REQUEST_TYPE_ADMOB;
            case "requester_type_1":
                return zzfig.SCAR_REQUEST_TYPE_INBOUND_MEDIATION;
            case "requester_type_2":
                return zzfig.SCAR_REQUEST_TYPE_GBID;
            case "requester_type_3":
                return zzfig.SCAR_REQUEST_TYPE_GOLDENEYE;
            case "requester_type_4":
                return zzfig.SCAR_REQUEST_TYPE_YAVIN;
            case "requester_type_5":
                return zzfig.SCAR_REQUEST_TYPE_UNITY;
            case "requester_type_6":
                return zzfig.SCAR_REQUEST_TYPE_PAW;
            case "requester_type_7":
                return zzfig.SCAR_REQUEST_TYPE_GUILDER;
            case "requester_type_8":
                return zzfig.SCAR_REQUEST_TYPE_GAM_S2S;
            default:
                return zzfig.SCAR_REQUEST_TYPE_UNSPECIFIED;
        }
    }

    /**
     * Does nothing unless flag zzhq reads true from the config defaults; when it does, the logging
     * runs on the zzbzh.zza executor as a LogSignalRunnable, so the caller never waits for it.
     */
    public static void logSignalEvent(final zzdsr responseInfo, final String eventType, final Pair... params) {
        zzbbz flag = zzbci.zzhq;
        if (((Boolean) ConfigHolder.defaults.flags.zzd(flag)).booleanValue()) {
            zzbzh.zza.execute(new LogSignalRunnable(responseInfo, eventType, params, 4));
        }
    }

    /**
     * Classifies a request by its flags: zzs set gives 2 whatever the signals hold; otherwise the
     * presence of signal and signalToken decides.
     */
    public static int classifyRequest(zzfdc request) {
        if (request.zzs) {
            return 2;
        }
        boolean hasSignal = request.zzd.signal != null;
        boolean hasToken = request.zzd.signalToken != null;
        if (!hasSignal && !hasToken) {
            return 1;
        }
        if (hasSignal && hasToken) {
            return 5;
        }
        // Only one of the two is set here: signal alone gives 3, signalToken alone gives 4; e.g.
        // signal set and token null returns 3.
        return hasSignal ? 3 : 4;
    }

    /**
     * Equality that tolerates null: two nulls are equal, a null and a non-null are not, and
     * otherwise a.equals(b) decides.
     */
    public static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns exactly -1, 0 or 1 by comparison, avoiding the overflow that a - b could hit, e.g.
     * with Integer.MIN_VALUE and 1.
     */
    public static int compareInts(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /**
     * Rebuilds a SessionState from its JSON form. A version above 1 is logged and yields null. A
     * missing required key or an unknown source name throws, and rethrow passes that exception on
     * unchanged.
     */
    public static SessionState parseAccessToken(JSONObject obj) {
        try {
            int version = obj.getInt("version");
            if (version > 1) {
                Logger.error("Unknown AccessToken serialization format.");
                return null;
            }
            String token = obj.getString("token");
            long expiresMillis = obj.getLong("expires_at");
            Date expiresAt = new Date(expiresMillis);
            JSONArray permArray = obj.getJSONArray("permissions");
            JSONArray declinedArray = obj.getJSONArray("declined_permissions");
            // expired_permissions is optional; when it is absent the token gets an empty list.
            JSONArray expiredArray = obj.optJSONArray("expired_permissions");
            long lastRefreshMillis = obj.getLong("last_refresh");
            Date lastRefresh = new Date(lastRefreshMillis);
            String sourceName = obj.getString("source");
            AccessTokenSource source = AccessTokenSource.valueOf(sourceName);
            String applicationId = obj.getString("application_id");
            String userId = obj.getString("user_id");
            // A missing data_access_expiration_time becomes 0, i.e. a Date at the epoch rather
            // than null.
            long dataAccessMillis = obj.optLong("data_access_expiration_time", 0L);
            Date dataAccessExpirationTime = new Date(dataAccessMillis);
            String graphDomain = obj.optString("graph_domain", null);
            Object companion = SessionState.companion;
            // These getClass calls serve as non-null checks, throwing NullPointerException before
            // anything is built.
            token.getClass();
            applicationId.getClass();
            userId.getClass();
            permArray.getClass();
            ArrayList<String> permissions = JsonUtils.toStringList(permArray);
            declinedArray.getClass();
            ArrayList<String> declinedPerms = JsonUtils.toStringList(declinedArray);
            ArrayList expiredPerms = expiredArray == null
                    ? new ArrayList()
                    : JsonUtils.toStringList(expiredArray);
            return new SessionState(token, applicationId, userId, permissions, declinedPerms, expiredPerms,
                    source, expiresAt, lastRefresh, dataAccessExpirationTime, graphDomain);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Maps with fewer than 25 entries become a SmallSortedMap of parallel key and value arrays
     * sorted by the standard comparator; 25 or more go to DuplicateDetector.build with the
     * unsorted key list and the map.
     */
    public static ImmutableSortedMap toSortedImmutableMap(HashMap mutableMap) {
        KeyComparator comparator = KeyComparators.standard;
        int size = mutableMap.size();
        if (size < 25) {
            ArrayList keys = new ArrayList(mutableMap.keySet());
            Collections.sort(keys, comparator);
            int count = keys.size();
            Object[] keyArray = new Object[count];
            Object[] valueArray = new Object[keys.size()];
            int idx = 0;
            // Keys and values share the index idx, so valueArray[i] always holds the value for
            // keyArray[i].
            for (Object k : keys) {
                keyArray[idx] = k;
                valueArray[idx] = mutableMap.get(k);
                idx++;
            }
            return new SmallSortedMap(comparator, keyArray, valueArray);
        }
        ArrayList allKeys = new ArrayList(mutableMap.keySet());
        return DuplicateDetector.build(allKeys, mutableMap, comparator);
    }

    /**
     * Builds a ClientConfig with enabled set to TRUE. An Activity gets the constructor that also
     * takes BillingConstants.defaultApi and ResultPolicy(4); any other Context gets the
     * two-argument one.
     */
    public static ApiClient createApiClient(Context context) {
        ConfigBuilderBase configBuilder = new ClientConfigBuilder(7);
        configBuilder.enabled = Boolean.TRUE;
        ClientConfig clientConfig = new ClientConfig(configBuilder);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return new ApiClient(activity, BillingConstants.defaultApi, clientConfig, new ResultPolicy(4));
        }
        return new ApiClient(context, clientConfig);
    }

    public static SessionState getCurrentAccessToken() {
        // No expiry check is made here; hasValidAccessToken adds that check.
        return (SessionState) LocalBroadcaster.instance.getState().currentToken;
    }

    /**
     * Returns the last term of the progression that starts at value and moves by step without
     * passing end, i.e. the number nearest end on value's side that is congruent to value modulo
     * the step size. If value already reaches or passes end, end itself is returned.
     */
    public static final int alignToStep(int value, int end, int step) {
        if (step > 0) {
            if (value >= end) {
                return end;
            }
            // Remainders are moved into 0..step-1 because Java's % keeps the dividend's sign. E.g.
            // value 3, end 10, step 4: r1 is 2, r2 is 3, (2-3)%4 is -1, which becomes 3, so the
            // result is 10-3 = 7, the last term of 3, 7.
            int endRem = end % step;
            int r1 = endRem < 0 ? endRem + step : endRem;
            int valueRem = value % step;
            int r2 = valueRem < 0 ? valueRem + step : valueRem;
            int diffRem = (r1 - r2) % step;
            int alignStart = end - (diffRem < 0 ? diffRem + step : diffRem);
            return alignStart;
        }
        // Reaching here means step is exactly zero, which is logged and answered with 0.
        if (step >= 0) {
            Log2.rootTree.e("Step is zero.");
            return 0;
        }
        if (value <= end) {
            return end;
        }
        // A negative step mirrors the rule upward from end. E.g. value 10, end 3, step -4:
        // remainders 2 and 3 give a diff of 3, so the result is 6, the last term of 10, 6.
        int negStep = -step;
        int valueRem = value % negStep;
        int r1 = valueRem < 0 ? valueRem + negStep : valueRem;
        int endRem = end % negStep;
        int r2 = endRem < 0 ? endRem + negStep : endRem;
        int diffRem = (r1 - r2) % negStep;
        int diff = diffRem < 0 ? diffRem + negStep : diffRem;
        return end + diff;
    }

    /**
     * True only when a current token exists and now is not after its expiresAt, so a token
     * expiring in the current millisecond still counts as valid.
     */
    public static boolean hasValidAccessToken() {
        SessionState token = (SessionState) LocalBroadcaster.instance.getState().currentToken;
        if (token != null) {
            Date now = new Date();
            Date expiresAt = token.expiresAt;
            if (!now.after(expiresAt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a reweighted typeface, or null when nothing should change: API below 31 (where
     * fontWeightAdjustment and getWeight are unavailable), an undefined adjustment
     * (Integer.MAX_VALUE), a zero adjustment, or no typeface.
     */
    public static Typeface adjustTypefaceWeight(Configuration config, Typeface typeface) {
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        int adjustment = config.fontWeightAdjustment;
        if (adjustment != Integer.MAX_VALUE && adjustment != 0 && typeface != null) {
            int currentWeight = typeface.getWeight();
            // The sum is clamped to 1..1000: e.g. weight 400 with adjustment 300 gives 700, while
            // 900 plus 300 is held at 1000.
            int newWeight = NumberUtils.clamp(adjustment + currentWeight, 1, 1000);
            return Typeface.create(typeface, newWeight, typeface.isItalic());
        }
        return null;
    }

    /**
     * Reads a value from up to three fields. The first field is baseBits wide; if it is all ones,
     * an ext1Bits field is added to it, and if that one is also all ones, an ext2Bits field is
     * added as well. Returns -1 whenever the reader lacks the bits for the next field it needs.
     */
    public static int readVariableLength(BitReader reader, int baseBits, int ext1Bits, int ext2Bits) {
        int maxBits = Math.max(Math.max(baseBits, ext1Bits), ext2Bits);
        // The check requires every width to be 31 or less, keeping 1 << bits a positive int.
        ParcelWriter.check(maxBits <= 31);
        int baseMask = (1 << baseBits) - 1;
        int ext1Mask = (1 << ext1Bits) - 1;
        // fails when the largest encodable value does not fit in an int
        SafeMath.checkedAdd(SafeMath.checkedAdd(baseMask, ext1Mask), 1 << ext2Bits);
        int available = reader.bitsLeft();
        if (available < baseBits) {
            return -1;
        }
        int baseValue = reader.readBits(baseBits);
        int result = baseValue;
        // E.g. widths 5, 8 and 16: reading 7 returns 7, while reading 31, then 255, then 1000
        // returns 31 + 255 + 1000 = 1286.
        if (baseValue == baseMask) {
            available = reader.bitsLeft();
            if (available < ext1Bits) {
                return -1;
            }
            int ext1 = reader.readBits(ext1Bits);
            result += ext1;
            if (ext1 == ext1Mask) {
                available = reader.bitsLeft();
                if (available < ext2Bits) {
                    return -1;
                }
                int ext2 = reader.readBits(ext2Bits);
                result += ext2;
            }
        }
        return result;
    }

    /**
     * Resumes delegate with a FailureResult wrapping the continuation's failure, or with its plain
     * result. Without useIntermediate the delegate is resumed directly. With it, delegate must be
     * a DispatchedContinuation, and its inner continuation is resumed in place under the thread
     * context given by dc.value.
     */
    public static final void resumeWithResult(final TaskContinuation continuation,
                                              final Continuation2 delegate, final boolean useIntermediate) {
        // A single state read keeps the failure check and the result consistent with each other.
        Object state = TaskContinuation.stateUpdater.get(continuation);
        Throwable failure = continuation.getFailure(state);
        Object result = failure != null
                ? new FailureResult(failure)
                : continuation.getResult(state);
        if (!useIntermediate) {
            delegate.resumeWith(result);
            return;
        }
        delegate.getClass();
        // This cast throws ClassCastException for any other Continuation2.
        DispatchedContinuation dc = (DispatchedContinuation) delegate;
        Continuation2 c = dc.delegate;
        Object countOrElement = dc.value;
        CoroutineContext context = c.getContext();
        // The returned value is what later restores this thread's previous context; when it is not
        // UNDEFINED, startUndispatched may return an UndispatchedCoroutine that takes part in that
        // restore.
        Object origCount = ThreadContextKt.updateThreadContext(context, countOrElement);
        UndispatchedCoroutine uCont = origCount != ThreadContextKt.UNDEFINED
                ? ParcelWriter.startUndispatched(c, context, origCount) : null;
        try {
            c.resumeWith(result);
        } finally {
            // Runs even when resumeWith throws; the context is restored here unless uCont's
            // clearThreadLocal returns false.
            if (uCont == null || uCont.clearThreadLocal()) {
                ThreadContextKt.restoreThreadContext(context, origCount);
            }
        }
    }

    // rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is erased, so the cast checks nothing and t is thrown as it is; the RuntimeException
        // return type lets callers write throw rethrow(t).
        throw (T) t;
    }

    /**
     * Drops every frame up to and including the last one whose class is excludeClassName. With no
     * match, toDrop stays -1 and the whole trace is kept; a match at frames 0 and 1 keeps frame 2
     * onward.
     */
    public static void trimStackTraceAbove(RuntimeException exception, String excludeClassName) {
        StackTraceElement[] elements = exception.getStackTrace();
        int length = elements.length;
        int toDrop = -1;
        for (int i = 0; i < length; i++) {
            String className = elements[i].getClassName();
            // There is no break, so a later match replaces an earlier one and the cut falls after
            // the last matching frame.
            if (excludeClassName.equals(className)) {
                toDrop = i;
            }
        }
        int startIndex = 1 + toDrop;
        StackTraceElement[] trimmed = Arrays.copyOfRange(elements, startIndex, length);
        exception.setStackTrace(trimmed);
    }

    /**
     * Moves the reader past a header: 3 then 8 fixed bits, two presence flags, then 5 bits if the
     * first flag is set and 6 if the second is. Both flags are read before either optional field.
     */
    public static void readFlagsHeader(BitReader reader) {
        reader.skipBits(3);
        reader.skipBits(8);
        boolean hasWeakFlags = reader.readBoolean();
        boolean hasQuadFlags = reader.readBoolean();
        if (hasWeakFlags) {
            reader.skipBits(5);
        }
        if (hasQuadFlags) {
            reader.skipBits(6);
        }
    }

    /**
     * Skips one block whose layout depends on a 2-bit coding type. Type 0 is followed by 6 more
     * bits. Other types first read an entry count; then type 1 skips 7 bits per entry, type 2
     * walks variable-length entries, and type 3 stops after the count.
     */
    public static void readBlockData(BitReader reader) {
        int codingType = reader.readBits(2);
        if (codingType == 0) {
            reader.skipBits(6);
        } else {
            int lengthBits1 = 5;
            int lengthBits2 = 8;
            int lengthBits3 = 16;
            // If readVariableLength runs out of bits it returns -1, so the count becomes 0 and no
            // entries are read.
            int entryCount = readVariableLength(reader, lengthBits1, lengthBits2, lengthBits3) + 1;
            if (codingType == 1) {
                reader.skipBits(7 * entryCount);
            } else if (codingType == 2) {
                // largeBlock picks the field widths and the scale: when set, 7-bit sub, 8-bit
                // height and scale 1; when clear, 5, 6 and 5.
                boolean largeBlock = reader.readBoolean();
                int scale = largeBlock ? 1 : 5;
                int subBits = largeBlock ? 7 : 5;
                int heightBits = largeBlock ? 8 : 6;
                for (int i = 0; i < entryCount; i++) {
                    // A set wideWeight flag means a fixed 7-bit entry whose direction stays 0, so
                    // no shortWeight flag is read for it.
                    boolean wideWeight = reader.readBoolean();
                    int direction = 0;
                    if (wideWeight) {
                        reader.skipBits(7);
                    } else {
                        int shape = reader.readBits(2);
                        if (shape == 3) {
                            int subVal = reader.readBits(subBits);
                            if (subVal * scale != 0) {
                                reader.skipFlag();
                            }
                        }
                        int heightVal = reader.readBits(heightBits);
                        // direction is height times scale: with largeBlock clear, a height of 36
                        // gives 180 and needs no extra flag, while 18 gives 90 and does.
                        direction = heightVal * scale;
                        if (direction != 0 && direction != 180) {
                            reader.skipFlag();
                        }
                        reader.skipFlag();
                    }
                    if (direction != 0 && direction != 180) {
                        boolean shortWeight = reader.readBoolean();
                        if (shortWeight) {
                            // The extra increment makes this entry count as two against
                            // entryCount.
                            i++;
                        }
                    }
                }
            }
        }
    }

    public static String prependString(Object value, String prefix) {
        // A null value is printed as the text null.
        return prefix + value;
    }

    /**
     * Always throws. The message names property p, and frames up to this class are removed so the
     * trace starts at the code that read the property.
     */
    public static void throwUninitializedProperty(String p) {
        String msg = HashHelper.concat("lateinit property ", p, " has not been initialized");
        UninitializedPropertyAccessException ex = new UninitializedPropertyAccessException(msg);
        String thisName = SharedHelpers.class.getName();
        trimStackTraceAbove(ex, thisName);
        throw ex;
    }

    /**
     * Reduces requester_type_0 through requester_type_8 to the bare digit; null or empty gives
     * "unspecified", and any other string comes back unchanged.
     */
    public static String mapRequesterTypeToCode(String requesterType) {
        if (TextUtils.isEmpty(requesterType)) {
            return "unspecified";
        }
        switch (requesterType) {
            case "requester_type_0":
                return "0";
            case "requester_type_1":
                return "1";
            case "requester_type_2":
                return "2";
            case "requester_type_3":
                return "3";
            case "requester_type_4":
                return "4";
            case "requester_type_5":
                return "5";
            case "requester_type_6":
                return "6";
            case "requester_type_7":
                return "7";
            case "requester_type_8":
                return "8";
            default:
                return requesterType;
        }
    }

    public DecodeResult decode(Decoder buffer) {
        ByteBuffer byteBuffer = buffer.data;
        byteBuffer.getClass();
        // Position 0, array-backed and array offset 0 together ensure that backing-array indexes
        // equal buffer positions; a null data field throws at getClass.
        boolean valid = byteBuffer.position() == 0 && byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0;
        ParcelWriter.check(valid);
        DecodeResult result = this.decodeBuffer(buffer, byteBuffer);
        return result;
    }

    public abstract void dispatch(ConnectivityState state, AbstractBase base);

    public abstract ConnectionHandle getConnection();

    public abstract ScheduledExecutorService getScheduledExecutor();

    public abstract ExecutionGuard getRequestQueue();

    public abstract void release();

    /**
     * decode calls this only after its buffer layout check.
     */
    public abstract DecodeResult decodeBuffer(Decoder decoder, ByteBuffer byteBuffer);

    public abstract List queryRecords(String first, List second)
            throws SSLPeerUnverifiedException;

    public abstract SessionResult createSession(LoudnessHolder info);
}
