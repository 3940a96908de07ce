package unnamed;

import cz.renrotix.securitycamera.webrtc.PeerConnectionClient;

/**
 * kind selects the target: 0 is audio, 1 is local video, and any other value is remote video.
 */
public final class DispatchRunnable4 implements Runnable {
	public DispatchRunnable4(PeerConnectionClient peerConnectionClient, boolean flag, int kind) {
		this.kind=kind;
		this.owner=peerConnectionClient;
		this.flag=flag;
	}

	@Override
	public final void run() {
		int kind=this.kind;
		boolean flag=this.flag;
		PeerConnectionClient peerConnectionClient=this.owner;
		switch(kind){
			case 0:
				PeerConnectionClient.applyAudioEnabled(peerConnectionClient, flag);
				break;
			case 1:
				PeerConnectionClient.applyVideoEnabled(peerConnectionClient, flag);
				break;
			default:
				PeerConnectionClient.applyRemoteVideoEnabled(peerConnectionClient, flag);
				break;
		}
	}

	public final int kind;
	public final PeerConnectionClient owner;
	public final boolean flag;
}
