package unnamed;

/** Owner of a StreamSession that takes its encoded packets (motion capture, HLS server). */
public interface MediaSessionListener extends MediaSessionEvents {
    void onNewAacH264Packet(PacketEvent packetEvent);

    void onOpenCameraResult(Throwable t);

    @Override
    default void onMediaSessionError(String error) {
        Log2.rootTree.e("Media session error: %s", error);
    }
}
