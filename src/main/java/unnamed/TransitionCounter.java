/*
 * Listens to transitions in one of two modes chosen by the constructor. In mode 0, when the
 * watched transition ends, it runs the target's animators and removes itself. In mode 1, the
 * target acts as a TransitionGroup: the first start starts the group once, each end lowers
 * pendingCount, and the group ends when the count reaches zero.
 */
package unnamed;

public final class TransitionCounter extends TransitionAdapter {
    public Transition2 target;
    public final int mode;

    public TransitionCounter(Transition2 mTransition) {
        this.mode = 0;
        this.target = mTransition;
    }

    /**
     * Leaves target null. It has to be set to a TransitionGroup before any callback arrives.
     */
    public TransitionCounter() {
        this.mode = 1;
    }

    @Override
    public void onTransitionStart(Transition2 transition) {
        switch(mode) {
            case 1:
                TransitionGroup player = (TransitionGroup) target;
                // The started flag makes later child starts skip the group start.
                if (!player.started) {
                    player.start();
                    player.started = true;
                }
                break;
        }
    }

    @Override
    public final void onTransitionEnd(Transition2 mTransition) {
        switch(mode) {
            case 0:
                target.runAnimators();
                mTransition.removeListener(this);
                break;
            default:
                TransitionGroup player = (TransitionGroup) target;
                player.pendingCount -= 1;
                // Ends only on an exact zero. started is reset so that a later round can start the
                // group again.
                if (player.pendingCount == 0) {
                    player.started = false;
                    player.end();
                }
                mTransition.removeListener(this);
                break;
        }
    }
}
