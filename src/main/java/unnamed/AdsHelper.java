/*
 * Static helpers with no shared state. Several return small sums: a digit count, an external size
 * call or a halved quotient, added to the other arguments. Others build message strings and pass
 * them to a zzbmi dispatcher or to zzds.zzc, or fill Bundle and HashMap entries. Last,
 * createAdHelper picks a zzfhr for a numeric type, and createAndConfigure sets up that result only
 * when it is a zzfht.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbeb;
import com.google.android.gms.internal.ads.zzbmi;
import com.google.android.gms.internal.ads.zzds;
import com.google.android.gms.internal.ads.zzfhr;
import com.google.android.gms.internal.ads.zzfht;
import com.google.android.gms.internal.ads.zzfia;
import com.google.android.gms.internal.ads.zzfie;
import com.google.android.gms.internal.ads.zzfis;
import com.google.android.gms.internal.ads.zzhhm;
import com.google.android.gms.internal.consent_sdk.zzpv;
import com.google.android.gms.internal.play_billing.zzgr;
import com.google.android.recaptcha.internal.zzhh;

import java.util.HashMap;

import org.json.JSONObject;

abstract public class AdsHelper {

    public static int prefixedLength(int prefixLength, int length) {
        // The digit count comes from the decimal text, so a minus sign counts: 123 with length 5
        // gives 3 + 5 = 8, and -7 gives 2 + length.
        int lengthOfNumber = String.valueOf(prefixLength).length();
        return lengthOfNumber + length;
    }

    public static int varintSize3(int i, int i1, int i2) {
        // Adds zzgr.zzz(i) to the two other arguments; the sibling methods below follow the same
        // shape with a different size call.
        return zzgr.zzz(i) + i1 + i2;
    }

    public static int lengthOf(int i, int length, String extra) {
        int extraLength = extra.length();
        return i + length + extraLength;
    }

    public static int calculateVarintSize(int start, int length, int end) {
        return zzhhm.zzA(start) + length + end;
    }

    public static boolean isBoolField(int fieldInfo, boolean extraFlag) {
        // Looks only at the low three bits: 12 & 7 = 4 returns true whatever extraFlag is, 11 & 7
        // = 3 returns extraFlag, and any other value returns false.
        int fieldType = fieldInfo & 7;
        if (fieldType != 4) {
            return extraFlag && fieldType == 3;
        }
        return true;
    }
    public static int calculateHalfSize(int left, int right, int start) {
        // Integer division, so the remainder is dropped before doubling: left 7, right 2 gives 3,
        // and the result is start + 6; right 0 throws ArithmeticException.
        int sum = left / right;
        return start + sum + sum;
    }


    public static int calculateVarintSize2(int i, int i1, int i2) {
        return zzhh.zzy(i) + i1 + i2;
    }


    public static int calculateVarintSize4(int i, int i1, int i2) {
        return zzpv.zzC(i) + i1 + i2;
    }


    public static BinderHandle readBinderAndRecycle(Parcel parcel) {
        // The binder must be read before recycle(), since a recycled Parcel may not be read again.
        BinderHandle binder = BinderWrapper.fromBinder(parcel.readStrongBinder());
        parcel.recycle();
        return binder;
    }

    public static void appendFormatted(StringBuilder builder, String prefix, int value, String format) {
        // Mutates the caller's builder, and the whole builder content, not just the new part, goes
        // to zzds.zzc with format as the first argument.
        builder.append(prefix);
        builder.append(value);
        zzds.zzc(format, builder.toString());
    }


    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static void sendSimpleEvent(zzbmi eventDispatcher, String eventName, String message) {
        int length = eventName.length();
        // Capacity covers eventName, "(", the message and ");": "load" with "x" gives 4 + 1 + 1 +
        // 2 = 8, the exact length of "load(x);".
        int messageLength = String.valueOf(message).length() + 1 + length;
        eventDispatcher.zza(StringUtils.appendToString(new StringBuilder(messageLength + 2), eventName, "(", message, ");"));
    }

    public static void sendJsonEvent(zzbmi eventDispatcher, String eventName, JSONObject jsonObject) {
        // Produces a script call that falls back to an empty function when
        // window.AFMA_ReceiveMessage is undefined, with the event name quoted and the JSON as the
        // second argument.
        StringBuilder builder = StringUtils.concatToBuilder("(window.AFMA_ReceiveMessage || function() {})('", eventName,
                "',", jsonObject.toString(), ");");
        String message = builder.toString();

        int logLevel = LogUtil.level;
        LogUtil.d_fmt("Dispatching AFMA event: ".concat(message));
        eventDispatcher.zza(builder.toString());
    }


    public static void handleError(String errorCode, String message, String tag) {
        // The error code goes at the end of the message; a null code appends "null", and a null
        // message throws NullPointerException.
        message = message.concat(String.valueOf(errorCode));
        zzds.zzc(tag, message);
    }


    public static void putIntPair(
            int value1,
            HashMap outMap,
            String key1,
            int value2,
            String key2
    ) {
        // Values are autoboxed to Integer; when key1 equals key2 the second put replaces the
        // first, so only value2 remains.
        outMap.put(key1, value1);
        outMap.put(key2, value2);
    }

    public static void putCurrentTime(Clock clock, Bundle bundle, String key) {
        // getClass() throws NullPointerException on a null clock, so a null clock fails before the
        // bundle is touched; the stored time comes from System.currentTimeMillis.
        clock.getClass();
        bundle.putLong(key, System.currentTimeMillis());
    }



    public static zzfhr createAdHelper(Context context, int type) {
        if (zzfie.zza()) {
            boolean isEnabled;
            // Switches on type - 2, so type 7 reaches case 5 and reads zzbeb.zzb, while type 112
            // reaches case 110; unlisted types fall to false and get zzfis.
            switch (type - 2) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    isEnabled = ((Boolean) zzbeb.zzc.zze()).booleanValue();
                    break;
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    isEnabled = ((Boolean) zzbeb.zzd.zze()).booleanValue();
                    break;
                case 5:
                    isEnabled = ((Boolean) zzbeb.zzb.zze()).booleanValue();
                    break;
                case 20:
                case 21:
                    isEnabled = ((Boolean) zzbeb.zze.zze()).booleanValue();
                    break;
                case 110:
                    isEnabled = ((Boolean) zzbeb.zzf.zze()).booleanValue();
                    break;
                default:
                    isEnabled = false;
                    break;
            }
            if (isEnabled) {
                return new zzfht(context, type);
            }
        }
        // Reached when zzfie.zza() is false or the selected Boolean is false.
        return new zzfis();
    }

    public static zzfhr createAndConfigure(Context context, int type, int subtype, AdRequestParams event) {
        zzfhr helper = createAdHelper(context, type);

        // Only a zzfht is set up, in the order zza, zzp, zzf, then zze; a zzfis is returned
        // unchanged.
        if (helper instanceof zzfht) {
            zzfht tagged = (zzfht) helper;
            tagged.zza();

            tagged.zzp(subtype);
            tagged.zzf(TextJoiner.join(event.values));

            String tagValue = event.tag;
            // The tag is applied only when zzfia.zza accepts it; otherwise zze is never called.
            boolean isValid = zzfia.zza(tagValue);
            if (isValid) {
                tagged.zze(tagValue);
            }
        }
        return helper;
    }
}
