package unnamed;

import java.util.regex.Pattern;

/**
 * Token stream reader for the subset-CSS parsing pipeline.
 *
 * <p>The parsing pipeline converts incoming CSS input into tokens and those
 * tokens will be read sequentially.
 */
public final class CssTokenizer {

    /**
     * Matches voice selectors such as {@code [voice="name"]}.
     */
    public static final Pattern voicePattern = Pattern.compile("\\[voice=\"([^\"]*)\"\\]");
    /**
     * Matches CSS length values such as "1.34em", "50%", or "152px".
     */
    public static final Pattern lengthPattern = Pattern.compile("^((?:[0-9]*\\.)?[0-9]+)(px|em|%)$");

    /**
     * A reader and scratch builder that can be passed to the static methods; readIdentifier clears
     * the builder on each call, so its contents last only until the next token.
     */
    public final CssReader reader = new CssReader();
    public final StringBuilder builder = new StringBuilder();

    // Reads a CSS identifier from the stream.
    public static String readIdentifier(CssReader reader, StringBuilder stringBuilder) {
        // Clearing first matters because the builder may still hold an earlier token.
        stringBuilder.setLength(0);
        int tokenEnd = reader.position;
        int limit = reader.limit;
        boolean identifierEnded = false;
        while (tokenEnd < limit && !identifierEnded) {
            // Each byte is read as one character, so any byte outside ASCII ends the identifier.
            char c = (char) reader.data[tokenEnd];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '#'
                    || c == '-' || c == '.' || c == '_') {
                tokenEnd++;
                stringBuilder.append(c);
            } else {
                identifierEnded = true;
            }
        }
        // Advances only past accepted characters: for "#id{" it consumes three bytes and leaves
        // the reader on '{'.
        reader.skipBytes(tokenEnd - reader.position);
        return stringBuilder.toString();
    }

    // Returns next token within CSS input stream.
    public static String readToken(CssReader reader, StringBuilder stringBuilder) {
        skipIgnorable(reader);
        if (reader.bytesLeft() == 0) {
            return null;
        }
        String token = readIdentifier(reader, stringBuilder);
        // When no identifier character is at the position, exactly one byte is consumed and
        // returned as a one-character token, for example '{' or ':'.
        return !token.isEmpty() ? token : "" + (char) reader.readUnsignedByte();
    }

    // Skips whitespace and comments.
    public static void skipIgnorable(CssReader reader) {
        // Loops until a byte is neither whitespace nor the start of a comment, so runs of mixed
        // whitespace and comments are skipped in one call.
        boolean foundWhitespaces = true;
        while (reader.bytesLeft() > 0 && foundWhitespaces) {
            byte[] data = reader.data;
            int start = reader.position;
            char curr = (char) data[start];
            if (curr == '\t' || curr == '\n' || curr == '\f' || curr == '\r' || curr == ' ') {
                reader.skipBytes(1);
            } else {
                int startInBytes = start;
                int endInBytes = reader.limit;
                if (startInBytes + 2 <= endInBytes && data[startInBytes] == '/'
                        && data[startInBytes + 1] == '*') {
                    startInBytes += 2;
                    handleMultilineComment:
                    while (startInBytes + 1 < endInBytes) {
                        char charFirstByte = (char) data[startInBytes++];
                        char charSecondByte = (char) data[startInBytes];
                        if (charFirstByte == '*' && charSecondByte == '/') {
                            startInBytes++;
                            endInBytes = startInBytes;
                            break handleMultilineComment;
                        }
                    }
                    reader.skipBytes(endInBytes - reader.position);
                } else {
                    foundWhitespaces = false;
                }
            }
        }
    }

}
