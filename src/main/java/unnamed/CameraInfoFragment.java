/*
 * Fills the camera information screen from the CameraViewModel that is shared through the host
 * activity. Each row reads one value from the camera's status map or getters and is hidden when
 * that value is missing. The location row opens a maps search for the reported coordinates, and
 * the Wi-Fi row opens ConnectionInfoActivity with the camera's id and data. onViewCreated sets
 * viewModel before onStart reads it, and both stop early when the view model lacks data.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.monitor.ConnectionInfoActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CameraInfoFragment extends Fragment {

    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance; the Wi-Fi
     * click handler also reads it.
     */
    private CameraViewModel viewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_cam_pref_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Returning here leaves the inflated layout with its default texts and visibilities.
        if (viewModel.isMissingData()) return; // view model not correctly initalised

        Context context = requireContext();
        final BaseCameraSettings camera = viewModel.getCameraData();
        // Read once and reused later for the Wi-Fi gate.
        final int camAppVersion = camera.getAppCodeVersion();

        // status
        TextView tv;
        tv = (TextView) view.findViewById(ViewIds.cam_pref_info_status);
        // Online takes priority. Below version 135 only offline or off can be shown. From 135 on,
        // terminated takes priority over offline and off, so a terminated camera that still
        // reports isOn shows terminated.
        if (camera.isOnAndOnline()) tv.setText(StringResources.pref_cam_info_status_online);
        else if (camera.getAppCodeVersion() < 135) {
            // fallback for old camera apps
            // cannot determine if camera app was properly closed or crashed
            tv.setText(camera.isOn() ? StringResources.pref_cam_info_status_offline : StringResources.pref_cam_info_status_off);
        } else {
            if (camera.isAppTerminated()) tv.setText(StringResources.pref_cam_info_status_terminated);
            else if (camera.isOn()) tv.setText(StringResources.pref_cam_info_status_offline);
            else tv.setText(StringResources.pref_cam_info_status_off);
        }

        // May be null, in which case the view keeps its layout text.
        String appVerStr = camera.getStatusString("appVer");

        if (appVerStr != null) ((TextView) view.findViewById(ViewIds.cam_pref_info_appver)).setText(appVerStr);
        ((TextView) view.findViewById(ViewIds.cam_pref_info_build)).setText(String.valueOf(camera.getAppCodeVersionFull()));

        String androidVer = camera.getStatusString("androidVer");
        if (androidVer != null) ((TextView) view.findViewById(ViewIds.cam_pref_info_androidver)).setText(androidVer);
        if (camera.getStatus().containsKey("freeBytes")) {
            tv = (TextView) view.findViewById(ViewIds.cam_pref_info_freebytes);
            // Read through Number so any numeric type stored in the status map works; longValue
            // drops the fraction of a decimal value.
            long freeBytes = ((Number) camera.getStatus().get("freeBytes")).longValue();
            tv.setText(CameraUtils.getBytesFormated(freeBytes));
            // warn below 20 MB
            if (freeBytes < 20971520L) tv.setTextColor(getResources().getColor(ResourceIds3.colorAlert));
        }

        LinearLayout ll = view.findViewById(ViewIds.cam_pref_info_internal);
        if (camera.getStatus().containsKey("freeInternal")) {
            ll.setVisibility(View.VISIBLE);
            tv = (TextView) view.findViewById(ViewIds.cam_pref_info_internal_text);
            long freeInternal = ((Number) camera.getStatus().get("freeInternal")).longValue();
            tv.setText(CameraUtils.getBytesFormated(freeInternal));
            // Internal storage is compared with the configured DISC_SPACE_REQUIRED rather than the
            // fixed 20 MB used above.
            if (freeInternal < AppConfig.getInstance().DISC_SPACE_REQUIRED()) tv.setTextColor(getResources().getColor(ResourceIds3.colorAlert));
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_model);
        String model = camera.getModel();
        // The status map is only a fallback, and the row is hidden only when both sources give
        // null.
        if (model == null) model = camera.getStatusString("model");
        if (model != null) {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_model_text)).setText(model);
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_manufacturer);
        String manufacturer = camera.getManufacturer();
        // Same fallback order as the model row.
        if (manufacturer == null) manufacturer = camera.getStatusString("manufacturer");
        if (manufacturer != null) {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_manufacturer_text)).setText(manufacturer);
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_batt_temp);
        // Integer.MIN_VALUE marks a missing value, so any reported temperature, even a negative
        // one, shows the row.
        int battTemp = camera.getStatusInt("battTemp", Integer.MIN_VALUE);
        if (battTemp > Integer.MIN_VALUE) {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_batt_temp_text)).setText(CameraUtils.getLocalTempString(context, battTemp));
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_batt_perc);
        // Uses the same missing-value marker as the temperature row; the level is passed as the
        // format argument of mon_batt_charging.
        int battPerc = camera.getStatusInt("battLevel", Integer.MIN_VALUE);
        if (battPerc > Integer.MIN_VALUE) {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_batt_perc_text)).setText(getString(StringResources.mon_batt_charging, battPerc));
        } else ll.setVisibility(View.GONE);

        String batSc = camera.getStatusString("battScore");
        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_batt_score);
        // The raw score string is turned into display text by getCamBatteryStatusDescription.
        if (batSc != null) {
            ll.setVisibility(View.VISIBLE);
            String battScoreTxt = CameraUtils.getCamBatteryStatusDescription(context, batSc);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_batt_score_text)).setText(battScoreTxt);
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_location);

        int accuracy = camera.getStatusInt("geoAcc", Integer.MIN_VALUE);
        // A missing geoAcc yields Integer.MIN_VALUE and hides the row; the row is also hidden when
        // either coordinate is null.
        if (accuracy >= 0) {
            // there is a valid location
            final Double geoLat = camera.getStatusDouble("geoLat");
            final Double geoLon = camera.getStatusDouble("geoLon");
            if (geoLat != null && geoLon != null) {
                // Locale.US keeps a dot as the decimal separator, and six places are shown: 1.5
                // and -2.25 become "1.500000, -2.250000".
                String coordinates = String.format(Locale.US, "%1$.6f, %2$.6f", geoLat, geoLon);

                TextView mapCoordinates = view.findViewById(ViewIds.cam_pref_info_location_text);
                // OR keeps the existing paint flags and adds the underline.
                mapCoordinates.setPaintFlags(mapCoordinates.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mapCoordinates.setText(coordinates);
                mapCoordinates.setVisibility(View.VISIBLE);
                final LinearLayout locationLayout = ll;
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateClick(locationLayout);
                        try {
                            // The query uses Double's full string form, not the six-place display
                            // text.
                            String mapsUrl = "https://www.google.com/maps/search/?api=1&query=" + geoLat + "," + geoLon;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
                            startActivity(i);
                        } catch (Throwable t) {
                            // Catching Throwable also covers startActivity failing when no app
                            // handles the view intent.
                            Log2.rootTree.e("Cannot start default maps app");
                        }
                    }
                });
            } else ll.setVisibility(View.GONE);
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_local_time);
        // Integer.MAX_VALUE marks an unknown offset. The missing "td" value defaults to 0 and is
        // passed with the offset to getCameraRealDatetime.
        if (camera.getUtcOffset() != Integer.MAX_VALUE) {
            ll.setVisibility(View.VISIBLE);
            Calendar localCalenadr = CameraUtils.getCameraRealDatetime(camera.getUtcOffset(), camera.getStatusLong("td", 0L));
            // The short time format follows the device's default locale.
            SimpleDateFormat fdt = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
            ((TextView) view.findViewById(ViewIds.cam_pref_info_local_time_text)).setText(fdt.format(localCalenadr.getTime()));
        } else ll.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(ViewIds.cam_pref_info_wifi);
        if (camAppVersion < 179 || viewModel.isDemo()) {
            // no wifi info for camera app versions before 179 and for demo cameras
            ll.setVisibility(View.GONE);
        } else {
            TextView wifiLink = view.findViewById(ViewIds.cam_pref_info_wifi_text);
            wifiLink.setPaintFlags(wifiLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            final LinearLayout wifiLayout = ll;
            // Both extras go to ConnectionInfoActivity; the id is read from viewModel at click
            // time.
            ll.setOnClickListener(v -> {
                animateClick(wifiLayout);
                // show connection info of this camera
                Intent intent = new Intent(requireContext(), ConnectionInfoActivity.class);
                intent.putExtra("cz.renrotix.securitycamera.cameraId", viewModel.getCameraId());
                intent.putExtra("cz.renrotix.securitycamera.cameraData", camera);
                startActivity(intent);
            });

        }

        tv = (TextView) view.findViewById(ViewIds.cam_pref_info_appver);
        // Writes appVerStr to the same view as above, this time without the null check.
        tv.setText(appVerStr);

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewCreated, so viewModel is already set; the missing-data check
        // skips setting the title.
        if (viewModel.isMissingData()) return; // view model not correctly initalised
        ((CamPreferencesActivity) requireActivity()).setTopAppBarDefault(StringResources.pref_cam_info_title);
    }

    private void animateClick(View v) {
        Context context = getContext();
        if (context == null) return;
        // Does nothing once the fragment has no context. The captured context is reused by the
        // delayed reset, which clears the highlight after 300 ms.
        v.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.colorRowTouched));
        v.postDelayed(() -> v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent)), 300L);
    }

}
