/*
 * Shows a read-only summary of one camera's reported status: on or online state, app and Android
 * versions, free storage, device model and maker, battery, location, local time and a link to
 * Wi-Fi details. Everything is read once in onCreate from a camera parcel taken from the intent
 * or, after recreation, from the saved state. Most optional rows are hidden when their status
 * value is missing or holds a sentinel. The location row opens a maps search, and the Wi-Fi row
 * opens ConnectionInfoActivity with the same camera data. A CameraEventReceiver is registered only
 * between onResume and onPause.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.BaseCameraSettings;

import unnamed.CameraEventReceiver;

import unnamed.Log2;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import unnamed.LocalizedActivity;
import cz.renrotix.securitycamera.R;
import unnamed.AppConfig;
import unnamed.CameraUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;


public class CamPrefInfoActivity extends LocalizedActivity {

    /**
     * The camera parcel that every row is read from; it is also saved in onSaveInstanceState and
     * passed on to ConnectionInfoActivity.
     */
    private BaseCameraSettings cameraData;
    /**
     * Only passed on to ConnectionInfoActivity and saved for recreation.
     */
    private String cameraId;
    private CameraEventReceiver toastInformator;

    /**
     * Gives a row brief touch feedback: the touched color is set at once and replaced by
     * transparent 300 ms later by a runnable posted on the same view.
     */
    private void animateClick(View view) {
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRowTouched));
        view.postDelayed(() -> view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent)), 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_pref_info);

        // get target
        Intent intent = getIntent();
        // Like the camera data, cameraId comes from the intent only on first creation.
        if (savedInstanceState == null) {
            cameraData = intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
            cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        } else {
            cameraData = savedInstanceState.getParcelable("cz.renrotix.securitycamera.cameraData");
            cameraId = savedInstanceState.getString("cz.renrotix.securitycamera.cameraId");
        }
        // With no camera data there is nothing to show, so the activity closes without setting a
        // result.
        if(cameraData == null) {
            finish();
            return;
        }

        setTitle(cameraData.getName());

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toastInformator = new CameraEventReceiver(this);

        // status
        TextView status = findViewById(R.id.cam_pref_info_status);
        // Cameras below app version 135 have no separate online flag, so the on flag alone picks
        // offline or off. From 135, a camera that is not online shows offline, and one that is
        // online but not on shows off.
        if(cameraData.isOnAndOnline()) {
            status.setText(R.string.pref_cam_info_status_online);
        } else {
            // camera off or has old version without online tracking
            if(cameraData.getAppCodeVersion() < 135) {
                status.setText(cameraData.isOn() ? R.string.pref_cam_info_status_offline : R.string.pref_cam_info_status_off);
            } else  {
                status.setText(!cameraData.isOnline() ? R.string.pref_cam_info_status_offline : R.string.pref_cam_info_status_off);
            }
        }

        // app version
        String appVersion = cameraData.getStatusString("appVer");
        if(appVersion != null) {
            TextView version = findViewById(R.id.cam_pref_info_appver);
            version.setText(appVersion);
        }

        // android version
        String androidVersion = cameraData.getStatusString("androidVer");
        if(androidVersion != null) {
            TextView androidVer = findViewById(R.id.cam_pref_info_androidver);
            androidVer.setText(androidVersion);
        }

        // free space
        if(cameraData.getStatus().containsKey("freeBytes")) {
            TextView freespace = findViewById(R.id.cam_pref_info_freebytes);
            // Casting to Number accepts whatever numeric type the status map holds, such as
            // Integer or Long.
            long fBytes = ((Number) cameraData.getStatus().get("freeBytes")).longValue();
            freespace.setText(CameraUtils.getBytesFormated(fBytes));
            // alert below 20 MB
            if(fBytes < 20971520L) {
                // 20971520 is 20 × 1024 × 1024 bytes; below that the row is still shown, only
                // recolored.
                freespace.setTextColor(getResources().getColor(R.color.colorAlert));
            }
        }

        // free internal space
        LinearLayout freespaceInternal = findViewById(R.id.cam_pref_info_internal);
        if(cameraData.getStatus().containsKey("freeInternal")) {
            freespaceInternal.setVisibility(View.VISIBLE);
            TextView freespaceInternalText = findViewById(R.id.cam_pref_info_internal_text);
            long fBytes = ((Number) cameraData.getStatus().get("freeInternal")).longValue();
            freespaceInternalText.setText(CameraUtils.getBytesFormated(fBytes));
            // alert
            if(fBytes < AppConfig.getInstance().DISC_SPACE_REQUIRED()) {
                freespaceInternalText.setTextColor(getResources().getColor(R.color.colorAlert));
            }
        } else {
            freespaceInternal.setVisibility(View.GONE);
        }

        // Phone model
        LinearLayout modelLayout = findViewById(R.id.cam_pref_info_model);
        String phoneModel = cameraData.getModel();
        if(phoneModel == null) {
            // fall back to the value stored under status
            phoneModel = cameraData.getStatusString("model");
        }
        // The row is shown only when either source provides a value.
        if(phoneModel != null) {
            modelLayout.setVisibility(View.VISIBLE);
            TextView model = findViewById(R.id.cam_pref_info_model_text);
            model.setText(phoneModel);
        } else {
            modelLayout.setVisibility(View.GONE);
        }

        // Phone manufacturer
        LinearLayout manufLayout = findViewById(R.id.cam_pref_info_manufacturer);
        String manufacturer = cameraData.getManufacturer();
        if(manufacturer == null) {
            // fall back to the value stored under status
            manufacturer = cameraData.getStatusString("manufacturer");
        }
        if(manufacturer != null) {
            manufLayout.setVisibility(View.VISIBLE);
            TextView tvManufacturer = findViewById(R.id.cam_pref_info_manufacturer_text);
            tvManufacturer.setText(manufacturer);
        } else {
            manufLayout.setVisibility(View.GONE);
        }

        // battery temperature
        LinearLayout battTempLayout = findViewById(R.id.cam_pref_info_batt_temp);
        // A missing "battTemp" reads as Integer.MIN_VALUE, so any reported value, even a negative
        // one, shows the row.
        int battTemperature = cameraData.getStatusInt("battTemp", Integer.MIN_VALUE);
        if(battTemperature > Integer.MIN_VALUE ) {
            battTempLayout.setVisibility(View.VISIBLE);
            TextView battTempTv = findViewById(R.id.cam_pref_info_batt_temp_text);
            battTempTv .setText(CameraUtils.getLocalTempString(this, battTemperature));
        } else {
            battTempLayout.setVisibility(View.GONE);
        }

        // battery percentage
        LinearLayout battPercLayout = findViewById(R.id.cam_pref_info_batt_perc);
        // The same sentinel applies to "battLevel"; the level is formatted through the
        // mon_batt_charging string.
        int battPercentage = cameraData.getStatusInt("battLevel", Integer.MIN_VALUE);
        if(battPercentage > Integer.MIN_VALUE ) {
            battPercLayout.setVisibility(View.VISIBLE);
            TextView battPercTv = findViewById(R.id.cam_pref_info_batt_perc_text);
            battPercTv .setText(getString(R.string.mon_batt_charging, battPercentage));
        } else {
            battPercLayout.setVisibility(View.GONE);
        }

        // battery score
        String battScore = cameraData.getStatusString("battScore");
        LinearLayout battScoreLayout = findViewById(R.id.cam_pref_info_batt_score);
        if(battScore != null ) {
            battScoreLayout.setVisibility(View.VISIBLE);
            // CameraUtils turns the raw "battScore" string into display text.
            String strBattScore = CameraUtils.getCamBatteryStatusDescription(this, battScore);
            TextView battScoreTv = findViewById(R.id.cam_pref_info_batt_score_text);
            battScoreTv .setText(strBattScore);
        } else {
            battScoreLayout.setVisibility(View.GONE);
        }

        // location
        LinearLayout locationLayout = findViewById(R.id.cam_pref_info_location);
        int geoAccuracy = cameraData.getStatusInt("geoAcc", Integer.MIN_VALUE);
        // A missing "geoAcc" reads as Integer.MIN_VALUE, so the row needs an accuracy of 0 or more
        // and also both coordinates.
        if(geoAccuracy >= 0) {
            Double geoLatitude = cameraData.getStatusDouble("geoLat");
            Double geoLongitude = cameraData.getStatusDouble("geoLon");

            // check if values are valid
            if(geoLatitude == null || geoLongitude == null) {
                locationLayout.setVisibility(View.GONE);
            } else {
                // show texts and icons, set listeners
                String strGeoPosition = String.format(Locale.US,"%1$.6f, %2$.6f", geoLatitude, geoLongitude);
                TextView tv = findViewById(R.id.cam_pref_info_location_text);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tv.setText(strGeoPosition);
                tv.setVisibility(View.VISIBLE);

                locationLayout.setOnClickListener(view -> {
                    animateClick(locationLayout);
                    // open google maps with default app
                    try {
                        // The coordinates are appended in Double's default string form, not the
                        // six-decimal text. ACTION_VIEW lets the user's default handler open the
                        // link, and any failure, such as no handler, is only logged.
                        String geoUri = "https://www.google.com/maps/search/?api=1&query=" + geoLatitude + "," + geoLongitude;
                        Intent intentMaps = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                        startActivity(intentMaps);
                    } catch (Throwable t) {
                        Log2.rootTree.e("Cannot start default maps app");
                    }
                });

            }
        } else {
            locationLayout.setVisibility(View.GONE);
        }

        // local time
        LinearLayout localTimeLayout = findViewById(R.id.cam_pref_info_local_time);
        // Integer.MAX_VALUE marks an unknown UTC offset and hides the row.
        if(cameraData.getUtcOffset() != Integer.MAX_VALUE) {
            localTimeLayout.setVisibility(View.VISIBLE);
            // The camera's current time is computed from its UTC offset and the "td" status value,
            // which defaults to 0.
            Calendar now = CameraUtils.getCameraRealDatetime(cameraData.getUtcOffset(), cameraData.getStatusLong("td", 0L));
            TextView tv = findViewById(R.id.cam_pref_info_local_time_text);
            // display according to the current locale
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
            tv.setText(df.format(now.getTime()));
        } else {
            localTimeLayout.setVisibility(View.GONE);
        }

        // wifi details
        LinearLayout wifiLayout = findViewById(R.id.cam_pref_info_wifi);
        // This reads the app code from the status map, not cameraData.getAppCodeVersion() as the other
        // checks do. A missing value counts as 0 and hides the row.
        int appCode = cameraData.getStatusInt("appCode", 0);
        if(appCode >= 179) {
            TextView tv = findViewById(R.id.cam_pref_info_wifi_text);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The Wi-Fi screen receives the same camera id and data this screen holds.
            wifiLayout.setOnClickListener(view -> {
                animateClick(wifiLayout);
                // start connection info activity
                Intent connectionInfoActivity = new Intent(this, ConnectionInfoActivity.class);
                connectionInfoActivity.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                connectionInfoActivity.putExtra("cz.renrotix.securitycamera.cameraData", cameraData);
                startActivity(connectionInfoActivity);
            });
        } else {
            // this setting were added from version 179, so we don't show it for older versions
            wifiLayout.setVisibility(View.GONE);
        }

        TextView version = findViewById(R.id.cam_pref_info_appver);
        version.setText(appVersion);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //automatic handle on the home button
        if (id == android.R.id.home) {
            // Up simply closes the screen; no result is set because nothing here is editable.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so the receiver is active only while the screen is
        // in the foreground.
        toastInformator.unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        toastInformator.registerReceiver();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are restored in onCreate when savedInstanceState is present.
        outState.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        outState.putParcelable("cz.renrotix.securitycamera.cameraData", cameraData);
    }

}
