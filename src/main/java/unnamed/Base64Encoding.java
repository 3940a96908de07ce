/*
 * Encodes bytes to Base64 text and decodes it back, using a 64-character alphabet and an optional
 * padding character. encodeTo packs each full group of three bytes into a 24-bit value and appends
 * four alphabet characters, handing a trailing one- or two-byte group to encodeChunk. decodeTo
 * strips trailing padding, checks the leftover length, and turns each group of up to four
 * characters back into up to three bytes.
 */
package unnamed;

import com.google.common.io.BaseEncoding$DecodingException;

import java.io.IOException;

public final class Base64Encoding extends StandardEncoding {
    @Override
    public final void encodeTo(StringBuilder builder, byte[] bytes, int length) throws IOException {
        int index = 0;
        Checks.checkPositionIndexes(0, length, bytes.length);
        while (true) {
            // The loop takes a full group only while three bytes remain: for length 7, groups
            // start at 0 and 3, and index 6 leaves one byte for encodeChunk.
            int lastFullChunk = length - 3;
            if (index <= lastFullChunk) {
                int second = index + 1;
                int third = second + 1;
                // For bytes 01 02 03 (hex), chunk is 0x010203, and the four 6-bit indices below
                // come out as 0, 16, 8 and 3.
                int chunk = (((bytes[index] & 255) << 16) | ((bytes[second] & 255) << 8) | (bytes[third] & 255));
                EncodingAlphabet alphabet = this.alphabet;
                char[] leadChars = alphabet.chars;
                char[] chars = alphabet.chars;
                // No mask is needed here because chunk holds at most 24 bits, so shifting by 18
                // leaves a value from 0 to 63.
                builder.append(leadChars[chunk >>> 18]);
                builder.append(chars[(chunk >>> 12) & 63]);
                builder.append(chars[(chunk >>> 6) & 63]);
                builder.append(chars[chunk & 63]);
                index = third + 1;
            } else {
                // encode the remaining one or two bytes
                if (index < length) {
                    encodeChunk(index, length - index, builder, bytes);
                }
                return;
            }
        }
    }

    /**
     * Keeps the alphabet but passes a null padding character, so output from the new encoding
     * carries no padding.
     */
    public final StandardEncoding omitPadding(EncodingAlphabet alphabet) {
        return new Base64Encoding(alphabet, null);
    }

    public Base64Encoding(String name, String alphabetChars) {
        // Text built this way is padded with '='.
        this(new EncodingAlphabet(name, alphabetChars.toCharArray()), '=');
    }

    public Base64Encoding(EncodingAlphabet alphabet, Character paddingChar) {
        super(alphabet, paddingChar);
        Checks.checkArgument(alphabet.chars.length == 64);
    }

    @Override
    public final int decodeTo(byte[] target, CharSequence chars) throws BaseEncoding$DecodingException {
        CharSequence trimmed = trimTrailingPadding(chars);
        int length = trimmed.length();
        EncodingAlphabet alphabet = this.alphabet;
        // Rejects inputs whose length after padding is removed leaves a remainder the alphabet
        // marks as invalid; the check uses the trimmed length, so padding never counts.
        if (alphabet.validPadding[length % alphabet.charsPerChunk]) {
            int length2 = trimmed.length();
            int index = 0;
            int written = 0;
            while (index < length2) {
                int third = index + 2;
                // The first two characters give 12 bits, and the top 8 of them form the first
                // byte, so a two-character tail yields exactly one byte.
                int chunk = (alphabet.decode(trimmed.charAt(index)) << 18) | (alphabet.decode(trimmed.charAt(index + 1)) << 12);
                int next = written + 1;
                target[written] = (byte) (chunk >>> 16);
                if (third < trimmed.length()) {
                    chunk |= alphabet.decode(trimmed.charAt(third)) << 6;
                    written += 2;
                    target[next] = (byte) ((chunk >>> 8) & 255);
                    int fourth = index + 3;
                    if (fourth < trimmed.length()) {
                        index += 4;
                        // The fourth character fills the low 6 bits, completing the 24-bit group;
                        // the byte is the low 8 bits of chunk.
                        target[written] = (byte) ((chunk | alphabet.decode(trimmed.charAt(fourth))) & 255);
                        written++;
                    } else {
                        index = fourth;
                    }
                } else {
                    index = third;
                    written = next;
                }
            }
            // The result is the number of bytes written, and target must already have room for
            // them: six characters give three bytes plus one byte, for four in all.
            return written;
        }
        throw new BaseEncoding$DecodingException("Invalid input length " + trimmed.length());
    }
}
