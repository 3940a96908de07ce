package unnamed;

/**
 * Parameters of one RTC session ("room"): the other side's id and app code, the session number
 * used as room id, and the video mode ("HD", "SD", or "D" for a data-only call).
 */
public class RoomSessionInfo {
    public final String remoteId;
    public final String roomId;
    public final String userId;
    public final String userName;
    /**
     * One of "HD", "SD" or "D"; "D" is a data-only call without video.
     */
    public final String mode;
    public final int remoteAppCode;
    public final boolean sdpWithCandidates;

    /** Camera side: the session as ordered by a monitor. */
    public RoomSessionInfo(String remoteId, String roomId, String userId, String userName, String mode,
            int remoteAppCode, boolean sdpWithCandidates) {
        this.remoteId = remoteId;
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        this.mode = mode;
        this.remoteAppCode = remoteAppCode;
        this.sdpWithCandidates = sdpWithCandidates;
    }

    /** Monitor side: the session this monitor opens with a camera. */
    public RoomSessionInfo(String remoteId, String roomId, String mode, int remoteAppCode,
            boolean sdpWithCandidates) {
        // The monitor side has no user id or name. Both stay null, so readers of userId and
        // userName must allow null.
        this(remoteId, roomId, null, null, mode, remoteAppCode, sdpWithCandidates);
    }
}
