/*
 * Carries one camera controller and six arguments, and passes them to one of three static entry
 * points chosen by kind.
 */
package unnamed;

public final class SwitchedCallRunnable implements Runnable {
	public final int kind;
    public final CameraController owner;
    public final int idx;
    public final int count;
    public final int difrmt1;
    public final boolean boolv1;
    public final int difrmt2;
    public final boolean boolv2;
    public SwitchedCallRunnable(CameraController owner, int idx, int count, int difrmt1, boolean boolv1, int difrmt2, boolean boolv2, int kind) {
    	this.kind = kind;
    	this.owner = owner;
        this.idx = idx;
        this.count = count;
        this.difrmt1 = difrmt1;
        this.boolv1 = boolv1;
        this.difrmt2 = difrmt2;
        this.boolv2 = boolv2;
    }
	@Override
	public void run() {
		// Kind 0 calls CameraController; kind 1 casts owner to SecondaryCameraController; any
		// other value casts it to PreviewCameraController. A mismatched owner throws
		// ClassCastException.
		switch (kind) {
		case 0:
            CameraController.invokeCameraTask(this.owner, idx, count, difrmt1, boolv1, difrmt2, boolv2);
			break;
		case 1:
            SecondaryCameraController.invokeSecondaryCameraTask((SecondaryCameraController) this.owner, idx, count, difrmt1, boolv1, difrmt2, boolv2);
			break;
		default:
            PreviewCameraController.invokeStartCamera((PreviewCameraController) this.owner, idx, count, difrmt1, boolv1, difrmt2, boolv2);
		}
	}
}
