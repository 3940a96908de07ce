/*
 * Immutable holder for one encoded packet: the sender id, a type byte, the payload bytes and the
 * decode and presentation times in microseconds, all set once in the constructor and read only
 * through getters.
 */
package unnamed;

/** One encoded packet of a stream: AAC (type 1) or H.264 (type 11) data with its time. */
public class PacketEvent {
    private final long packetSender;
    private final byte packetType;
    private final byte[] packetData;
    private final long decodeTimeUs;
    private final long presentationTimeUs;

    public PacketEvent(long packetSender, byte packetType, byte[] packetData, long decodeTimeUs, long presentationTimeUs) {
        this.packetSender = packetSender;
        this.packetType = packetType;
        this.packetData = packetData;
        this.decodeTimeUs = decodeTimeUs;
        this.presentationTimeUs = presentationTimeUs;
    }

    public long getPacketSender() { return packetSender; }

    public byte getPacketType() { return packetType; }

    /**
     * Returns the stored array itself, so changes made by a caller show up for every reader of
     * this packet.
     */
    public byte[] getPacketData() { return packetData; }

    public long getDecodeTimeUs() { return decodeTimeUs; }

    public long getPresentationTimeUs() { return presentationTimeUs; }
}
