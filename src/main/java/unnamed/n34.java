/*
 * Static string helpers whose getClass calls throw NullPointerException on a null argument before
 * any work is done.
 */
package unnamed;

public abstract class n34 extends StringsBase {
    /**
     * Replaces each match of oldValue in one left-to-right pass and returns the input unchanged
     * when there is no match. For example, replace("aXbX", "X", "--") appends "a--", then "b--",
     * then an empty tail, giving "a--b--".
     */
    public static String replace(String _this, String oldValue, String newValue) {
        _this.getClass();
        oldValue.getClass();
        newValue.getClass();

        int index = StringSearch.indexOf(_this, oldValue, 0, false);
        if (index < 0) {
            return _this;
        }

        int length = oldValue.length();
        int repeat = 1;
        // With an empty oldValue the next search still starts one character later, so the loop
        // cannot stay on one index.
        if (length >= 1) {
            repeat = length;
        }
        int endIndex = _this.length() - length;
        // Initial capacity is the input length minus one match plus one replacement, e.g. 4 - 1 +
        // 2 = 5 in the example above.
        int increment = newValue.length() + endIndex;

        if (increment >= 0) {
            StringBuilder builder = new StringBuilder(increment);
            int startIndex = 0;
            while (true) {
                builder = builder.append(_this, startIndex, index).append(newValue);
                startIndex = index + length;
                if (index < _this.length()) {
                    index = StringSearch.indexOf(_this, oldValue, index + repeat, false);
                    // Only a positive index continues the loop; otherwise the rest of the input
                    // from startIndex is appended.
                    if (index > 0) {
                        continue;
                    }
                }
                return builder.append(_this, startIndex, _this.length()).toString();
            }
        }
        ErrorReporter.report();
        return null;
    }

    public static boolean startsWith(String _this, String s) {
        _this.getClass();
        s.getClass();
        return _this.startsWith(s);
    }
}
