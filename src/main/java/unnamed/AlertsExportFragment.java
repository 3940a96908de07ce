package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.monitor.AlertsActivity;

/**
 * Progress panel of an alerts export (save or share) shown over the alerts screen by AlertsActivity
 * (tag "FragmentAlertsExport"): stage 1 is loading the missing media, stage 2 is saving them.
 * Back press asks to cancel the export; the activity closes the panel when the export ends.
 */
public class AlertsExportFragment extends Fragment {
    private TextView title;
    private ProgressBar progress;
    /**
     * Guards the view setters: progress or error calls made before onCreateView or after
     * onDestroyView are dropped.
     */
    private boolean viewCreated;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked when the delay ends because the fragment may be detached by then; getActivity is
     * then null and nothing closes.
     */
    private final Runnable closeRunnable = () -> {
        if (getActivity() instanceof AlertsActivity) {
            ((AlertsActivity) getActivity()).closeExportFragmentRequest();
        }
    };

    public static AlertsExportFragment create() {
        return new AlertsExportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_export_alerts, container, false);
        title = view.findViewById(ViewIds.export_alerts_title);
        progress = view.findViewById(ViewIds.export_alerts_progress);
        progress.setMax(100);
        title.setText(StringResources.mon_alarms_export_loading);
        // the panel takes all touches so the list below cannot be used during the export
        view.setOnClickListener(v -> { });
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        // A close still pending would otherwise run after the view is gone.
        handler.removeCallbacks(closeRunnable);
        super.onDestroyView();
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * @param stage 1 loading media, 2 saving media
     * @param percent progress of the stage, 0..100
     */
    public void setProgress(int stage, int percent) {
        if (!viewCreated) {
            return;
        }
        // Any stage other than 1 shows the saving title.
        title.setText(stage == 1 ? StringResources.mon_alarms_export_loading : StringResources.mon_alarms_export_saving);
        progress.setProgress(percent);
    }

    /**
     * @param errorType 1 loading failed, 2 saving failed, 3 export failed
     */
    public void setError(int errorType) {
        if (!viewCreated) {
            return;
        }
        if (errorType == 1) {
            title.setText(StringResources.mon_alarms_export_error_loading);
        } else if (errorType == 2) {
            title.setText(StringResources.mon_alarms_export_error_saving);
        } else {
            title.setText(StringResources.mon_alarms_export_error_export);
        }
    }

    public void closeAfter(long delayMs) {
        // A new call replaces the pending close, so only the last delay counts.
        handler.removeCallbacks(closeRunnable);
        handler.postDelayed(closeRunnable, delayMs);
    }
}
