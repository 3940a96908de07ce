/*
 * Wraps android.util.Log with a fixed tag and an optional bracketed prefix on every message. The
 * lowest enabled priority is probed once at construction. Debug and verbose calls are then checked
 * against that cached level, while warning and error calls always log.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

public final class TaggedLogger {
    public final String messagePrefix;
    public final int minLevel;
    public final String tag;

    public TaggedLogger(String tag, String... parts) {
        int length = parts.length;
        String prefix = "";
        if (length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < length; i++) {
                String part = parts[i];
                // A comma is added only once the builder holds more than the opening bracket.
                // Parts "a","b" give "[a,b] ", while an empty first part gives "[b] " with no
                // comma.
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(part);
            }
            sb.append("] ");
            prefix = sb.toString();
        }
        this.messagePrefix = prefix;
        this.tag = tag;
        // Tags over 23 characters are rejected with an argument error after the fields are set.
        Preconditions2.checkArgument(tag.length() <= 23, "tag \"%s\" is longer than the %d character maximum", tag, 23);
        // Lowest log priority that is enabled for this tag
        int level = 2;
        // Probes priorities 2 to 7 in order and stops at the first loggable one. If none is
        // loggable, minLevel ends at 8, which turns off both debug and verbose.
        while (level <= 7 && !Log.isLoggable(this.tag, level)) {
            level++;
        }
        this.minLevel = level;
    }

    public final String formatMessage(String format, Object... args) {
        // Without arguments the format is used as-is, so a literal '%' in a plain message is never
        // passed to String.format.
        String message = args.length > 0 ? String.format(Locale.US, format, args) : format;
        return this.messagePrefix.concat(message);
    }

    public final void logDebug(String format, Object... args) {
        if (this.minLevel <= 3) {
            Log.d(this.tag, formatMessage(format, args));
        }
    }

    public final void logErrorWithException(String format, Exception exception, Object... args) {
        Log.e(this.tag, formatMessage(format, args), exception);
    }

    public final void logError(String format, Object... args) {
        Log.e(this.tag, formatMessage(format, args));
    }

    public final void logVerbose(String format, Object... args) {
        if (this.minLevel <= 2) {
            Log.v(this.tag, formatMessage(format, args));
        }
    }

    public final void logWarning(String format, Object... args) {
        Log.w(this.tag, formatMessage(format, args));
    }
}
