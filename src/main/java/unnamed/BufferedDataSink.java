/*
 * Declares a byte sink that is also a writable NIO channel, with chained writers for text, decimal
 * numbers, raw bytes and integers.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;

public interface BufferedDataSink extends DataSink, WritableByteChannel {
    @Override
    void flush();

    long writeAll(Source source);

    BufferedDataSink writeUtf8(String string);

    BufferedDataSink writeDecimalLong(long l);

    BufferedDataSink write(byte[] bArr);

    BufferedDataSink writeByte(int i);

    BufferedDataSink writeInt(int i);

    BufferedDataSink writeShort(int i);
}
