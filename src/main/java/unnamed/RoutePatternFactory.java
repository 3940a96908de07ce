/*
 * Builds a RoutePattern, marking it pseudo when the text starts with a colon.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.BitSet;

public abstract class RoutePatternFactory {
    public static final Charset asciiCharset = Charset.forName("US-ASCII");
    public static final Strategy defaultStrategy = Strategies.DEFAULT;

    public static RoutePattern create(String pattern, ProcessorStateListener state) {
        // The isEmpty check keeps charAt from throwing; an empty pattern is not pseudo.
        boolean pseudo = !pattern.isEmpty() && pattern.charAt(0) == ':';
        // Read only so that the character table is initialized.
        BitSet allowedChars = PatternBase.allowedChars;
        return new RoutePattern(pattern, pseudo, state);
    }
}
