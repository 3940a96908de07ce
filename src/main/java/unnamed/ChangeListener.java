/*
 * Passes snapshot updates from a lifecycle observer to the monitor view model, and mode picks the
 * handler: 0 goes to invokeOwnSnapshot and every other value to invokeSharedSnapshot.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.google.firebase.firestore.QuerySnapshot;

import cz.renrotix.securitycamera.monitor.MonitorViewModel;

public final class ChangeListener implements Observer<Object> {

public final int mode;
public final MonitorViewModel viewModel;

public ChangeListener(MonitorViewModel viewModel, int mode) {
    this.mode = mode;
    this.viewModel = viewModel;
}

@Override
public final void onChanged(Object value) {
    switch (this.mode) {
        case 0:
            // A value that is not a QuerySnapshot fails with ClassCastException.
            MonitorViewModel.invokeOwnSnapshot(this.viewModel, (QuerySnapshot) value);
            return;
        default:
            MonitorViewModel.invokeSharedSnapshot(this.viewModel, (QuerySnapshot) value);
            return;
    }
}
}
