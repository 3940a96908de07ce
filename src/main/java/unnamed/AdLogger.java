/*
 * Wraps android.util.Log under the fixed "Ads" tag. Each level method first asks isLoggable
 * whether to write; verbose asks isEnabled instead. A message longer than 4000 characters is not
 * logged in one call: the method walks the pieces from chunker.zzd, writing the first under "Ads"
 * and the rest under "Ads-cont" so continuation lines can be told apart. Warnings and errors
 * always pass the level gate. The overloads taking a Throwable skip the splitting and pass message
 * and throwable straight to Log. warningWithCallerLine appends a line number taken from the call
 * stack through withCallerLine.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.internal.ads.zzbek;
import com.google.android.gms.internal.ads.zzghq;

import java.util.Iterator;

public abstract class AdLogger {
    public static final int DEFAULT_LEVEL = 0;
    /**
     * Built once from 4000, the same length the level methods use as their cutoff before handing a
     * message to zzd.
     */
    public static final zzghq chunker = zzghq.zzc(4000);

    public static void verbose(String str) {
        if (isEnabled()) {
            // A null message skips the length test and goes to Log.v whole; only strings longer
            // than 4000 characters take the piecewise path.
            if (str != null && str.length() > 4000) {
                Iterator<String> it = chunker.zzd(str).iterator();
                // z marks the first piece, which is logged under "Ads"; every later piece goes
                // under "Ads-cont".
                boolean z = true;
                while (it.hasNext()) {
                    String str2 = it.next();
                    if (z) {
                        Log.v("Ads", str2);
                        z = false;
                    } else {
                        Log.v("Ads-cont", str2);
                    }
                }
                // Returns so the long message is not also logged whole below.
                return;
            }
            Log.v("Ads", str);
        }
    }

    public static void verbose(String str, Throwable th) {
        if (isEnabled()) {
            Log.v("Ads", str, th);
        }
    }

    public static boolean isEnabled() {
        // Needs both Log.isLoggable for VERBOSE (2) on "Ads" and a true value from
        // zzbek.zza.zze(); because && short-circuits, the flag is read only when the level check
        // passes.
        return isLoggable(2) && ((Boolean) zzbek.zza.zze()).booleanValue();
    }

    public static void debug(String str) {
        if (isLoggable(3)) {
            // Unlike verbose, error and warning, debug calls length() before any check, so it
            // requires a non-null message.
            if (str.length() <= 4000) {
                Log.d("Ads", str);
                return;
            }
            Iterator<String> it = chunker.zzd(str).iterator();
            boolean z = true;
            while (it.hasNext()) {
                String str2 = it.next();
                if (z) {
                    Log.d("Ads", str2);
                    z = false;
                } else {
                    Log.d("Ads-cont", str2);
                }
            }
        }
    }

    public static void debug(String str, Throwable th) {
        if (isLoggable(3)) {
            Log.d("Ads", str, th);
        }
    }

    public static void error(String str) {
        if (isLoggable(6)) {
            if (str != null && str.length() > 4000) {
                Iterator<String> it = chunker.zzd(str).iterator();
                boolean z = true;
                while (it.hasNext()) {
                    String str2 = it.next();
                    if (z) {
                        Log.e("Ads", str2);
                        z = false;
                    } else {
                        Log.e("Ads-cont", str2);
                    }
                }
                return;
            }
            Log.e("Ads", str);
        }
    }

    public static void error(String str, Throwable th) {
        if (isLoggable(6)) {
            Log.e("Ads", str, th);
        }
    }

    public static void info(String str) {
        if (isLoggable(4)) {
            if (str.length() <= 4000) {
                Log.i("Ads", str);
                return;
            }
            Iterator<String> it = chunker.zzd(str).iterator();
            boolean z = true;
            while (it.hasNext()) {
                String str2 = it.next();
                if (z) {
                    Log.i("Ads", str2);
                    z = false;
                } else {
                    Log.i("Ads-cont", str2);
                }
            }
        }
    }

    public static void warning(String str) {
        if (isLoggable(5)) {
            if (str != null && str.length() > 4000) {
                Iterator<String> it = chunker.zzd(str).iterator();
                boolean z = true;
                while (it.hasNext()) {
                    String str2 = it.next();
                    if (z) {
                        Log.w("Ads", str2);
                        z = false;
                    } else {
                        Log.w("Ads-cont", str2);
                    }
                }
                return;
            }
            Log.w("Ads", str);
        }
    }

    public static void warning(String str, Throwable th) {
        if (isLoggable(5)) {
            Log.w("Ads", str, th);
        }
    }

    public static void warningWithCallerLine(String str, Exception exc) {
        if (isLoggable(5)) {
            // With a null exception the one-argument warning is used, so no throwable is printed;
            // either way the message first gets its caller line appended.
            if (exc != null) {
                warning(withCallerLine(str), exc);
            } else {
                warning(withCallerLine(str));
            }
        }
    }

    public static boolean isLoggable(int i) {
        // Levels 5 (WARN) and above are reported loggable without asking Log, so warnings and
        // errors cannot be silenced through the tag's log level; lower levels follow
        // Log.isLoggable for "Ads".
        return i >= 5 || Log.isLoggable("Ads", i);
    }

    public static String withCallerLine(String str) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // With fewer than four frames there is no element at index 3, so the message comes back
        // unchanged rather than throwing ArrayIndexOutOfBoundsException.
        if (stackTrace.length < 4) {
            return str;
        }
        StackTraceElement stackTraceElement = stackTrace[3];
        int lineNumber = stackTraceElement.getLineNumber();
        StringBuilder sb = new StringBuilder(str.length() + 2 + String.valueOf(lineNumber).length());
        sb.append(str);
        sb.append(" @");
        sb.append(lineNumber);
        return sb.toString();
    }
}
