/*
 * Adapts one failure listener to six AlarmSender callbacks, picking the target by the kind fixed
 * at construction and passing along the owner, index and exception.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureDispatcher implements OnFailureListener {
    public final int kind;
    public final AlarmSender owner;
    public final int index;
    public FailureDispatcher(AlarmSender sender, int idx, int type) {
        this.kind = type;
        this.owner = sender;
        this.index = idx;
    }
    @Override
    public final void onFailure(Exception e) {
        // Kinds 0 to 4 each map to their own handler; for example kind 3 calls onDataVer2Fail.
        switch (this.kind) {
            case 0:
                AlarmSender.onDataVer1Failed(this.owner, this.index, e);
                break;
            case 1:
                AlarmSender.onDataVer1Error(this.owner, this.index, e);
                break;
            case 2:
                AlarmSender.onDataVer2Failed(this.owner, this.index, e);
                break;
            case 3:
                AlarmSender.onDataVer2Fail(this.owner, this.index, e);
                break;
            case 4:
                AlarmSender.onDataVer2Error(this.owner, this.index, e);
                break;
            // Any other kind, including negatives, falls through to onDataVer1Fail.
            default:
                AlarmSender.onDataVer1Fail(this.owner, this.index, e);
                break;
        }
    }
}
