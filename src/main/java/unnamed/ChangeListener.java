package unnamed;

import androidx.lifecycle.Observer;

import com.google.firebase.firestore.QuerySnapshot;

import cz.renrotix.securitycamera.monitor.MonitorViewModel;

/**
 * mode 0 forwards own snapshots; every other value forwards shared ones.
 */
public final class ChangeListener implements Observer<Object> {

public final int mode;
public final MonitorViewModel viewModel;

public ChangeListener(MonitorViewModel monitorViewModel, int i) {
    this.mode = i;
    this.viewModel = monitorViewModel;
}

@Override
public final void onChanged(Object obj) {
    switch (this.mode) {
        case 0:
            // A value that is not a QuerySnapshot fails with ClassCastException.
            MonitorViewModel.invokeOwnSnapshot(this.viewModel, (QuerySnapshot) obj);
            return;
        default:
            MonitorViewModel.invokeSharedSnapshot(this.viewModel, (QuerySnapshot) obj);
            return;
    }
}
}
