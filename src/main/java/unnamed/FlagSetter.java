package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets the flag to true when run; every mode, including unknown ones, has the same effect.
 */
public final class FlagSetter implements Runnable {

    public final int mode;
    public final AtomicBoolean flag;

    public FlagSetter(AtomicBoolean atomicBoolean, int i) {
        this.mode = i;
        this.flag = atomicBoolean;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        AtomicBoolean atomicBoolean = this.flag;
        switch (mode) {
            case 0:
                atomicBoolean.set(true);
                return;
            default:
                atomicBoolean.set(true);
                return;
        }
    }
}
