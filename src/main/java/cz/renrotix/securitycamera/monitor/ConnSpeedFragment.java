/*
 * Shows connection speed and ping results for a camera and for the monitor, reading all state from
 * the hosting ConnectionInfoActivity. onCreateView binds two speed gauges and two rows of three
 * ping indicators and resets them. If the activity reports itself on and online, it then fills
 * them from the activity's cached speed data and enables the measure button unless a measurement
 * is already running. Pressing the button puts every view into a preparing state before asking the
 * activity to measure. The public update methods and onConnectionSpeedMeasuresFinished are the
 * entry points for results and for re-enabling the button; they touch views bound in onCreateView,
 * so they need the view to exist.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.utils.ConnSpeedView;
import cz.renrotix.securitycamera.utils.RowPingSpeed;

import unnamed.CameraUtils;
import unnamed.Log2;
import cz.renrotix.securitycamera.R;

public class ConnSpeedFragment extends Fragment {

    private Button measureConnBtn;
    private ConnSpeedView speedGraphCamera;
    private ConnSpeedView speedGraphMonitor;
    private RowPingSpeed[] pingIndicatorsCamera;
    private RowPingSpeed[] pingIndicatorsMonitor;

    public ConnSpeedFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unused")
    public static ConnSpeedFragment create() {
        return new ConnSpeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_conn_speed, container, false);
        // The cast requires the host to be a ConnectionInfoActivity; any other host throws
        // ClassCastException here.
        ConnectionInfoActivity activity = (ConnectionInfoActivity) requireActivity();

        TextView conSpeedCamTitle = rootView.findViewById(R.id.fragConSpeedCamTitle);
        conSpeedCamTitle.setText(getString(R.string.conn_speed_cam_title, activity.getCameraName()));

        measureConnBtn = rootView.findViewById(R.id.fragConSpeedCheckBtn);

        speedGraphCamera = rootView.findViewById(R.id.fragConSpeedCamArc);
        // Both gauges start at a zero reading so they show an empty state until cached or measured
        // data arrives.
        speedGraphCamera.setProgress(0, 0);
        speedGraphMonitor = rootView.findViewById(R.id.fragConSpeedMonArc);
        speedGraphMonitor.setProgress(0, 0);

        // Each side has exactly three indicators; the ping update methods index slots 0 to 2 of
        // these arrays.
        pingIndicatorsCamera = new RowPingSpeed[3];
        pingIndicatorsCamera[0] = rootView.findViewById(R.id.fragConSpeedCamPing1);
        pingIndicatorsCamera[1] = rootView.findViewById(R.id.fragConSpeedCamPing2);
        pingIndicatorsCamera[2] = rootView.findViewById(R.id.fragConSpeedCamPing3);
        pingIndicatorsMonitor = new RowPingSpeed[3];
        pingIndicatorsMonitor[0] = rootView.findViewById(R.id.fragConSpeedMonPing1);
        pingIndicatorsMonitor[1] = rootView.findViewById(R.id.fragConSpeedMonPing2);
        pingIndicatorsMonitor[2] = rootView.findViewById(R.id.fragConSpeedMonPing3);

        pingIndicatorsCamera[0].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);
        pingIndicatorsCamera[1].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);
        pingIndicatorsCamera[2].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);
        pingIndicatorsMonitor[0].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);
        pingIndicatorsMonitor[1].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);
        pingIndicatorsMonitor[2].setState(RowPingSpeed.PingSpeedState.STATE_IDLE);

        // When offline, the button stays disabled, the gauges stay at zero and the indicators stay
        // idle.
        if (activity.isOnAndOnline()) {
            measureConnBtn.setOnClickListener(view -> askMeasureConnection());
            measureConnBtn.setEnabled(true);

            ConnectionInfoActivity.ConnectionSpeedData speedData = activity.getConnectionsSpeed();
            // Replaying the activity's cached values lets a newly created view show the latest
            // results instead of the reset state.
            onMonNetSpeedUpdate(speedData.getMonDownProgressNo(), speedData.getMonDownKbps());
            onCamNetSpeedUpdate(speedData.getCamUpProgressNo(), speedData.getCamUpKbps());
            onMonPingUpdate(speedData.getMonPingStates());
            onCamPingUpdate(speedData.getCamPingStates());
            // Keeps the button disabled while a measurement is in progress, so a second request
            // cannot be started over it.
            if (speedData.isMeasuring()) {
                measureConnBtn.setEnabled(false);
            }
        } else {
            measureConnBtn.setEnabled(false);
        }

        // Posting defers the sizing until after layout, when measured sizes and child positions
        // such as the button bottom are known.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                setViewsAccordingly(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
            }
        });

        return rootView;
    }

    /**
     * The UI is switched to preparing before the request is passed to the activity, so the button
     * is already disabled.
     */
    private void askMeasureConnection() {
        showMeasuringUI();
        ((ConnectionInfoActivity) getActivity()).askMeasureConnection();
    }

    /**
     * Shrinks both gauges when the button would reach past the bottom of the fragment view.
     * Example: button bottom 900 px, view height 850, 16 dp margin at density 2 gives 32 px, so
     * overlap = 900 - 850 + 32 = 82. A 300 px gauge then becomes 218 in landscape or 259 (300 -
     * 41) in portrait, but never less than the floor.
     */
    private void setViewsAccordingly(int width, int height) {
        Log2.rootTree.d("+++ setViewsAccordingly: %1$dx%2$d", width, height);

        Context context = requireContext();

        // The floor is the height of three ping rows, so a gauge never gets shorter than the
        // indicator column beside it.
        final int minSpeedViewHeight = pingIndicatorsCamera[0].getHeight() * 3;
        int speedViewHeight = speedGraphCamera.getHeight();
        int margin = (int) CameraUtils.dpToPx(context, 16);
        // Positive only when the button bottom plus the margin exceeds the view height; zero or
        // negative leaves the layout untouched.
        int overlap = measureConnBtn.getBottom() - height + margin;
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Log2.rootTree.d("+++ R.string.screen_type: %s", getString(R.string.screen_type));
        if (overlap > 0) {
            ViewGroup.MarginLayoutParams paramsCamera = (ViewGroup.MarginLayoutParams) speedGraphCamera.getLayoutParams();
            ViewGroup.MarginLayoutParams paramsMonitor = (ViewGroup.MarginLayoutParams) speedGraphMonitor.getLayoutParams();
            // The screen_type string resource lets a 7-inch tablet in landscape use the gentler
            // half-overlap shrink, like portrait.
            if (!portrait && !"7-inch-tablet".equals(getString(R.string.screen_type))) {
                // landscape: shrink the graphs by the whole overlap
                paramsCamera.height = Math.max(speedViewHeight - overlap, minSpeedViewHeight);
                paramsMonitor.height = Math.max(speedViewHeight - overlap, minSpeedViewHeight);
            } else {
                // portrait or 7-inch tablet: shrink the graphs by half of the overlap
                paramsCamera.height = Math.max(speedViewHeight - overlap / 2, minSpeedViewHeight);
                paramsMonitor.height = Math.max(speedViewHeight - overlap / 2, minSpeedViewHeight);
            }
            // Applying the changed params requests a new layout with the reduced heights.
            speedGraphCamera.setLayoutParams(paramsCamera);
            speedGraphMonitor.setLayoutParams(paramsMonitor);
        }
    }

    /**
     * Resets both gauges to zero and marks all six indicators as preparing while a measurement is
     * pending.
     */
    private void showMeasuringUI() {
        measureConnBtn.setEnabled(false);
        speedGraphCamera.setProgress(0, 0);
        speedGraphMonitor.setProgress(0, 0);

        pingIndicatorsCamera[0].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
        pingIndicatorsCamera[1].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
        pingIndicatorsCamera[2].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
        pingIndicatorsMonitor[0].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
        pingIndicatorsMonitor[1].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
        pingIndicatorsMonitor[2].setState(RowPingSpeed.PingSpeedState.STATE_PREPARING);
    }

    /**
     * Codes -1 and -3 show the no-data message and -2 the drops message; any other value,
     * including other negatives, is drawn as progress with the given kbps.
     */
    public void onCamNetSpeedUpdate(int progressNo, int kbps) {
        switch (progressNo) {
            case -3:
            case -1:
                speedGraphCamera.setError(getString(R.string.pref_cam_conn_speed_nodata));
                return;
            case -2:
                speedGraphCamera.setError(getString(R.string.pref_cam_conn_speed_drops));
                return;
        }
        speedGraphCamera.setProgress(progressNo, kbps);
    }

    public void onMonNetSpeedUpdate(int progressNo, int kbps) {
        switch (progressNo) {
            case -1:
            case -3:
                speedGraphMonitor.setError(getString(R.string.pref_cam_conn_speed_nodata));
                return;
            case -2:
                speedGraphMonitor.setError(getString(R.string.pref_cam_conn_speed_drops));
                return;
        }
        speedGraphMonitor.setProgress(progressNo, kbps);
    }

    /**
     * Assigns states in order to the three camera indicators. Fewer than three states leave the
     * remaining indicators unchanged, extra states are ignored, and an empty call changes nothing.
     */
    public void onCamPingUpdate(RowPingSpeed.PingSpeedState... pingState) {
        if (pingState.length > 0) {
            pingIndicatorsCamera[0].setState(pingState[0]);
        }
        if (pingState.length > 1) {
            pingIndicatorsCamera[1].setState(pingState[1]);
        }
        if (pingState.length > 2) {
            pingIndicatorsCamera[2].setState(pingState[2]);
        }
    }

    /**
     * Same positional rule as onCamPingUpdate, applied to the monitor's three indicators.
     */
    public void onMonPingUpdate(RowPingSpeed.PingSpeedState... pingState) {
        if (pingState.length > 0) {
            pingIndicatorsMonitor[0].setState(pingState[0]);
        }
        if (pingState.length > 1) {
            pingIndicatorsMonitor[1].setState(pingState[1]);
        }
        if (pingState.length > 2) {
            pingIndicatorsMonitor[2].setState(pingState[2]);
        }
    }

    /**
     * Only re-enables the button; the gauges and indicators keep their last values.
     */
    public void onConnectionSpeedMeasuresFinished() {
        measureConnBtn.setEnabled(true);
    }

}
