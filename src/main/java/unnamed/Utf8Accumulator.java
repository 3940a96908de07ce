/*
 * Builds a string from byte chunks: each chunk is decoded with a decoder from a shared factory and
 * appended to a builder. build wraps the text gathered so far in a ByteResult created with 4.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;

public final class Utf8Accumulator implements ByteAccumulator {
    /**
     * Never created in this class, so it must be set before appendBytes or build is called.
     */
    public StringBuilder builder;
    public static final DecoderFactory DECODER_FACTORY = new DecoderFactory(2);

    static {
        new DecoderFactory(3);
    }

    @Override
    public final ByteResult build() {
        String string = this.builder.toString();
        ByteResult byteResult = new ByteResult(4);
        byteResult.value = string;
        return byteResult;
    }

    @Override
    public final boolean appendBytes(byte[] bytes) {
        String string = null;
        try {
            // wrap shares the caller's array without copying it, so the array must not change
            // during decoding.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            string = ((CharsetDecoder) DECODER_FACTORY.get()).decode(buffer).toString();
        } catch (CharacterCodingException e) {
            // undecodable input leaves the string null and is reported as false
        }
        // A chunk that fails to decode adds nothing, so text appended earlier stays intact.
        if (string != null) {
            this.builder.append(string);
            return true;
        }
        return false;
    }
}
