/*
 * Immutable holder for the identifiers and options of one remote connection. Every field is final
 * and is set once by a constructor, so an instance cannot change after it is built.
 */
package unnamed;

public class ConnectionParams {
    public final String remoteId;
    public final String roomId;
    public final String userId;
    public final String userName;
    public final String mode;
    public final int remoteAppCode;
    public final boolean sdpWithCandidates;
    
    public ConnectionParams(String remoteId, String roomId, String userId, String userName, String mode, int remoteAppCode, boolean sdpWithCandidates) {
       this.remoteId = remoteId;
       this.roomId = roomId;
       this.userId = userId;
       this.userName = userName;
       this.mode = mode;
       this.remoteAppCode = remoteAppCode;
       this.sdpWithCandidates = sdpWithCandidates;
    }

    /**
     * This constructor leaves userId and userName null, so code that reads those fields must
     * handle their absence.
     */
    public ConnectionParams(String remoteId, String roomId, String mode, int remoteAppCode, boolean sdpWithCandidates) {
       this(remoteId, roomId, null, null, mode, remoteAppCode, sdpWithCandidates);
    }
    
}
