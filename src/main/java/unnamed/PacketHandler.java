/*
 * Receives sample packets by id, flushes its pending state, and accepts media data reads.
 */
package unnamed;

import androidx.media3.common.ParserException;

public interface PacketHandler {
    void handlePacket(int id, TrackSample packet) throws ParserException;

    void flush();

    void handleData(MediaSource2 mediaSource, ExtractorInput dataInput, DataSpec dataSpec);
}
