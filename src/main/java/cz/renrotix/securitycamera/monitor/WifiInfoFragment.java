/*
 * Shows per-day Wi-Fi graphs for a camera with swipe-to-refresh, using data held by the hosting
 * ConnectionInfoActivity. onCreateView builds one date title and one graph for each day in the
 * activity's WifiOverviewData. It also turns the spinner on if a request is still waiting. A swipe
 * asks the activity for Wi-Fi logs. setOnline, setRefreshing and updateDaysGraphsView are the
 * entry points for connectivity changes and new data. updateDaysGraphsView reuses the views built
 * at creation rather than adding new ones.
 */
package cz.renrotix.securitycamera.monitor;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.renrotix.securitycamera.utils.WiFiGraphView;

import unnamed.CameraUtils;
import unnamed.Log2;
import cz.renrotix.securitycamera.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class WifiInfoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout viewWifiDaysGraphs;
    private TextView[] viewDays;
    private WiFiGraphView[] viewGraphs;

    public WifiInfoFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unused")
    public static WifiInfoFragment create() {
        Log2.rootTree.d("+++ create frament");
        return new WifiInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.rootTree.d("+++ onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.rootTree.d("+++ onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_wifi_info, container, false);
        ConnectionInfoActivity activity = (ConnectionInfoActivity) requireActivity();

        TextView wifiInfoTitle = rootView.findViewById(R.id.wifiInfoTitle);
        wifiInfoTitle.setText(getString(R.string.wifi_info_title, activity.getCameraName()));

        swipeRefreshLayout = rootView.findViewById(R.id.wifiInfoSwipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        viewWifiDaysGraphs = rootView.findViewById(R.id.wifiInfoGraphs);
        // Clearing the container first ensures it holds only the title and graph pairs added
        // below.
        viewWifiDaysGraphs.removeAllViews();

        // setOnline runs before setRefreshing, so a waiting request still shows the spinner even
        // after setOnline(false) turned it off.
        setOnline(activity.isOnAndOnline());

        ConnectionInfoActivity.WifiOverviewData wifiOverviewData = activity.getWifiOverviewData();
        createDaysGraphsView(wifiOverviewData);
        setRefreshing(wifiOverviewData.getWaitingRequestId() != null);

        return rootView;
    }

    private void createDaysGraphsView(ConnectionInfoActivity.WifiOverviewData wifiOverviewData) {
        // Both arrays are sized to the current day count; a count of zero leaves the container
        // empty.
        int daySize = wifiOverviewData.getDaySize();
        viewDays = new TextView[daySize];
        viewGraphs = new WiFiGraphView[daySize];

        // One params object is shared by every title and graph, giving each child full width and
        // the same bottom spacing.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin);

        for (int i = 0; i < daySize; i++) {
            // add title of day
            TextView textView = new TextView(getContext());
            // The title comes from the day's date in milliseconds, formatted by CameraUtils.
            textView.setText(CameraUtils.getDateTitleWithSimplification(getContext(), wifiOverviewData.getOutDataDateHistory(i).getTime()));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            viewWifiDaysGraphs.addView(textView, layoutParams);
            viewDays[i] = textView;

            // add graph for given day
            WiFiGraphView wiFiGraphView = new WiFiGraphView(getContext());
            wiFiGraphView.setData(wifiOverviewData.getOutDataDayHistory(i));
            viewWifiDaysGraphs.addView(wiFiGraphView, layoutParams);
            viewGraphs[i] = wiFiGraphView;
        }
    }

    /**
     * Registered as the listener only while online, so a swipe reaches the activity only in that
     * state.
     */
    @Override
    public void onRefresh() {
        ((ConnectionInfoActivity) getActivity()).askWiFiLogs();
    }

    public void setOnline(boolean isOnAndWorks) {
        if (isOnAndWorks) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(true);
        } else {
            // Going offline disables the gesture, drops the listener and hides any running
            // spinner.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Requires daySize to be at most the number of views built in createDaysGraphsView. A larger
     * count throws ArrayIndexOutOfBoundsException, and a smaller one leaves the later days showing
     * their old data.
     */
    public void updateDaysGraphsView(ConnectionInfoActivity.WifiOverviewData wifiOverviewData) {
        int daySize = wifiOverviewData.getDaySize();
        for (int i = 0; i < daySize; i++) {
            // fill days titles
            viewDays[i].setText(CameraUtils.getDateTitleWithSimplification(getContext(), wifiOverviewData.getOutDataDateHistory(i).getTime()));
            // fill graphs
            viewGraphs[i].setData(wifiOverviewData.getOutDataDayHistory(i));
        }
    }

}
