/*
 * Holds a value that can be set once: only the first setValueOnce call stores it and runs
 * onValueSet, and onCleared rearms the flag but keeps the stored value.
 */
package unnamed;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OneShotViewModel extends BaseViewModel {
    public final AtomicBoolean initialized = new AtomicBoolean();
    public Object value;

    public final void setValueOnce(Object value) {
        if (initialized.compareAndSet(false, true)) {
            this.value = value;
            onValueSet();
        }
    }

    public void onValueSet() {}

    public OneShotViewModel(Application app) {
        super(app);
    }

    @Override
    public void onCleared() {
        initialized.set(false);
    }
}
