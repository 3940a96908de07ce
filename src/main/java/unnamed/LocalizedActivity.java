/*
 * Base activity that passes its base context through CameraUtils.changeLang with the stored
 * language preference before attaching it.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import cz.renrotix.securitycamera.common.AppSettings;

public class LocalizedActivity extends AppCompatActivity {
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(CameraUtils.changeLang(context, AppSettings.getInstance(context).getLanguagePref()));
    }
}
