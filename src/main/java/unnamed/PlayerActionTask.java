/*
 * Multi-purpose callback holding two objects, an int and a kind. Each interface method casts the
 * stored values in its own way. compute treats them as a ListenerHolder and an ItemEntry and
 * updates the owner's LoudnessHolder. invoke treats them as previous and new PositionSnapshots and
 * reports a position discontinuity. onAnimationFinished routes them to an image or video preview
 * fragment, so the constructor used must match the method that will later be called.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.AlarmBackupManager;
import cz.renrotix.securitycamera.monitor.ImagesPreviewFragment;
import cz.renrotix.securitycamera.monitor.VideosPreviewFragment;

public final class PlayerActionTask implements Callback, ListenerEvent, AnimationFinishListener {
    public final int kind;

    public final int index;

    public final Object first;

    public final Object second;

    /**
     * Used for position discontinuity events. kind is fixed at 0 and index holds the reason.
     */
    public PlayerActionTask(PositionSnapshot previousPosition, PositionSnapshot position, int reason) {
        this.kind = 0;
        this.index = reason;
        this.first = previousPosition;
        this.second = position;
    }

    public PlayerActionTask(Object first, Object second, int index, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.index = index;
    }

    @Override
    public final Object compute() {
        ListenerHolder listeners = (ListenerHolder) this.first;
        ItemEntry eventListenerSet = (ItemEntry) this.second;
        int k = this.index;
        ((LoudnessHolder) listeners.owner).update(eventListenerSet, k + 1,false);
        return null;
    }

    @Override
    public final void invoke(Object event) {
        PositionSnapshot previousPosition = (PositionSnapshot) this.first;
        PositionSnapshot position = (PositionSnapshot) this.second;
        PlayerEventListener listener = (PlayerEventListener) event;
        int reason = this.index;
        // The reason-only overload is called first, then the full one, both for the same event.
        listener.onPositionDiscontinuity(reason);
        listener.onPositionDiscontinuity(previousPosition, position, reason);
    }

    @Override
    public void onAnimationFinished() {
        int kind = this.kind;
        int i = this.index;
        Object second = this.second;
        Object first = this.first;
        // Kind 1 goes to the images fragment's soft delete. Any other kind, including 0, goes to
        // the videos fragment's confirmDelete. In both cases index is passed as the int argument.
        switch (kind) {
            case 1:
                ImagesPreviewFragment.onSoftDeleteRequested((ImagesPreviewFragment) first, (AlarmBackupManager) second, i);
                break;
            default:
                VideosPreviewFragment.confirmDelete((VideosPreviewFragment) first, (AlarmBackupManager) second, i);
                break;
        }
    }
}
