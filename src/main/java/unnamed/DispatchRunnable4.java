/*
 * A Runnable holding a peer connection client and a flag. When run, it applies the flag by kind: 0
 * calls applyAudioEnabled, 1 calls applyVideoEnabled, and any other value calls
 * applyRemoteVideoEnabled.
 */
package unnamed;

import cz.renrotix.securitycamera.webrtc.PeerConnectionClient;

public final class DispatchRunnable4 implements Runnable {
	public DispatchRunnable4(PeerConnectionClient owner, boolean enabled, int kind) {
		this.kind=kind;
		this.owner=owner;
		this.enabled=enabled;
	}

	@Override
	public final void run() {
		boolean enabled=this.enabled;
		PeerConnectionClient peerConnectionClient=this.owner;
		switch(this.kind){
			case 0:
				PeerConnectionClient.applyAudioEnabled(peerConnectionClient, enabled);
				break;
			case 1:
				PeerConnectionClient.applyVideoEnabled(peerConnectionClient, enabled);
				break;
			default:
				PeerConnectionClient.applyRemoteVideoEnabled(peerConnectionClient, enabled);
				break;
		}
	}

	public final int kind;
	public final PeerConnectionClient owner;
	public final boolean enabled;
}
